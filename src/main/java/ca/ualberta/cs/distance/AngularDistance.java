/*
 * Turns the cosine of two vectors into a distance from 0, for the same direction, to 2, for
 * opposite directions.
 */
package ca.ualberta.cs.distance;

/**
 * Annoy's angular distance, sqrt(2 - 2 cos(u, v)): the Euclidean distance between the two points
 * scaled to unit length.
 */
public class AngularDistance implements DistanceCalculator {
    public double computeDistance(double[] attributesOne, double[] attributesTwo) {
        double dot = 0, normOne = 0, normTwo = 0;
        // One pass sums the dot product and both squared norms, so attributesTwo needs at least as
        // many entries as attributesOne. For (1, 0) and (0, 1): dot 0, both norms 1, distance
        // sqrt(2).
        for (int i = 0; i < attributesOne.length; i++) {
            dot += attributesOne[i] * attributesTwo[i];
            normOne += attributesOne[i] * attributesOne[i];
            normTwo += attributesTwo[i] * attributesTwo[i];
        }
        // Rounding can take the cosine of two equal directions just past 1.
        return Math.sqrt(Math.max(0, 2 - 2 * dot / Math.sqrt(normOne * normTwo)));
    }

    public String getName() {
        return "angular";
    }
}
