/*
 * The entry point. It parses key=value arguments into the static parameters, loads the data set
 * into the static environment, and computes core distances and kNN lists once. It then builds the
 * relative neighbourhood graph and hands it to Results, which runs one hierarchy per MinPts. Other
 * classes read these statics directly, so environment and parameters must be set before anything
 * that uses them, and the steps in main follow that order.
 */
package ca.ualberta.cs.hdbscanstar;

import ca.ualberta.cs.SHM.HMatrix.HMatrix;
import ca.ualberta.cs.distance.AngularDistance;
import ca.ualberta.cs.distance.DistanceCalculator;
import ca.ualberta.cs.distance.EuclideanDistance;
import ca.ualberta.cs.hdbscanstar.mutualreachability.MutualReachability;
import ca.ualberta.cs.hdbscanstar.mutualreachability.MutualReachabilityDistance;
import ca.ualberta.cs.rng.RelativeNeighborhoodGraph;
import ca.ualberta.cs.rng.RelativeNeighborhoodGraphPrime;
import ca.ualberta.cs.util.Dataset;

import java.io.IOException;

/**
 * Computes the HDBSCAN* hierarchy of every MinPts up to minPts over one relative neighbourhood
 * graph, then merges them, one MinPts per point.
 */
public class Runner {
    public static Environment environment;
    public static Parameters parameters;
    public static Results results;

    public static void main(String[] args) throws IOException {
        HMatrix hMatrix = new HMatrix();
        // CoreDistances and the mutual reachability classes read and write Runner.environment, so
        // it must exist before they run.
        environment = new Environment();
        parameters = checkInputParameters(args, hMatrix);

        try {
            environment.dataset = new Dataset(parameters.inputFile, parameters.separator, parameters.distanceFunction);
        } catch (IOException ioe) {
            System.err.println("Error reading input data set file.");
            // Exits here, so dataset is never null from this point on.
            System.exit(-1);
        }
        environment.dimensions = environment.dataset.dimensions();

        // Caps MinPts at the number of points.
        if (parameters.minPoints > environment.dataset.length()) {
            parameters.minPoints = environment.dataset.length();
        }

        // Core distances get coreK columns. HDBSCANStar.constructMST and
        // MutualReachabilityDistance read column k - 1 for MinPts k.
        environment.coreDistances = CoreDistances.calculateCoreDistances(
                environment.dataset, parameters.coreK, parameters.distanceFunction);

        RelativeNeighborhoodGraph RNG = new RelativeNeighborhoodGraphPrime(parameters.distanceFunction,
                parameters.minPoints, parameters.RNGQuick, parameters.RNGNaive, parameters.RNGIncremental,
                parameters.index);

        results = new Results(RNG);

        new Selection().merge();
    }

    /**
     * Reads the key=value arguments; without file= it prints the usage and exits.
     */
    public static Parameters checkInputParameters(String[] args, HMatrix hMatrix) {
        Parameters parameters = new Parameters();
        Integer coreK = null;

        for (String argument : args) {
            // Takes everything after the first '='. The prefix tests below decide which key it
            // belongs to, an unknown key is ignored, and a repeated key keeps its last value.
            String value = argument.substring(argument.indexOf('=') + 1);
            if (argument.startsWith("file=")) {
                parameters.inputFile = value;
            } else if (argument.startsWith("minPts=")) {
                // A value that is not a number throws NumberFormatException.
                parameters.minPoints = Integer.parseInt(value);
            } else if (argument.startsWith("coreK=")) {
                coreK = Integer.parseInt(value);
            } else if (argument.startsWith("separator=")) {
                parameters.separator = value;
            } else if (argument.startsWith("dist_function=")) {
                // Any value but angular selects Euclidean.
                parameters.distanceFunction = value.equals("angular") ? new AngularDistance() : new EuclideanDistance();
            } else if (argument.startsWith("quick=")) {
                // Boolean.parseBoolean yields true only for "true", in any letter case; anything
                // else gives false.
                parameters.RNGQuick = Boolean.parseBoolean(value);
            } else if (argument.startsWith("naive=")) {
                parameters.RNGNaive = Boolean.parseBoolean(value);
            } else if (argument.startsWith("incremental=")) {
                parameters.RNGIncremental = Boolean.parseBoolean(value);
            } else if (argument.startsWith("index=")) {
                parameters.index = Boolean.parseBoolean(value);
            }
        }

        if (parameters.inputFile == null) {
            System.out.println("Usage: java -cp <jar> <main class> file=<input file> [minPts=<MinPts>] [coreK=<k>]"
                    + " [separator=<separator>] [dist_function=euclidean|angular]"
                    + " [quick=true|false] [naive=true|false] [incremental=true|false] [index=true|false]");
            System.out.println("minPts defaults to 4, coreK to minPts, separator to \",\" and dist_function to euclidean.");
            System.exit(-1);
        }
        // coreK defaults to minPts as given on the command line, before main lowers minPts to the
        // data set size.
        parameters.coreK = coreK == null ? parameters.minPoints : coreK;
        return parameters;
    }

    public static class Environment {
        public Dataset dataset;
        public int dimensions;
        public double[][] coreDistances;
        public Integer[][] kNN;
        /**
         * Defaults to max(d, cd_i, cd_j).
         */
        public MutualReachability mutualReachability = new MutualReachabilityDistance();
    }

    public static class Parameters {
        public String inputFile;
        public String separator = ",";
        public DistanceCalculator distanceFunction = new EuclideanDistance();
        public int minPoints = 4;
        public int coreK;
        public boolean RNGQuick = true;
        public boolean RNGNaive = false;
        public boolean RNGIncremental = false;
        public boolean index = false;
    }

    /**
     * A mutable counter, so the row count kept by computeHierarchyAndClusterTree reaches the
     * caller.
     */
    public static class WrapInt {
        public int value;

        public WrapInt(int value) {
            this.value = value;
        }
    }
}
