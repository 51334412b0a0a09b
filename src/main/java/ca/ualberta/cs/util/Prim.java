/*
 * Runs lazy Prim from vertex 0 over the relative neighbourhood graph's edges, weighting each edge
 * by its mutual reachability distance at k. The tree edges fill the first slots of parallel
 * arrays, and self-loops optionally fill the rest, before the arrays become an UndirectedGraph.
 */
package ca.ualberta.cs.util;

import ca.ualberta.cs.hdbscanstar.UndirectedGraph;
import ca.ualberta.cs.rng.RelativeNeighborhoodGraph;

import java.util.Comparator;
import java.util.PriorityQueue;

public class Prim {
    /**
     * Prim's algorithm over the graph's edges alone, each weighted by its mutual reachability
     * distance at k, max(distance, core distance of either point). With selfEdges, n more edges
     * follow the tree: a self-loop on each point, weighted by its core distance at k.
     */
    public static UndirectedGraph constructMST(Dataset dataSet, double[][] coreDistances, int k, boolean selfEdges,
                                               RelativeNeighborhoodGraph graph) {
        int n = dataSet.length();
        // n - 1 tree edges, then n self-loops when selfEdges is set: 2n - 1 in all.
        int numEdges = selfEdges ? 2 * n - 1 : n - 1;
        int[] verticesA = new int[numEdges];
        int[] verticesB = new int[numEdges];
        double[] edgeWeights = new double[numEdges];

        boolean[] attached = new boolean[n];
        // Entries {weight, vertex, vertex it is reached from}, lightest first.
        PriorityQueue<double[]> queue = new PriorityQueue<>(Comparator.comparingDouble(entry -> entry[0]));
        // The root has no parent (-1), so no edge is written for it.
        queue.add(new double[]{0, 0, -1});
        int edge = 0;
        while (!queue.isEmpty()) {
            double[] entry = queue.poll();
            int vertex = (int) entry[1];
            // Entries for a vertex that is already attached are stale and are dropped; this lazy
            // deletion replaces decrease-key.
            if (attached[vertex]) {
                continue;
            }
            attached[vertex] = true;
            // edge counts only the tree edges written; if the graph does not reach every vertex,
            // the later tree slots keep 0.
            if (entry[2] >= 0) {
                verticesA[edge] = (int) entry[2];
                verticesB[edge] = vertex;
                edgeWeights[edge++] = entry[0];
            }
            for (int neighbor : graph.RNG[vertex]) {
                if (!attached[neighbor]) {
                    // Column k - 1 holds the core distance at k. For a distance of 2 with core
                    // distances 3 and 1, the weight is 3.
                    queue.add(new double[]{Math.max(dataSet.computeDistance(vertex, neighbor),
                            Math.max(coreDistances[vertex][k - 1], coreDistances[neighbor][k - 1])), neighbor, vertex});
                }
            }
        }

        for (int vertex = 0; selfEdges && vertex < n; vertex++) {
            // The self-loops start at slot n - 1, right after the tree slots, whatever edge ended
            // at.
            verticesA[n - 1 + vertex] = vertex;
            verticesB[n - 1 + vertex] = vertex;
            edgeWeights[n - 1 + vertex] = coreDistances[vertex][k - 1];
        }
        return new UndirectedGraph(n, verticesA, verticesB, edgeWeights);
    }
}
