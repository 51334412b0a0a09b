/*
 * Checks hierarchy building and cluster selection, first on a small two-group point set and then
 * on hand-built graphs whose weights fix the levels at which clusters split or vanish. Each graph
 * test sizes the HMatrix before building the hierarchy and reads the partition back from it.
 */
package ca.ualberta.cs.hdbscanstar;

import ca.ualberta.cs.SHM.HMatrix.HMatrix;
import ca.ualberta.cs.distance.EuclideanDistance;
import ca.ualberta.cs.experiments.Experiments;
import ca.ualberta.cs.util.Dataset;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HierarchyTest {
    @TempDir
    Path dir;

    /** Two groups of 8 points on a grid, 100 apart. */
    Dataset twoGroups() throws Exception {
        StringBuilder points = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            // x = i % 4, shifted by 100 from i = 8 on, and y = i / 4 % 2. This gives two 4 × 2
            // grids, points 0-7 and 8-15.
            points.append(i % 4 + (i < 8 ? 0 : 100)).append(',').append(i / 4 % 2).append('\n');
        }
        Path file = Files.writeString(dir.resolve("groups.dat"), points);
        // A fresh environment keeps kNN and other shared state from an earlier test out of this
        // one.
        Runner.environment = new Runner.Environment();
        return new Dataset(file.toString(), ",", new EuclideanDistance());
    }

    @Test
    void computeOutputFilesSeparatesTwoGroups() throws Exception {
        Dataset dataset = twoGroups();
        double[][] coreDistances = CoreDistances.calculateCoreDistances(dataset, 4, new EuclideanDistance());
        UndirectedGraph mst = HDBSCANStar.constructMST(dataset, coreDistances, 4, true, new EuclideanDistance());
        Experiments.outputDir = dir.resolve("out").toString();

        Selection.computeOutputFiles(dataset, mst, 4, "groups", 3, false, null);

        // The output names are built from outputDir, the 3 passed in and the dataset name.
        String prefix = Experiments.outputDir + "/3groups";
        String[] partition = Files.readString(Path.of(prefix + ".partition")).trim().split(",");
        assertEquals(16, partition.length);
        for (int i = 0; i < 16; i++) {
            // Every point takes the label of its group's first point: point 0 for rows 0-7 and
            // point 8 for rows 8-15.
            assertEquals(partition[i < 8 ? 0 : 8], partition[i]);
        }
        assertNotEquals("0", partition[0]);
        assertNotEquals("0", partition[8]);
        assertNotEquals(partition[0], partition[8]);

        // One hierarchy line is expected for each distinct edge weight in the tree.
        long levels = java.util.stream.IntStream.range(0, mst.getNumEdges()).mapToDouble(mst::getEdgeWeightAtIndex).distinct().count();
        assertEquals(levels, Files.readAllLines(Path.of(prefix + ".hierarchy")).size());
        assertEquals(3, Files.readAllLines(Path.of(prefix + ".tree")).size());
        // One line per tree edge: 2 · 16 - 1 = 31, with 15 tree edges and 16 self-loops.
        assertEquals(31, Files.readAllLines(Path.of(prefix + ".mst")).size());
    }

    ArrayList<Cluster> hierarchy(UndirectedGraph graph, HMatrix hMatrix) throws Exception {
        // The HMatrix is sized to the vertex count before the hierarchy is built.
        hMatrix.setHMatrix(graph.getNumVertices());
        return HDBSCANStar.computeHierarchyAndClusterTree(graph, 7, false, null, dir.resolve("h").toString(),
                dir.resolve("t").toString(), ",", new double[graph.getNumVertices()], new int[graph.getNumVertices()],
                "both", hMatrix, new Runner.WrapInt(0));
    }

    /** Chains of 7 vertices, each vertex's self-loop at 0.5; the extra edges are {a, b, weight}. */
    UndirectedGraph chains(int numChains, double chainWeight, double[]... extra) {
        int n = 7 * numChains;
        // Edges: n self-loops, 6 links in each 7-vertex chain, and the extras. Two chains with
        // three extras give 14 + 12 + 3 = 29.
        int numEdges = n + 6 * numChains + extra.length;
        int[] a = new int[numEdges];
        int[] b = new int[numEdges];
        double[] w = new double[numEdges];
        int e = 0;
        for (int v = 0; v < n; v++) {
            a[e] = v;
            b[e] = v;
            w[e++] = 0.5;
            // The last vertex of each chain (v % 7 == 6) gets no forward link, so the chains stay
            // apart unless an extra edge joins them.
            if (v % 7 != 6) {
                a[e] = v;
                b[e] = v + 1;
                w[e++] = chainWeight;
            }
        }
        for (double[] edge : extra) {
            a[e] = (int) edge[0];
            b[e] = (int) edge[1];
            w[e++] = edge[2];
        }
        return new UndirectedGraph(n, a, b, w);
    }

    @Test
    void aDisconnectedGraphWithCyclesSplitsAtItsFirstLevel() throws Exception {
        // Two rings, and a second self-loop on vertex 0, as Selection's merged graph can hold.
        HMatrix hMatrix = new HMatrix();
        // Edges 0-6 and 7-13 close each chain into a ring at weight 1; the third extra gives
        // vertex 0 a second loop at 3, the largest weight.
        ArrayList<Cluster> clusters = hierarchy(chains(2, 1, new double[]{0, 6, 1}, new double[]{7, 13, 1},
                new double[]{0, 0, 3}), hMatrix);

        assertEquals(4, clusters.size());
        assertEquals(3, clusters.get(2).birthLevel);
        assertFalse(HDBSCANStar.propagateTree(clusters));
        int[] partition = HDBSCANStar.findProminentClustersSHM(clusters, hMatrix);
        // The first ring takes label 2 and the second takes label 3.
        assertArrayEquals(new int[]{2, 2, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 3, 3}, partition);
    }

    @Test
    void aClusterMoreStableThanItsChildrenIsKept() throws Exception {
        // X (0-13) and Y (14-20) part at 10; X splits in two at 1, and its halves vanish at 0.9.
        HMatrix hMatrix = new HMatrix();
        // Edge 6-7 at 1 joins the first two chains into X, and edge 13-14 at 10 joins Y.
        ArrayList<Cluster> clusters = hierarchy(chains(3, 0.9, new double[]{6, 7, 1}, new double[]{13, 14, 10}), hMatrix);

        assertEquals(6, clusters.size());
        // X lives from 10 to 1 with 14 points: 14 · (1 - 0.1) = 12.6.
        assertEquals(14 * (1 / 1.0 - 1 / 10.0), clusters.get(2).getStability(), 1e-9);
        // Each half lives from 1 to 0.9: 7 · (1/0.9 - 1) ≈ 0.78. Both halves together give ≈ 1.56,
        // well below 12.6, so X is kept.
        assertEquals(7 * (1 / 0.9 - 1 / 1.0), clusters.get(4).getStability(), 1e-9);
        HDBSCANStar.propagateTree(clusters);
        int[] partition = HDBSCANStar.findProminentClustersSHM(clusters, hMatrix);
        for (int i = 0; i < 21; i++) {
            assertEquals(i < 14 ? 2 : 3, partition[i]);
        }
    }

    @Test
    void coreDistancesCountThePointItself() throws Exception {
        double[][] coreDistances = CoreDistances.calculateCoreDistances(twoGroups(), 2, new EuclideanDistance());
        // Point 5 sits at (1, 1). Its first core distance is 0 because the point counts itself,
        // and the next is 1, the grid spacing.
        assertEquals(0, coreDistances[5][0]);
        assertEquals(1, coreDistances[5][1]);
        assertEquals(5, Runner.environment.kNN[5][0]);
    }

    /**
     * With every chain link at weight 0, points leave at level 0, and 1/0 makes the stability
     * infinite.
     */
    @Test
    void pointsThatLeaveAtLevelZeroMakeStabilityInfinite() throws Exception {
        // As with duplicate points: seven vertices joined at weight 0.
        assertTrue(HDBSCANStar.propagateTree(hierarchy(chains(1, 0), new HMatrix())));
    }
}
