/*
 * Finds the k nearest rows of a point with a median-split k-d tree held in the points array. The
 * constructor sorts each range on the dimension of its depth, which leaves the median at the
 * middle. search then visits a range's middle point, descends first into the half on the query's
 * side, and crosses the split only if it could still hold something nearer. Distances are squared
 * Euclidean throughout, and offer keeps the k best in ascending order.
 */
package ca.ualberta.cs.util;

import it.unimi.dsi.fastutil.ints.IntArrays;

import java.util.Arrays;

/**
 * A balanced k-d tree over the rows of data, kept implicitly in one array of point indices: the
 * node of a range is the point at its middle, split on the dimension of its depth.
 */
public class KdTree {
    private final double[][] data;
    private final int[] points;

    public KdTree(double[][] data) {
        this.data = data;
        this.points = new int[data.length];
        for (int i = 0; i < points.length; i++) {
            points[i] = i;
        }
        build(0, points.length, 0);
    }

    private void build(int from, int to, int depth) {
        if (to - from < 2) {
            return;
        }
        int dimension = depth % data[0].length;
        // Sorting the whole range puts the median at middle; each level costs a sort, so building
        // is O(n log² n).
        IntArrays.quickSort(points, from, to, (x, y) -> Double.compare(data[x][dimension], data[y][dimension]));
        // The unsigned shift keeps the midpoint right even if from + to overflows int.
        int middle = (from + to) >>> 1;
        build(from, middle, depth + 1);
        build(middle + 1, to, depth + 1);
    }

    /**
     * The k points nearest to point p, p itself not counted, nearest first.
     */
    public int[] nearestNeighbourSearch(int k, int p) {
        // With fewer than k other points, the extra slots keep point 0 and an infinite distance.
        int[] nearest = new int[k];
        double[] distances = new double[k];
        Arrays.fill(distances, Double.POSITIVE_INFINITY);
        search(0, points.length, 0, p, nearest, distances);
        return nearest;
    }

    private void search(int from, int to, int depth, int p, int[] nearest, double[] distances) {
        if (from >= to) {
            return;
        }
        int middle = (from + to) >>> 1;
        int point = points[middle];
        if (point != p) {
            offer(point, squaredDistance(data[p], data[point]), nearest, distances);
        }
        int dimension = depth % data[0].length;
        // difference == 0 counts as the right side, matching the sort that put equal coordinates
        // on either side.
        double difference = data[p][dimension] - data[point][dimension];
        if (difference < 0) {
            search(from, middle, depth + 1, p, nearest, distances);
            // Squared gap against the squared k-th best: difference -2 gives 4, and with k-th best
            // 9 the far side is still searched.
            if (difference * difference < distances[distances.length - 1]) {
                search(middle + 1, to, depth + 1, p, nearest, distances);
            }
        } else {
            search(middle + 1, to, depth + 1, p, nearest, distances);
            if (difference * difference < distances[distances.length - 1]) {
                search(from, middle, depth + 1, p, nearest, distances);
            }
        }
    }

    private static void offer(int point, double distance, int[] nearest, double[] distances) {
        int position = distances.length - 1;
        // A distance equal to the current k-th best is rejected, so among ties the earlier-found
        // point stays.
        if (distance >= distances[position]) {
            return;
        }
        // Insertion step: larger entries shift one place right until the slot for distance is
        // found.
        while (position > 0 && distances[position - 1] > distance) {
            distances[position] = distances[position - 1];
            nearest[position] = nearest[position - 1];
            position--;
        }
        distances[position] = distance;
        nearest[position] = point;
    }

    private static double squaredDistance(double[] one, double[] two) {
        double sum = 0;
        for (int i = 0; i < one.length; i++) {
            sum += (one[i] - two[i]) * (one[i] - two[i]);
        }
        return sum;
    }
}
