/*
 * Runs the whole hierarchy pipeline once per MinPts over one shared graph, and keeps each run's
 * MST, cluster tree and flat partition, indexed by k. Each run gets a fresh HMatrix and a row
 * counter starting at 0, so cluster offsets point into that run's own rows.
 */
package ca.ualberta.cs.hdbscanstar;

import ca.ualberta.cs.SHM.HMatrix.HMatrix;
import ca.ualberta.cs.experiments.Experiments;
import ca.ualberta.cs.rng.RelativeNeighborhoodGraph;
import ca.ualberta.cs.util.Prim;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * For each MinPts k from 1 to minPoints: the MST over the graph, its cluster tree and its flat
 * partition. Each k's hierarchy and tree files go to Experiments.outputDir, prefixed with k.
 */
public class Results {
    private final ArrayList<UndirectedGraph> msts = new ArrayList<>();
    private final ArrayList<ArrayList<Cluster>> clusterTrees = new ArrayList<>();
    private final ArrayList<int[]> partitionings = new ArrayList<>();

    public Results(RelativeNeighborhoodGraph graph) throws IOException {
        int numPoints = Runner.environment.dataset.length();
        // For k = 3 and input data/x.csv, the files are output/3x.csv.hierarchy and
        // output/3x.csv.tree.
        String outputPrefix = Experiments.outputDir + "/";
        String inputFile = new File(Runner.parameters.inputFile).getName();
        // The result of mkdir is ignored, so an existing folder is fine, and files already in it
        // are overwritten.
        new File(Experiments.outputDir).mkdir();

        // Index 0, MinPts 0, is left empty.
        msts.add(null);
        clusterTrees.add(null);
        partitionings.add(null);
        for (int k = 1; k <= Runner.parameters.minPoints; k++) {
            UndirectedGraph mst = Prim.constructMST(Runner.environment.dataset, Runner.environment.coreDistances, k, true, graph);
            HMatrix hMatrix = new HMatrix();
            hMatrix.setHMatrix(numPoints);
            // Clusters need at least 7 points, every row is kept rather than compacted, and the
            // per-point noise arrays are dropped after the call.
            ArrayList<Cluster> clusters = HDBSCANStar.computeHierarchyAndClusterTree(mst, 7, false, null,
                    outputPrefix + k + inputFile + ".hierarchy", outputPrefix + k + inputFile + ".tree", ",",
                    new double[numPoints], new int[numPoints], "both", hMatrix, new Runner.WrapInt(0));
            // Must come before findProminentClustersSHM, which reads the selection this leaves on
            // the root.
            HDBSCANStar.propagateTree(clusters);

            msts.add(mst);
            clusterTrees.add(clusters);
            partitionings.add(HDBSCANStar.findProminentClustersSHM(clusters, hMatrix));
        }
    }

    /**
     * Point i's neighbours in the MST of MinPts k.
     */
    public ArrayList<Integer> getEdges(int k, int i) {
        return msts.get(k).getEdgeListForVertex(i);
    }

    public int[] getPartitioning(int k) {
        return partitionings.get(k);
    }

    /**
     * Label 0, which is noise, gives null.
     */
    public Cluster getCluster(int k, int label) {
        return clusterTrees.get(k).get(label);
    }

    public double getClusterStability(int k, int label) {
        return getCluster(k, label).getStability();
    }
}
