/*
 * Straight-line distance between two points of the same length.
 */
package ca.ualberta.cs.distance;

public class EuclideanDistance implements DistanceCalculator {
    public double computeDistance(double[] attributesOne, double[] attributesTwo) {
        // For (0, 0) and (3, 4): 9 + 16 = 25, whose root is 5.
        double sum = 0;
        for (int i = 0; i < attributesOne.length; i++) {
            double difference = attributesOne[i] - attributesTwo[i];
            sum += difference * difference;
        }
        return Math.sqrt(sum);
    }

    public String getName() {
        return "euclidean";
    }
}
