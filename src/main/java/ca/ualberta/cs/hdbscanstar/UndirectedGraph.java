/*
 * Keeps edges in three parallel arrays, so edge i is verticesA[i], verticesB[i], edgeWeights[i],
 * and builds the neighbour lists once, in the constructor. The arrays are the caller's own, not
 * copies.
 */
package ca.ualberta.cs.hdbscanstar;

import it.unimi.dsi.fastutil.Arrays;

import java.util.ArrayList;

/**
 * A weighted undirected graph kept as its list of edges and, for each vertex, its neighbours (a
 * self-loop listed once).
 */
public class UndirectedGraph {
    private final int numVertices;
    private final int[] verticesA;
    private final int[] verticesB;
    private final double[] edgeWeights;
    private final ArrayList<ArrayList<Integer>> edges;

    public UndirectedGraph(int numVertices, int[] verticesA, int[] verticesB, double[] edgeWeights) {
        this.numVertices = numVertices;
        this.verticesA = verticesA;
        this.verticesB = verticesB;
        this.edgeWeights = edgeWeights;

        // Neighbour lists hold vertices, not edge indices, so reordering the edges later leaves
        // them valid. An edge given twice lists its neighbour twice.
        edges = new ArrayList<>(numVertices);
        for (int i = 0; i < numVertices; i++) {
            edges.add(new ArrayList<>());
        }
        for (int i = 0; i < edgeWeights.length; i++) {
            edges.get(verticesA[i]).add(verticesB[i]);
            if (verticesA[i] != verticesB[i]) {
                edges.get(verticesB[i]).add(verticesA[i]);
            }
        }
    }

    /**
     * Sorts the edges by weight, ascending.
     */
    public void quicksortByEdgeWeight() {
        // The swapper moves all three arrays together, so each edge keeps its ends. fastutil's
        // quickSort is not stable, so equal weights can end up in any order. The caller's arrays
        // are rearranged too.
        Arrays.quickSort(0, edgeWeights.length, (i, j) -> Double.compare(edgeWeights[i], edgeWeights[j]), (i, j) -> {
            int vertex = verticesA[i];
            verticesA[i] = verticesA[j];
            verticesA[j] = vertex;
            vertex = verticesB[i];
            verticesB[i] = verticesB[j];
            verticesB[j] = vertex;
            double weight = edgeWeights[i];
            edgeWeights[i] = edgeWeights[j];
            edgeWeights[j] = weight;
        });
    }

    public int getNumVertices() {
        return numVertices;
    }

    public int getNumEdges() {
        return edgeWeights.length;
    }

    public int getFirstVertexAtIndex(int index) {
        return verticesA[index];
    }

    public int getSecondVertexAtIndex(int index) {
        return verticesB[index];
    }

    public double getEdgeWeightAtIndex(int index) {
        return edgeWeights[index];
    }

    public ArrayList<Integer> getEdgeListForVertex(int vertex) {
        return edges.get(vertex);
    }
}
