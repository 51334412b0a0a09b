/*
 * Checks the k-d tree against a brute-force neighbour search, and checks that loading a missing
 * file fails.
 */
package ca.ualberta.cs.util;

import ca.ualberta.cs.distance.EuclideanDistance;
import org.junit.jupiter.api.Test;

import java.util.Comparator;
import java.util.stream.IntStream;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class KdTreeTest {
    @Test
    void findsTheNearestPointsOfEachPoint() throws Exception {
        Dataset dataset = new Dataset("data/sample.dat", ",", new EuclideanDistance());
        KdTree tree = new KdTree(dataset.data);
        for (int p = 0; p < dataset.length(); p++) {
            int point = p;
            // Brute force: all other points sorted by their distance to point, then cut to the
            // first 5.
            int[] expected = IntStream.range(0, dataset.length()).filter(i -> i != point).boxed()
                    .sorted(Comparator.comparingDouble(i -> dataset.computeDistance(point, i)))
                    .limit(5).mapToInt(Integer::intValue).toArray();
            assertArrayEquals(expected, tree.nearestNeighbourSearch(5, p));
        }
    }

    @Test
    void aMissingFileIsAnError() {
        // FileReader throws FileNotFoundException, a subclass of IOException, before any line is
        // read.
        assertThrows(java.io.IOException.class, () -> new Dataset("data/missing.dat", ",", new EuclideanDistance()));
    }
}
