package ca.ualberta.cs.rng;

import ca.ualberta.cs.SHM.HMatrix.HMatrix;
import ca.ualberta.cs.distance.EuclideanDistance;
import ca.ualberta.cs.hdbscanstar.CoreDistances;
import ca.ualberta.cs.hdbscanstar.HDBSCANStar;
import ca.ualberta.cs.hdbscanstar.Runner;
import ca.ualberta.cs.hdbscanstar.UndirectedGraph;
import ca.ualberta.cs.util.Dataset;
import ca.ualberta.cs.util.Prim;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class RelativeNeighborhoodGraphTest {
    static double weight(UndirectedGraph graph) {
        double sum = 0;
        for (int i = 0; i < graph.getNumEdges(); i++) {
            sum += graph.getEdgeWeightAtIndex(i);
        }
        return sum;
    }

    /** A relative neighbourhood graph holds a minimum spanning tree of its own weights. */
    @Test
    void primOverTheGraphWeighsAsMuchAsTheMinimumSpanningTree() throws Exception {
        Runner.environment = new Runner.Environment();
        Runner.parameters = Runner.checkInputParameters(new String[]{"file=data/sample.dat", "minPts=8"}, new HMatrix());
        Dataset dataset = new Dataset("data/sample.dat", ",", new EuclideanDistance());
        Runner.environment.dataset = dataset;
        Runner.environment.dimensions = 2;
        Runner.environment.coreDistances = CoreDistances.calculateCoreDistances(dataset, 8, new EuclideanDistance());
        double expected = weight(HDBSCANStar.constructMST(dataset, Runner.environment.coreDistances, 8, true, new EuclideanDistance()));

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
}
