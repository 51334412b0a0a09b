/*
 * ki and kj are MinPts values of at least 1, since the core distance column read is ki - 1 or kj -
 * 1.
 */
package ca.ualberta.cs.hdbscanstar.mutualreachability;

/**
 * A mutual reachability value of points i and j, from Runner.environment's dataset and core
 * distances, with i's core distance taken at MinPts ki and j's at kj.
 */
public interface MutualReachability {
    double value(int i, int j, int ki, int kj);

    /**
     * Uses the same MinPts for both points.
     */
    default double value(int i, int j, int k) {
        return value(i, j, k, k);
    }
}
