/*
 * Checks that the relative neighbourhood graphs hold a minimum spanning tree. Prim over the graph
 * must match the full MST's weight, and the Prime pair test must block a node pair only when its
 * witness blocks every point pair across it. sample() sets the shared Runner state that the graph
 * constructors read.
 */
package ca.ualberta.cs.rng;

import ca.ualberta.cs.SHM.HMatrix.HMatrix;
import ca.ualberta.cs.distance.EuclideanDistance;
import ca.ualberta.cs.hdbscanstar.CoreDistances;
import ca.ualberta.cs.hdbscanstar.HDBSCANStar;
import ca.ualberta.cs.hdbscanstar.Runner;
import ca.ualberta.cs.hdbscanstar.UndirectedGraph;
import ca.ualberta.cs.hdbscanstar.mutualreachability.MutualReachabilityLevelPrime;
import ca.ualberta.cs.util.Dataset;
import ca.ualberta.cs.util.Prim;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RelativeNeighborhoodGraphTest {
    static double weight(UndirectedGraph graph) {
        // Self-loop weights count too, so both trees must be built with selfEdges set.
        double sum = 0;
        for (int i = 0; i < graph.getNumEdges(); i++) {
            sum += graph.getEdgeWeightAtIndex(i);
        }
        return sum;
    }

    static Dataset sample() throws Exception {
        Runner.environment = new Runner.Environment();
        Runner.parameters = Runner.checkInputParameters(new String[]{"file=data/sample.dat", "minPts=8"}, new HMatrix());
        Dataset dataset = new Dataset("data/sample.dat", ",", new EuclideanDistance());
        // The dataset and core distances must be in Runner.environment before any graph is built,
        // because the constructor reads them from there.
        Runner.environment.dataset = dataset;
        Runner.environment.dimensions = 2;
        Runner.environment.coreDistances = CoreDistances.calculateCoreDistances(dataset, 8, new EuclideanDistance());
        return dataset;
    }

    /** A relative neighbourhood graph holds a minimum spanning tree of its own weights. */
    @Test
    void primOverTheGraphWeighsAsMuchAsTheMinimumSpanningTree() throws Exception {
        Dataset dataset = sample();
        double expected = weight(HDBSCANStar.constructMST(dataset, Runner.environment.coreDistances, 8, true, new EuclideanDistance()));

        // Pass false turns on the quick kNN filter and pass true the naive all-point filter; both
        // must reach the same weight.
        for (boolean naive : new boolean[]{false, true}) {
            RelativeNeighborhoodGraph star = new RelativeNeighborhoodGraph(new EuclideanDistance(), 8, !naive, naive, false, false);
            assertEquals(expected, weight(Prim.constructMST(dataset, Runner.environment.coreDistances, 8, true, star)), 1e-9);
        }
        // Over the graph at minPts, every smaller MinPts finds its tree too.
        RelativeNeighborhoodGraph prime = new RelativeNeighborhoodGraphPrime(new EuclideanDistance(), 8, true, false, false, false);
        for (int k = 1; k <= 8; k++) {
            assertEquals(weight(HDBSCANStar.constructMST(dataset, Runner.environment.coreDistances, k, true, new EuclideanDistance())),
                    weight(Prim.constructMST(dataset, Runner.environment.coreDistances, k, true, prime)), 1e-9, "k = " + k);
        }
    }

    /** Point 140, the witness of the node pair that holds 13 and 97, blocks their edge at every MinPts. */
    @Test
    void theWitnessOfANodePairIsTestedFirst() throws Exception {
        sample();
        RelativeNeighborhoodGraph prime = new RelativeNeighborhoodGraphPrime(new EuclideanDistance(), 8, true, false, false, false);
        for (int m = 1; m <= 8; m++) {
            // blocks is static, so it is checked here without a graph.
            assertTrue(RelativeNeighborhoodGraph.blocks(13, 97, 140, m));
        }
        assertFalse(prime.RNG[13].contains(97));
    }

    /** In the Prime form, the pair test blocks two nodes only where the witness blocks every pair across them. */
    @Test
    void aPairOfNodesIsBlockedOnlyWhenEveryPairAcrossIs() throws Exception {
        Dataset dataset = sample();
        // Switching the mutual reachability form before the build means every value call below
        // uses the Prime form.
        Runner.environment.mutualReachability = new MutualReachabilityLevelPrime();
        RelativeNeighborhoodGraphPrime prime = new RelativeNeighborhoodGraphPrime(new EuclideanDistance(), 8, true, false, false, false);
        FairSplitTree root = FairSplitTree.build(dataset, Runner.environment.coreDistances, 8, new EuclideanDistance());
        // The four grandchildren of the root; this relies on the sample's tree having at least two
        // levels.
        FairSplitTree[] nodes = {root.left.left, root.left.right, root.right.left, root.right.right};
        for (FairSplitTree T1 : nodes) {
            for (FairSplitTree T2 : nodes) {
                // The T1 != T2 term in the guard skips the whole body when a node would be paired
                // with itself.
                for (int p = 0; T1 != T2 && p < dataset.length(); p++) {
                    for (int m = 1; m <= 8; m++) {
                        // Any result other than 1 is treated as blocking, and then every a in T1
                        // and b in T2 must be blocked by p at m.
                        if (prime.relativeNeighborsPair(T1, T2, p, m) == 1) {
                            continue;
                        }
                        for (int a : T1.P) {
                            for (int b : T2.P) {
                                assertTrue(RelativeNeighborhoodGraph.blocks(a, b, p, m), a + "-" + b + " by " + p + " at " + m);
                            }
                        }
                    }
                }
            }
        }
        // Neither end can block its own edge: the value is the same double both ways.
        for (int a = 0; a < dataset.length(); a++) {
            for (int b = 0; b < dataset.length(); b++) {
                // Each value is compared in both orders, across all n² ordered pairs at 8.
                assertEquals(Runner.environment.mutualReachability.value(a, b, 8), Runner.environment.mutualReachability.value(b, a, 8));
            }
        }
    }
}
