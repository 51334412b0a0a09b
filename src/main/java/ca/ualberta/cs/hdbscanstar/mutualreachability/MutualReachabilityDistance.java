/*
 * The usual mutual reachability: the largest of the distance and the two core distances. For d =
 * 2, cd_i = 3 and cd_j = 1, the value is 3.
 */
package ca.ualberta.cs.hdbscanstar.mutualreachability;

import ca.ualberta.cs.hdbscanstar.Runner;

/**
 * max(d(i, j), cd_i, cd_j).
 */
public class MutualReachabilityDistance implements MutualReachability {
    public double value(int i, int j, int ki, int kj) {
        return Math.max(Runner.environment.dataset.computeDistance(i, j),
                Math.max(Runner.environment.coreDistances[i][ki - 1], Runner.environment.coreDistances[j][kj - 1]));
    }
}
