/*
 * Recursively partitions point indices by halving the longest side of their bounding box, giving a
 * binary tree whose leaves each hold one point. Every node keeps its points, the centre of its
 * box, and a radius that reaches the box corners. The sphere gaps and midpoints it provides are
 * always Euclidean, whatever distance the data set uses.
 */
package ca.ualberta.cs.rng;

import ca.ualberta.cs.distance.DistanceCalculator;
import ca.ualberta.cs.distance.EuclideanDistance;
import ca.ualberta.cs.util.Dataset;

import java.util.Arrays;

/**
 * A fair split tree: each node splits its bounding box at the middle of its longest side, down to
 * single points. A node is bounded by the sphere around its box.
 */
public class FairSplitTree
{
	private static final DistanceCalculator EUCLIDEAN = new EuclideanDistance();
	/**
	 * Shared by every tree; ids grow from 0 in construction order.
	 */
	private static int nextId = 0;

	/**
	 * Unique among all nodes of all trees.
	 */
	public final int id = nextId++;

	/**
	 * The points of the node.
	 */
	public final int[] P;
	FairSplitTree left;
	FairSplitTree right;
	private final double[] center;
	private final double radius;

	public static FairSplitTree build(Dataset dataset, double[][] coreDistances, int k, DistanceCalculator distanceFunction)
	{
		int[] points = new int[dataset.length()];
		for (int i = 0; i < points.length; i++)
			points[i] = i;
		// Only the data set's points are used. At least one point is needed, since the constructor
		// reads P[0].
		return new FairSplitTree(dataset.data, points);
	}

	private FairSplitTree(double[][] data, int[] P)
	{
		this.P = P;
		int dimensions = data[P[0]].length;
		double[] min = data[P[0]].clone();
		double[] max = data[P[0]].clone();
		for (int p : P)
			for (int d = 0; d < dimensions; d++)
			{
				min[d] = Math.min(min[d], data[p][d]);
				max[d] = Math.max(max[d], data[p][d]);
			}

		center = new double[dimensions];
		double diagonal = 0;
		int longest = 0;
		for (int d = 0; d < dimensions; d++)
		{
			center[d] = (min[d] + max[d]) / 2;
			diagonal += (max[d] - min[d]) * (max[d] - min[d]);
			// The test is strictly greater, so the first of several equally long sides wins.
			if (max[d] - min[d] > max[longest] - min[longest])
				longest = d;
		}
		// Half the box diagonal, so the sphere holds the whole box.
		radius = Math.sqrt(diagonal) / 2;

		if (P.length == 1)
			return;

		int[] sorted = new int[P.length];
		int low = 0, high = P.length;
		// Points below the centre fill the array from the front and the rest from the back, which
		// reverses the order of the upper half.
		for (int p : P)
			if (data[p][longest] < center[longest])
				sorted[low++] = p;
			else
				sorted[--high] = p;
		// Equal points, or a side too short to halve in floating point, are split by count.
		if (low == 0 || low == P.length)
			low = P.length / 2;

		// For two or more points both halves are non-empty, so the recursion always ends at single
		// points. Five equal points split 2 and 3.
		left = new FairSplitTree(data, Arrays.copyOfRange(sorted, 0, low));
		right = new FairSplitTree(data, Arrays.copyOfRange(sorted, low, P.length));
	}

	public int[] retrieve()
	{
		return P;
	}

	public int getCount()
	{
		return P.length;
	}

	/**
	 * The point of a one-point node.
	 */
	public int getP()
	{
		// On a larger node this is just its first point.
		return P[0];
	}

	double diameter()
	{
		return 2 * radius;
	}

	/**
	 * The gap between the bounding spheres of the two nodes, 0 where they meet.
	 */
	public static double circleDistance(FairSplitTree T1, FairSplitTree T2)
	{
		// Centres 10 apart with radii 3 and 2 give 5; overlapping spheres give 0.
		return Math.max(0, EUCLIDEAN.computeDistance(T1.center, T2.center) - T1.radius - T2.radius);
	}

	/**
	 * The gap between the point and the bounding sphere of the node, 0 inside it.
	 */
	public static double circleDistance(double[] point, FairSplitTree T)
	{
		return Math.max(0, EUCLIDEAN.computeDistance(point, T.center) - T.radius);
	}

	/**
	 * The point halfway between the centres of the two nodes.
	 */
	public static float[] midPoint(FairSplitTree T1, FairSplitTree T2)
	{
		float[] midPoint = new float[T1.center.length];
		for (int d = 0; d < midPoint.length; d++)
			midPoint[d] = (float) ((T1.center[d] + T2.center[d]) / 2);
		return midPoint;
	}
}
