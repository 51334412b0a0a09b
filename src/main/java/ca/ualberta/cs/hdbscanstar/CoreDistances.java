/*
 * Finds nearest neighbours by brute force. For every point it computes the distance to all n
 * points, sorts them, and keeps the first k, both as core distances and as neighbour lists. The
 * total cost is n^2 distance calls plus n sorts.
 */
package ca.ualberta.cs.hdbscanstar;

import ca.ualberta.cs.distance.DistanceCalculator;
import ca.ualberta.cs.util.Dataset;

import java.util.Arrays;
import java.util.Comparator;

public class CoreDistances {
    /**
     * Returns double[n][k] where [i][m - 1] is point i's core distance under MinPts = m: the
     * distance to its m-th nearest point, i itself counted first. Also sets
     * Runner.environment.kNN[i] to those k points, i first, then nearest first.
     */
    public static double[][] calculateCoreDistances(Dataset dataSet, int k, DistanceCalculator distanceFunction) {
        int n = dataSet.length();
        double[][] coreDistances = new double[n][k];
        Runner.environment.kNN = new Integer[n][];
        // Reused across points, and refilled with 0..n-1 in each round before sorting.
        Integer[] order = new Integer[n];

        for (int i = 0; i < n; i++) {
            double[] distances = new double[n];
            for (int j = 0; j < n; j++) {
                order[j] = j;
                distances[j] = distanceFunction.computeDistance(dataSet.data[i], dataSet.data[j]);
            }
            // i sorts before any other point, a duplicate of i included.
            distances[i] = -1;
            // The sort is stable, so ties keep index order. For points at 0, 1 and 3 on a line,
            // point 0 gets core distances 0, 1 and 3.
            Arrays.sort(order, Comparator.comparingDouble(j -> distances[j]));
            // Restored so that i's own core distance, in column 0, is 0.
            distances[i] = 0;

            Runner.environment.kNN[i] = Arrays.copyOf(order, k);
            for (int m = 0; m < k; m++) {
                coreDistances[i][m] = distances[order[m]];
            }
        }
        return coreDistances;
    }
}
