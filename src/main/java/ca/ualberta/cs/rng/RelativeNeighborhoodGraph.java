/*
 * Builds the graph's adjacency lists by splitting a fair split tree into well-separated node pairs
 * and joining, across each pair, only points that are each other's nearest under
 * Runner.environment.mutualReachability at k. findWSPD walks every inner node and hands its two
 * children to findPairs. findPairs splits the node with the larger diameter until a pair is
 * separated, then passes it to SBCN. SBCN picks the mutual nearest pairs, drops any that a witness
 * blocks, and stores the rest through addEdge. The constructor reads dataset, coreDistances, kNN
 * and mutualReachability from Runner.environment, so these must be set before it runs.
 */
package ca.ualberta.cs.rng;

import ca.ualberta.cs.distance.DistanceCalculator;
import ca.ualberta.cs.hdbscanstar.Runner;

import it.unimi.dsi.fastutil.ints.IntBigArrayBigList;

import java.util.Arrays;

/**
 * The relative neighbourhood graph of Runner.environment's points under
 * Runner.environment.mutualReachability at k, built over the well-separated pairs of a fair split
 * tree: across each pair only mutual nearest pairs can be edges.
 */
public class RelativeNeighborhoodGraph
{
	/**
	 * Static, so it counts pairs over every graph built in the JVM; nothing here resets it.
	 */
	public static long numOfPairs = 0;
	public long numOfEdges = 0;

	/**
	 * The neighbours of each point.
	 */
	public IntBigArrayBigList[] RNG;
	protected int k;
	protected boolean quickFilter;
	protected boolean naiveFilter;
	protected boolean index;

	public RelativeNeighborhoodGraph()
	{
	}

	public RelativeNeighborhoodGraph(DistanceCalculator distanceFunction, int k, boolean quickFilter, boolean naiveFilter,
			boolean incremental, boolean index)
	{
		this.k = k;
		this.quickFilter = quickFilter;
		this.naiveFilter = naiveFilter;
		this.index = index;

		// One list per point, indexed by the dataset row, so point ids double as array indices
		// everywhere below.
		RNG = new IntBigArrayBigList[Runner.environment.dataset.length()];
		for (int i = 0; i < RNG.length; i++)
			RNG[i] = new IntBigArrayBigList();

		// A separation of 1 accepts a pair once the gap between the two nodes is at least their
		// larger diameter.
		findWSPD(FairSplitTree.build(Runner.environment.dataset, Runner.environment.coreDistances, k, distanceFunction), 1, "WS");
	}

	/**
	 * Calls SBCN once for each pair of the well-separated pair decomposition of T with separation
	 * s ("WS" is the only method).
	 */
	protected void findWSPD(FairSplitTree T, double s, String method)
	{
		// A one-point node has no pair inside it; every larger node is read as having both
		// children.
		if (T.getCount() == 1)
			return;

		// Pairs across the two children come first, then the recursion finds the pairs inside each
		// child.
		findPairs(T.left, T.right, s);
		findWSPD(T.left, s, method);
		findWSPD(T.right, s, method);
	}

	/**
	 * T1 and T2 are well separated when the gap between them is at least s times the larger
	 * diameter; else the larger node is split.
	 */
	private void findPairs(FairSplitTree T1, FairSplitTree T2, double s)
	{
		// When the test fails, the node with the larger diameter is split, and on equal diameters
		// T1 is split.
		if (FairSplitTree.circleDistance(T1, T2) >= s * Math.max(T1.diameter(), T2.diameter()))
			SBCN(T1, T2);
		else if (T1.diameter() >= T2.diameter())
		{
			findPairs(T1.left, T2, s);
			findPairs(T1.right, T2, s);
		}
		else
		{
			findPairs(T1, T2.left, s);
			findPairs(T1, T2.right, s);
		}
	}

	/**
	 * Adds the mutual nearest pairs across T1 and T2 at k that no point c blocks:
	 * value(a, b, k) > max(value(a, c, k), value(b, c, k)).
	 */
	protected void SBCN(FairSplitTree T1, FairSplitTree T2)
	{
		numOfPairs++;

		int[] nearestOfA = new int[T1.getCount()];
		double[] distanceOfA = new double[T1.getCount()];
		int[] nearestOfB = new int[T2.getCount()];
		double[] distanceOfB = new double[T2.getCount()];
		// Starting at MAX_VALUE lets the first finite value win, and the strict less-than keeps
		// the earliest index on ties.
		Arrays.fill(distanceOfA, Double.MAX_VALUE);
		Arrays.fill(distanceOfB, Double.MAX_VALUE);

		for (int i = 0; i < T1.getCount(); i++)
			for (int j = 0; j < T2.getCount(); j++)
			{
				double w = Runner.environment.mutualReachability.value(T1.P[i], T2.P[j], k);
				if (w < distanceOfA[i])
				{
					distanceOfA[i] = w;
					nearestOfA[i] = j;
				}
				if (w < distanceOfB[j])
				{
					distanceOfB[j] = w;
					nearestOfB[j] = i;
				}
			}

		for (int i = 0; i < T1.getCount(); i++)
		{
			// Mutual test: A's i keeps its pair only if its nearest j also has i as its nearest.
			// If A0's nearest is B2 but B2's nearest is A1, A0 is skipped.
			if (nearestOfB[nearestOfA[i]] != i)
				continue;

			int a = T1.P[i];
			int b = T2.P[nearestOfA[i]];
			// quickFilter only tries the k nearest neighbours of each end as witnesses, so it
			// costs O(k) per pair instead of O(n).
			if (quickFilter && (blocked(a, b, Runner.environment.kNN[a]) || blocked(a, b, Runner.environment.kNN[b])))
				continue;
			// naiveFilter tries every point as a witness, an O(n) scan for each candidate edge.
			if (naiveFilter && !relativeNeighbors(a, b, k))
				continue;

			addEdge(a, b);
		}
	}

	private boolean blocked(int a, int b, Integer[] candidates)
	{
		for (int c : candidates)
			if (c != a && c != b && blocks(a, b, c, k))
				return true;
		return false;
	}

	static boolean blocks(int a, int b, int c, int k)
	{
		// Strict greater-than: for ab = 3, ac = 2 and bc = 3, the max is 3 and 3 > 3 is false, so
		// a tie does not block.
		return Runner.environment.mutualReachability.value(a, b, k) > Math.max(
				Runner.environment.mutualReachability.value(a, c, k), Runner.environment.mutualReachability.value(b, c, k));
	}

	/**
	 * True when no point blocks the edge (a, b) at k.
	 */
	protected boolean relativeNeighbors(int a, int b, int k)
	{
		for (int c = 0; c < RNG.length; c++)
			if (c != a && c != b && blocks(a, b, c, k))
				return false;
		return true;
	}

	/**
	 * Adds the edge (a, b) unless it is there already.
	 * 
	 * @return true if the edge was added
	 */
	protected boolean addEdge(int a, int b)
	{
		// Both directions are always added together, so checking RNG[a] alone finds a repeat. The
		// contains call is a linear scan of a's list.
		if (RNG[a].contains(b))
			return false;

		RNG[a].add(b);
		RNG[b].add(a);
		numOfEdges += 1;
		return true;
	}
}
