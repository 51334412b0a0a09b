/*
 * Averages the distance with the sum of the two core distances instead of taking a maximum. For d
 * = 2, cd_i = 3 and cd_j = 0.5: (2 + 3.5) / 2 = 2.75.
 */
package ca.ualberta.cs.hdbscanstar.mutualreachability;

import ca.ualberta.cs.hdbscanstar.Runner;

/**
 * (d(i, j) + cd_i + cd_j) / 2.
 */
public class MutualReachabilityLevelPrime implements MutualReachability {
    public double value(int i, int j, int ki, int kj) {
        // The core distances are summed first, so value(i, j) and value(j, i) are the same double.
        return (Runner.environment.dataset.computeDistance(i, j)
                + (Runner.environment.coreDistances[i][ki - 1] + Runner.environment.coreDistances[j][kj - 1])) / 2;
    }
}
