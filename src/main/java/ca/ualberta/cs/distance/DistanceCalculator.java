/*
 * Each distance plugs in here. getName returns the word that dist_function= selects it by.
 */
package ca.ualberta.cs.distance;

/**
 * A distance between two points, known by the name that the command line selects it with.
 */
public interface DistanceCalculator {
    double computeDistance(double[] attributesOne, double[] attributesTwo);

    String getName();
}
