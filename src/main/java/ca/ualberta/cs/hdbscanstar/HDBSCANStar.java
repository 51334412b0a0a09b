/*
 * Runs the HDBSCAN* steps for one MinPts. constructMST joins the points by mutual reachability
 * distance. computeHierarchyAndClusterTree then takes that graph apart from the heaviest edges
 * down, writing label rows and creating clusters as it goes. propagateTree picks the most stable
 * clusters from the leaves up, and findProminentClustersSHM turns that pick into one label per
 * point. The last three must run in that order on the same cluster list and HMatrix, because the
 * selection reads each cluster's offset into the rows written during the hierarchy pass.
 */
package ca.ualberta.cs.hdbscanstar;

import ca.ualberta.cs.SHM.HMatrix.HMatrix;
import ca.ualberta.cs.distance.DistanceCalculator;
import ca.ualberta.cs.util.Dataset;
import it.unimi.dsi.fastutil.ints.Int2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntArrays;
import it.unimi.dsi.fastutil.ints.IntLinkedOpenHashSet;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class HDBSCANStar {

    /**
     * Prim's algorithm over all pairs, each weighted by its mutual reachability distance at k.
     * With selfEdges, n more edges follow the n - 1 of the tree: a self-loop on each point,
     * weighted by its core distance at k.
     */
    public static UndirectedGraph constructMST(Dataset dataSet, double[][] coreDistances, int k, boolean selfEdges,
                                               DistanceCalculator distanceFunction) {
        int n = dataSet.length();
        // The n - 1 tree edges come first; with selfEdges, one loop per point follows at indices n
        // - 1 to 2n - 2. For n = 3 that makes 5 edges.
        int numEdges = selfEdges ? 2 * n - 1 : n - 1;
        int[] verticesA = new int[numEdges];
        int[] verticesB = new int[numEdges];
        double[] edgeWeights = new double[numEdges];

        // attached marks the tree's vertices. nearestWeights[v] is the lightest edge seen so far
        // from the tree to v, and nearestVertices[v] is that edge's end in the tree.
        boolean[] attached = new boolean[n];
        double[] nearestWeights = new double[n];
        int[] nearestVertices = new int[n];
        Arrays.fill(nearestWeights, Double.POSITIVE_INFINITY);

        // The tree grows from vertex 0.
        int current = 0;
        attached[current] = true;
        for (int edge = 0; edge < n - 1; edge++) {
            int next = -1;
            for (int vertex = 0; vertex < n; vertex++) {
                if (attached[vertex]) {
                    continue;
                }
                // Only the distances from the vertex just attached are new, so each round costs
                // O(n) and the whole build O(n^2) distance calls. Column k - 1 holds the core
                // distance at MinPts k.
                double weight = Math.max(distanceFunction.computeDistance(dataSet.data[current], dataSet.data[vertex]),
                        Math.max(coreDistances[current][k - 1], coreDistances[vertex][k - 1]));
                if (weight < nearestWeights[vertex]) {
                    nearestWeights[vertex] = weight;
                    nearestVertices[vertex] = current;
                }
                // Picks the unattached vertex with the lightest link; on a tie, the lowest index
                // wins.
                if (next == -1 || nearestWeights[vertex] < nearestWeights[next]) {
                    next = vertex;
                }
            }
            attached[next] = true;
            // Edges are stored in the order their vertices join, not by weight.
            verticesA[edge] = nearestVertices[next];
            verticesB[edge] = next;
            edgeWeights[edge] = nearestWeights[next];
            current = next;
        }

        for (int vertex = 0; selfEdges && vertex < n; vertex++) {
            verticesA[n - 1 + vertex] = vertex;
            verticesB[n - 1 + vertex] = vertex;
            edgeWeights[n - 1 + vertex] = coreDistances[vertex][k - 1];
        }
        return new UndirectedGraph(n, verticesA, verticesB, edgeWeights);
    }

    /**
     * Builds the hierarchy by taking the graph's edges away from the largest weight down, all the
     * edges of one weight at a time. Before each level's edges go, the labels of that level are
     * written to hierarchyFile as "level,label,..." and kept as a row of hMatrix (with
     * compactHierarchy only when some label changed); lineCount counts the rows. Then every
     * cluster that lost edges falls into its connected components: those smaller than
     * minClusterSize become noise, two or more large enough become new clusters, and a single one
     * keeps the label. A point is noise once it has no edge left, its self-loop (weighted by its
     * core distance) included. treeFile gets a line per cluster: label, birth and death levels,
     * stability and parent label. Returns the clusters indexed by label; 0, noise, holds null.
     */
    public static ArrayList<Cluster> computeHierarchyAndClusterTree(UndirectedGraph graph, int minClusterSize,
            boolean compactHierarchy, ArrayList<?> constraints, String hierarchyFile, String treeFile, String delimiter,
            double[] pointNoiseLevels, int[] pointLastClusters, String mode, HMatrix hMatrix, Runner.WrapInt lineCount)
            throws IOException {
        int n = graph.getNumVertices();
        int numEdges = graph.getNumEdges();

        int[] order = new int[numEdges];
        for (int edge = 0; edge < numEdges; edge++) {
            order[edge] = edge;
        }
        // Sorts edge indices from heaviest to lightest, leaving the graph's own arrays in place.
        IntArrays.quickSort(order, (x, y) -> Double.compare(graph.getEdgeWeightAtIndex(y), graph.getEdgeWeightAtIndex(x)));

        // incidentEdges lists each vertex's edges, a self-loop only once. degree counts the edges
        // still present.
        IntArrayList[] incidentEdges = new IntArrayList[n];
        int[] degree = new int[n];
        for (int vertex = 0; vertex < n; vertex++) {
            incidentEdges[vertex] = new IntArrayList();
        }
        for (int edge = 0; edge < numEdges; edge++) {
            int a = graph.getFirstVertexAtIndex(edge);
            int b = graph.getSecondVertexAtIndex(edge);
            incidentEdges[a].add(edge);
            degree[a]++;
            if (a != b) {
                incidentEdges[b].add(edge);
                degree[b]++;
            }
        }
        boolean[] removed = new boolean[numEdges];

        // A vertex with no edge at all starts as noise (0); every other vertex starts in cluster
        // 1.
        int[] labels = new int[n];
        IntArrayList rootPoints = new IntArrayList();
        for (int vertex = 0; vertex < n; vertex++) {
            if (degree[vertex] > 0) {
                labels[vertex] = 1;
                rootPoints.add(vertex);
            }
        }
        ArrayList<Cluster> clusters = new ArrayList<>();
        // Label 0 is noise and has no cluster, so labels index this list directly.
        clusters.add(null);
        // The root is born at the largest weight, and its offset is the index of the first row
        // about to be written. With no edges, its birth level is 0.
        clusters.add(new Cluster(1, null, numEdges == 0 ? 0 : graph.getEdgeWeightAtIndex(order[0]), lineCount.value,
                rootPoints.toIntArray()));

        // null never equals labels, so the first row is always written.
        int[] previousRow = null;
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(hierarchyFile))) {
            int position = 0;
            while (position < numEdges) {
                // Each round handles one distinct weight. The row is written first, so it shows
                // the labels just before the edges of this weight go.
                double level = graph.getEdgeWeightAtIndex(order[position]);

                if (!compactHierarchy || !Arrays.equals(labels, previousRow)) {
                    StringBuilder row = new StringBuilder().append(level);
                    for (int label : labels) {
                        row.append(delimiter).append(label);
                    }
                    writer.write(row.append('\n').toString());
                    hMatrix.addRow(labels);
                    lineCount.value++;
                    // A copy is kept because labels goes on changing.
                    previousRow = labels.clone();
                }

                // At the first level every vertex counts as touched: the graph need not be connected.
                IntLinkedOpenHashSet touched = new IntLinkedOpenHashSet();
                for (int vertex = 0; position == 0 && vertex < n; vertex++) {
                    touched.add(vertex);
                }
                // Weights are compared exactly; because order is sorted, all edges of this weight
                // are consecutive. A self-loop lowers its vertex's degree once, matching how it
                // was counted.
                while (position < numEdges && graph.getEdgeWeightAtIndex(order[position]) == level) {
                    int edge = order[position++];
                    removed[edge] = true;
                    int a = graph.getFirstVertexAtIndex(edge);
                    int b = graph.getSecondVertexAtIndex(edge);
                    degree[a]--;
                    touched.add(a);
                    if (a != b) {
                        degree[b]--;
                        touched.add(b);
                    }
                }

                // Each touched cluster's connected components; the vertices left with no edge are noise.
                Int2ObjectLinkedOpenHashMap<ArrayList<IntArrayList>> components = new Int2ObjectLinkedOpenHashMap<>();
                boolean[] visited = new boolean[n];
                // Every cluster is connected before this level, so each part it falls into holds
                // an endpoint of a removed edge, and starting only from touched vertices finds
                // every part. Noise points are skipped, as are points already reached from another
                // touched vertex.
                for (int vertex : touched) {
                    if (labels[vertex] == 0 || visited[vertex]) {
                        continue;
                    }
                    if (degree[vertex] == 0) {
                        becomeNoise(vertex, level, labels, clusters, pointNoiseLevels, pointLastClusters);
                        continue;
                    }
                    IntArrayList component = new IntArrayList();
                    component.add(vertex);
                    visited[vertex] = true;
                    // A breadth-first walk over the edges not yet removed; visited keeps each
                    // vertex from being added twice.
                    for (int i = 0; i < component.size(); i++) {
                        int current = component.getInt(i);
                        for (int edge : incidentEdges[current]) {
                            int other = graph.getFirstVertexAtIndex(edge) == current
                                    ? graph.getSecondVertexAtIndex(edge) : graph.getFirstVertexAtIndex(edge);
                            if (!removed[edge] && !visited[other]) {
                                visited[other] = true;
                                component.add(other);
                            }
                        }
                    }
                    // The linked map keeps clusters in the order they were first touched, so new
                    // labels come out the same on every run.
                    components.computeIfAbsent(labels[vertex], label -> new ArrayList<>()).add(component);
                }

                for (int label : components.keySet()) {
                    Cluster cluster = clusters.get(label);
                    ArrayList<IntArrayList> large = new ArrayList<>();
                    for (IntArrayList component : components.get(label)) {
                        if (component.size() >= minClusterSize) {
                            large.add(component);
                        } else {
                            for (int vertex : component) {
                                becomeNoise(vertex, level, labels, clusters, pointNoiseLevels, pointLastClusters);
                            }
                        }
                    }
                    // With no large part, every point has already left and the cluster is dead.
                    // With one large part, the cluster keeps its label and only shrinks.
                    if (large.size() < 2) {
                        continue;
                    }
                    // A real split: all of the parent's remaining points leave at this level,
                    // which ends the parent and fixes its stability.
                    cluster.detachPoints(cluster.numPoints, level);
                    for (IntArrayList component : large) {
                        // Labels are handed out as clusters.size(), so a child's label is always
                        // larger than its parent's. The offset is the index of the next row. That
                        // row's labels have changed, so it is written even with compactHierarchy.
                        // At the last level every remaining edge goes, so no child is ever born
                        // there without a row.
                        Cluster child = new Cluster(clusters.size(), cluster, level, lineCount.value, component.toIntArray());
                        clusters.add(child);
                        for (int vertex : component) {
                            labels[vertex] = child.label;
                        }
                    }
                }
            }
        }

        try (BufferedWriter writer = new BufferedWriter(new FileWriter(treeFile))) {
            // Index 0 holds null and is skipped. The root's parent is written as 0.
            for (Cluster cluster : clusters.subList(1, clusters.size())) {
                writer.write(cluster.label + delimiter + cluster.birthLevel + delimiter + cluster.deathLevel + delimiter
                        + cluster.stability + delimiter + (cluster.parent == null ? 0 : cluster.parent.label) + "\n");
            }
        }
        return clusters;
    }

    private static void becomeNoise(int vertex, double level, int[] labels, ArrayList<Cluster> clusters,
                                    double[] pointNoiseLevels, int[] pointLastClusters) {
        // Both callers pass a vertex that still has a nonzero label. Its last cluster and the
        // level are recorded before its label drops to 0.
        clusters.get(labels[vertex]).detachPoints(1, level);
        pointNoiseLevels[vertex] = level;
        pointLastClusters[vertex] = labels[vertex];
        labels[vertex] = 0;
    }

    /**
     * From the leaves up, a cluster keeps itself when its stability is at least the sum of its
     * children's propagated stabilities, else it keeps their selection. The root is never
     * selected itself. Returns true when some stability is infinite.
     */
    public static boolean propagateTree(ArrayList<Cluster> clusters) {
        boolean infiniteStability = false;
        // A child's label is larger than its parent's, so every cluster comes after its children.
        for (int label = clusters.size() - 1; label > 0; label--) {
            Cluster cluster = clusters.get(label);
            // An infinite stability comes from a point leaving at level 0, as detachPoints shows.
            infiniteStability |= Double.isInfinite(cluster.stability);
            // The root never selects itself, but it still receives its children's selection
            // through the parent lines below.
            if (cluster.parent == null) {
                continue;
            }
            // Leaves always select themselves, and a tie goes to the parent. Children at 0.3 and
            // 0.4 beat a parent at 0.5, so that parent passes on 0.7 and both children. A parent
            // at 0.8 would pass on 0.8 and itself.
            if (!cluster.hasChildren || cluster.stability >= cluster.propagatedStability) {
                cluster.propagatedStability = cluster.stability;
                cluster.propagatedDescendants.clear();
                cluster.propagatedDescendants.add(cluster);
            }
            // The sums build up in the clusters' own fields, so this runs once per cluster tree.
            cluster.parent.propagatedStability += cluster.propagatedStability;
            cluster.parent.propagatedDescendants.addAll(cluster.propagatedDescendants);
        }
        return infiniteStability;
    }

    /**
     * Labels each point with the selected cluster that holds it, read from the row of hMatrix in
     * which that cluster was born, else 0.
     */
    public static int[] findProminentClustersSHM(ArrayList<Cluster> clusters, HMatrix hMatrix) {
        // Points in no selected cluster keep 0.
        int[] flatPartitioning = new int[hMatrix.getNumPoints()];
        // The root's list holds the selection for the whole tree. It stays empty until
        // propagateTree has run.
        for (Cluster cluster : clusters.get(1).propagatedDescendants) {
            // The birth row holds the labels just after the split, so it marks exactly the points
            // the cluster started with. Selected clusters never nest, so no point is written
            // twice.
            int[] row = hMatrix.getRow(cluster.offset);
            for (int i = 0; i < row.length; i++) {
                if (row[i] == cluster.label) {
                    flatPartitioning[i] = cluster.label;
                }
            }
        }
        return flatPartitioning;
    }
}
