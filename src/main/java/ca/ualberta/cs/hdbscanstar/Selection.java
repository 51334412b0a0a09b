/*
 * Chooses a per-point mpts value (from a file of integers, at random, or by comparing cluster
 * stability across mpts levels), builds a graph whose edge weights are mutual reachability
 * distances evaluated at those per-point values, and runs the HDBSCAN* hierarchy extraction on it.
 * merge drives the path: select, then connect2, then a sort by edge weight, then
 * computeOutputFiles, which writes hierarchy, tree, flat partition and MST files. Inputs come from
 * the static state in Runner: the dataset, the mutual reachability function, the parameters, and
 * per-level results such as neighbour lists, partitionings and cluster stabilities.
 */
package ca.ualberta.cs.hdbscanstar;

import ca.ualberta.cs.SHM.HMatrix.HMatrix;
import ca.ualberta.cs.SHM.Structure.Structure;
import ca.ualberta.cs.experiments.Experiments;
import ca.ualberta.cs.util.Dataset;
import ca.ualberta.cs.util.PairInt;
import lombok.SneakyThrows;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;

public class Selection {
    public ArrayList<Cluster> clusterTree;

    public void merge(){
        int[] selection = select("file");
        UndirectedGraph MST = connect2(selection);
        MST.quicksortByEdgeWeight();
        // The output name is "RNG_" plus the last '/'-separated part of the input path, so
        // "a/b/data.csv" gives "RNG_data.csv"; with label 0 the prefix becomes outputDir +
        // "/0RNG_data.csv".
        computeOutputFiles(Runner.environment.dataset,
                MST,
                0,
                "RNG_" +Runner.parameters.inputFile.split("/")[Runner.parameters.inputFile.split("/").length-1],
                0,
                false,
                selection);
    }

    /**
     * Unknown method names return selectStability. For "file", an IOException is printed and
     * control leaves the switch, so that case also falls back to selectStability; a malformed
     * line's NumberFormatException is not caught and propagates.
     */
    public int[] select(String method){
        switch (method){
            case "stability":
                return selectStability();
            case "random":
                return selectRandom();
            case "file":
                try {
                    return selectFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        return selectStability();
    }

    /**
     * Reads one decimal integer per line, taken as the value for the point at that line's index;
     * an empty file gives an empty array, and the try-with-resources closes the reader even when
     * parsing fails.
     */
    private int[] selectFile() throws IOException {
        String mptsfile = "/home/user/Dropbox/UofA/Research/HDBSCAN'/data/sparse_dense/mpts";
        BufferedReader reader = new BufferedReader(new FileReader(mptsfile));
        ArrayList<Integer> selection = new ArrayList<>();
        String line;
        try (reader) {
            line = reader.readLine();
            while (line != null){
                selection.add(Integer.parseInt(line));
                line = reader.readLine();
            }
        }

        int[] finalSelection = new int[selection.size()];
        for(int i=0; i<selection.size();i++){
            finalSelection[i]=selection.get(i);
        }
        return finalSelection;
    }

    /**
     * Builds 2n-1 edges for n points. Slot i (i < n-1) keeps only the lightest edge from i to a
     * higher-indexed neighbour whose selected value is at least selection[i], with neighbours
     * taken from level selection[i]; if no neighbour qualifies, the slot keeps weight
     * Double.MAX_VALUE and vertex 0 as its other end. For example, n=3 gives edge slots 0 and 1
     * and self-loops for points 0, 1 and 2 in slots 2, 3 and 4.
     */
    public UndirectedGraph connect(int[] selection){
        int[] verticesA = new int[2*selection.length-1];
        int[] verticesB =new int[2*selection.length-1];
        double[] edgeWeights =new double[2*selection.length-1];
        double edgeWeight;
        Arrays.fill(edgeWeights,Double.MAX_VALUE);
        ArrayList<Integer> neighbors;

        for(int i=0; i<selection.length-1; i++){
            neighbors = Runner.results.getEdges(selection[i],i);
            for (int neighbor : neighbors) {
                if (i < neighbor){
                    if (selection[i]<=selection[neighbor]){
                        edgeWeight = Runner.environment.mutualReachability.value(i,neighbor,selection[i],selection[neighbor]);
                        // verticesA[i] is set for any qualifying neighbour, but verticesB and the
                        // weight change only on a strictly smaller weight, so on ties the first
                        // neighbour found is kept.
                        verticesA[i] = i;
                        if(edgeWeight < edgeWeights[i]){
                            verticesB[i] = neighbor;
                            edgeWeights[i] = edgeWeight;
                        }
                    }
                }
            }
        }

        for(int i = selection.length-1; i< 2*selection.length-1; i++){
            // Slot n-1 maps to point 0, so each point gets exactly one self-loop weighted at its
            // own selected value.
            int vertex = i - (selection.length-1);
            verticesA[i] = vertex;
            verticesB[i] = vertex;
            edgeWeights[i] = Runner.environment.mutualReachability.value(vertex,vertex,selection[vertex],selection[vertex]);
        }

        return new UndirectedGraph(selection.length,verticesA,verticesB,edgeWeights);
    }

    /**
     * Unlike connect, every higher-indexed neighbour is kept, packed from slot 0 in discovery
     * order; with fewer than n-1 of them, the unfilled slots below n-1 keep weight Double.MAX_VALUE.
     */
    public UndirectedGraph connect2(int[] selection){
        // This pass only counts edges so the arrays can be sized; the filling pass below must see
        // the same neighbour lists in the same order, or index would not line up with the count.
        int numEdges = 0;
        for(int i=0; i<selection.length-1; i++){
            for (int neighbor : Runner.results.getEdges(selection[i],i)) {
                if (i < neighbor){
                    numEdges++;
                }
            }
        }
        // Reserving at least n-1 slots keeps the self-loops where connect puts them when there are
        // few edges. Example: n=4 with 2 edges gives firstSelfLoop 3, edges in slots 0 and 1, an
        // unfilled slot 2 and self-loops in slots 3 to 6; with 5 edges it is 5 and the self-loops
        // fill slots 5 to 8.
        int firstSelfLoop = Math.max(numEdges, selection.length-1);
        int[] verticesA = new int[firstSelfLoop+selection.length];
        int[] verticesB =new int[firstSelfLoop+selection.length];
        double[] edgeWeights =new double[firstSelfLoop+selection.length];
        Arrays.fill(edgeWeights,Double.MAX_VALUE);
        ArrayList<Integer> neighbors;
        int index = 0;

        for(int i=0; i<selection.length-1; i++){
            neighbors = Runner.results.getEdges(selection[i],i);
            for (int neighbor : neighbors) {
                if (i < neighbor){
                    verticesA[index] = i;
                    verticesB[index] = neighbor;
                    edgeWeights[index] = Runner.environment.mutualReachability.value(i,neighbor,selection[i],selection[neighbor]);
                    index++;
                }
            }
        }

        // The self-loops take the n slots after the neighbour edges (from slot n-1 at the
        // earliest), so each point gets its self-loop weight.
        for(int i = firstSelfLoop; i< firstSelfLoop+selection.length; i++){
            int vertex = i - firstSelfLoop;
            verticesA[i] = vertex;
            verticesB[i] = vertex;
            edgeWeights[i] = Runner.environment.mutualReachability.value(vertex,vertex,selection[vertex],selection[vertex]);
        }

        return new UndirectedGraph(selection.length,verticesA,verticesB,edgeWeights);
    }

    public void clusterTree(){

    }

    /**
     * Each point gets an independent uniform value from 1 to minPoints inclusive, e.g. 1 to 5 for
     * minPoints 5; the unseeded Random makes runs differ, and a minPoints below 1 makes nextInt
     * throw IllegalArgumentException.
     */
    private int[] selectRandom(){
        Random r = new Random();
        int[] selection = new int[Runner.environment.dataset.length()];
        for(int i=0; i< selection.length; i++){
            selection[i] = r.nextInt(Runner.parameters.minPoints)+1;
        }
        return selection;
    }

    /**
     * Starts with every point in its level-2 cluster. For each level k from 2 to minPoints-1, it
     * groups the currently chosen clusters (A) with the level-k clusters (B) that share points,
     * and swaps a group's A clusters for its B clusters when B's summed stability is larger. It
     * returns the level half of each point's final entry.
     */
    private int[] selectStability(){
        int[] partitioning = Runner.results.getPartitioning(2);
        //Tupla 1 : cluster; Tupla 2 : mpts
        PairInt[] selection = new PairInt[Runner.environment.dataset.length()];
        HashSet<PairInt> s = new HashSet<PairInt>();
        for(int i = 0; i< partitioning.length; i++){
            selection[i] = new PairInt(partitioning[i],2);
            s.add(selection[i]);
        }
        int[] current;

        for(int k=2; k < Runner.parameters.minPoints; k++){
            current = Runner.results.getPartitioning(k);
            ArrayList<HashSet<PairInt>> A = new ArrayList<HashSet<PairInt>>();
            ArrayList<HashSet<PairInt>> B = new ArrayList<HashSet<PairInt>>();
            for(int i=0; i< current.length; i++){
                boolean add = true;
                PairInt auxA = selection[i];
                PairInt auxB = new PairInt(current[i],k);
                // Label 0 is skipped on either side. Once a point's entry has label 0, because it
                // was level-2 noise or because its chosen cluster was replaced without a level-k
                // cluster covering it, it is skipped at every later level and keeps that entry's
                // level.
                if (auxA.a == 0 || auxB.a == 0){
                    continue;
                }
                // A point joins every existing group whose A already holds its chosen cluster or
                // whose B holds its level-k cluster; it opens a new group only when none matches.
                for(int j=0;j<A.size();j++){
                    if(A.get(j).contains(auxA) || B.get(j).contains(auxB)){
                        A.get(j).add(auxA);
                        B.get(j).add(auxB);
                        add = false;
                    }
                }
                if(add){
                    HashSet<PairInt> tmpA = new HashSet<PairInt>();
                    HashSet<PairInt> tmpB = new HashSet<PairInt>();
                    tmpA.add(auxA);
                    tmpB.add(auxB);
                    A.add(tmpA);
                    B.add(tmpB);
                }
            }
            for (int i=0; i<A.size(); i++){
                double stabilityA = 0.0, stabilityB = 0.0;
                for(PairInt cluster: A.get(i)){
                    stabilityA+=Runner.results.getClusterStability(cluster.b, cluster.a);
                }
                for(PairInt cluster: B.get(i)){
                    stabilityB+=Runner.results.getClusterStability(cluster.b, cluster.a);
                }


                // Example at k=3: A = {(5,2)} with stability 1.0 and B = {(7,3)} with 1.5. The
                // points of cluster 5 at level 2 first become (0,3), then the points of cluster 7
                // at level 3 become (7,3), so both sets report 3. Clearing A before filling B
                // leaves A's points outside B with label 0.
                if (stabilityB > stabilityA){
                    //Update S
                    for(PairInt cluster: A.get(i)){
                        s.remove(cluster);
                        for(int element: Runner.results.getCluster(cluster.b, cluster.a).getObjects()){
                            selection[element] = new PairInt(0,k);
                        }
                    }
                    for(PairInt cluster: B.get(i)){
                        s.add(cluster);
                        for(int element: Runner.results.getCluster(cluster.b, cluster.a).getObjects()){
                            selection[element]=cluster;
                        }
                    }

                }
            }
        }

        int[] output = new int[Runner.environment.dataset.length()];

        for(int i=0; i<output.length;i++){
            // Points never replaced, including level-2 noise, report 2.
            output[i] = selection[i].b;

        }
        System.out.println(Arrays.toString(output));
        return output;
    }

    /**
     * Prints, for each level k from 1 to minPoints-1, the number of distinct labels in that
     * level's partitioning and the sum of their stabilities; label 0 counts in both when present.
     */
    private void stability(){
        int[] current;

        for(int k=1; k < Runner.parameters.minPoints; k++ ){
            current = Runner.results.getPartitioning(k);
            double stability = 0;
            HashSet<Integer> s = new HashSet<Integer>();
            for(int i=0; i< current.length; i++){
                s.add(current[i]);
            }
            for (int cluster : s){
                stability += Runner.results.getClusterStability(k,cluster);
            }
            System.out.println("Number of clusters: " + s.size());
            System.out.println("["+k+"] Stability: " + stability);
        }
    }



    @SneakyThrows
    public static void computeOutputFiles(Dataset dataSet, UndirectedGraph mst, int minPts, String inputFile,int label,
                                                  boolean compactHierarchy, int[] minClusterSize) {

        int numPoints = dataSet.length();

        /**
         * Create file names
         */
        String outputDir = Experiments.outputDir;
        File output = new File(outputDir);
        // mkdir creates only the last directory level, so the parent of outputDir must already
        // exist.
        if(!output.exists()){
            output.mkdir();
        }
        String outputPrefix = outputDir+"/"+label + inputFile;
        double[] pointNoiseLevels = new double[numPoints];
        int[] pointLastClusters = new int[numPoints];

        //Print requested files
        ArrayList<Cluster> clusters = null;

        String hierarchyFile;
        if(compactHierarchy){
            hierarchyFile =  outputPrefix + ".chierarchy";
        }else{
            hierarchyFile =  outputPrefix + ".hierarchy";
        }

        String treeFile = outputPrefix + ".tree";
        String SHMPartitioning = outputPrefix + ".partition";
        String MSTSHM = outputPrefix + ".mst";

        boolean infiniteStability;
        String separator = ",";

        Structure SHM = new Structure();
        HMatrix hMatrix = new HMatrix();
        hMatrix.setHMatrix(numPoints);
        SHM.setMST(mst);

        Runner.WrapInt lineCount = new Runner.WrapInt(0);
        try {
            // An IOException while writing the hierarchy or tree file ends the JVM with exit
            // status -1.
            clusters = HDBSCANStar.computeHierarchyAndClusterTree(mst, 7, compactHierarchy, null, hierarchyFile, treeFile, separator, pointNoiseLevels, pointLastClusters, "both", hMatrix, lineCount);
        } catch (IOException ioe) {
            System.err.println("Error writing to hierarchy file or cluster tree file.");
            System.exit(-1);
        }

        SHM.setMatrix(hMatrix);
        SHM.setHDBSCANStarClusterTree(clusters);

        // propagateTree runs on the tree before the flat partition is taken from it; its boolean
        // result is used only to decide whether to print the warning below, which goes to standard
        // error rather than into the partition file.
        infiniteStability = HDBSCANStar.propagateTree(clusters);

        //Compute the flat partitioning
        int[] flatPartitioningSHM = HDBSCANStar.findProminentClustersSHM(clusters, hMatrix);

        try(BufferedWriter writer = new BufferedWriter(new FileWriter(SHMPartitioning), 32678)) {

            if (infiniteStability) {
                System.err.println("----------------------------------------------- WARNING -----------------------------------------------\n" +
                        "With your current settings, the K-NN density estimate is discontinuous as it is not well-defined\n" +
                        "(infinite) for some data objects, either due to replicates in the data (not a set) or due to numerical\n" +
                        "roundings. This does not affect the construction of the density-based clustering hierarchy, but\n" +
                        "it affects the computation of cluster stability by means of relative excess of mass. For this reason,\n" +
                        "the post-processing routine to extract a flat partition containing the most stable clusters may\n" +
                        "produce unexpected results. It may be advisable to increase the value of MinPts and/or M_clSize.\n" +
                        "-------------------------------------------------------------------------------------------------------\n");
            }
            // The partition is written as one comma-separated line ending in a newline, e.g.
            // "1,1,0,2".
            for (int i = 0; i < flatPartitioningSHM.length - 1; i++) writer.write(flatPartitioningSHM[i] + separator);
            writer.write(flatPartitioningSHM[flatPartitioningSHM.length - 1] + "\n");
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        Experiments.writeMST(mst, MSTSHM);

        mst = null;
    }
}
