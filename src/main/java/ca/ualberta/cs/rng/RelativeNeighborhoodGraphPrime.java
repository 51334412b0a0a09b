package ca.ualberta.cs.rng;

import ca.ualberta.cs.distance.DistanceCalculator;
import ca.ualberta.cs.distance.EuclideanDistance;
import ca.ualberta.cs.hdbscanstar.Runner;
import ca.ualberta.cs.util.Dataset;

import com.spotify.annoy.ANNIndex;
import com.spotify.annoy.IndexType;

import it.unimi.dsi.fastutil.BigList;
import it.unimi.dsi.fastutil.ints.Int2DoubleOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntBigArrayBigList;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.longs.Long2DoubleOpenHashMap;

import java.io.IOException;
import java.util.BitSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class RelativeNeighborhoodGraphPrime extends RelativeNeighborhoodGraph
{
	/**
	 * Shared by every instance and never cleared.
	 */
	private static Long2DoubleOpenHashMap maxDifference = new Long2DoubleOpenHashMap();
	public static long time = 0L;

	/**
	 * Static witness list shared by all calls. It must be replaced between pairs (see
	 * neighborStatus).
	 */
	public static IntBigArrayBigList check = new IntBigArrayBigList();
	private double[] coreDistanceLowerBound;
	private ANNIndex annoy;
	

	/**
	 * Greedy build. For each i, m rises from 2, and the search ends at the first edge found. Known
	 * kNN are tried before all points.
	 */
	public RelativeNeighborhoodGraphPrime(Dataset dataset, DistanceCalculator distanceFunction, int k)
	{
		super(distanceFunction, 1, true, false, false, false);

		this.k = k;
		this.quickFilter = true;

		// coreDistances[i][m - 1] is the core distance under MinPts = m
		// on instance i.
		int n = dataset.length();

		double[] coreDistanceLowerBound = new double[k];
		for (int m = 0; m < k; m++)
		{
			coreDistanceLowerBound[m] = Double.MAX_VALUE;
			for (int i = 0; i < n; i++)
				coreDistanceLowerBound[m] = Math.min(coreDistanceLowerBound[m], Runner.environment.coreDistances[i][m]);
		}

		// The naive implementation. Check for RN-relationship for each RNG-pairs.
		// Lots of optimizations can be done here, for example, k-D tree, or LSH.
		for (int i = 0; i < n; i++)
		{
			// Points already connected to i are skipped.
			BitSet connected = new BitSet(n);
			// If there is already a better nearer neighbor, we can skip
			// this pair also.
			BitSet never = new BitSet(n);

			// we prioritize sorted kNNs.
			LinkedList<Integer> candidates = new LinkedList<>();

			for (int neighbor : Runner.environment.kNN[i])
				candidates.add(neighbor);

			// the search for i ends as soon as one edge has been added
			search:
			for (int m = 2; m <= k; m++)
			{
				for (Iterator<Integer> it = candidates.iterator(); it.hasNext();)
				{
					int j = it.next();

					// Self-pairs and pairs marked never are dropped from the candidates for good.
					if (never.get(j) || i == j)
					{
						it.remove();
						continue;
					}

					if (connected.get(j))
						continue;

					int result = neighborStatus(i, j, m);
					if (result == 1) // if j is a RNG neighbor of i
					{
						this.RNG[i].add(j);
						this.RNG[j].add(i);
						numOfEdges += 1;
						connected.set(j);
						it.remove();
						break search;
					}
					else if (result == -1)
					// if there is already a better neighbor of i
					{
						never.set(j);
						it.remove();
					}
				}
				// if we are running out of candidates, we extend the candidate
				// list to all points
				for (int j = 0; j < n; j++)
				{
					if (connected.get(j) || never.get(j) || i == j)
						continue;

					Runner.environment.mutualReachability.value(i, j, m);

					int result = neighborStatus(i, j, m);
					if (result == 1) // if j is a RNG neighbor of i
					{
						this.RNG[i].add(j);
						this.RNG[j].add(i);
						numOfEdges += 1;
						connected.set(j);
						break search;
					}
					else if (result == -1)
					// if there is already a better neighbor of i
						never.set(j);
				}
			}
			
			check=new IntBigArrayBigList();
		}
	}

	public RelativeNeighborhoodGraphPrime(Dataset dataset, double[][] coreDistances, DistanceCalculator distanceFunction, int k)
	{
		this.k = k;
	
		RNG = new IntBigArrayBigList[dataset.length()];
		
		for(int i=0;i<RNG.length;i++)
			RNG[i]=new IntBigArrayBigList();

		this.quickFilter = true;

		// coreDistances[i][m - 1] is the core distance under MinPts = m
		// on instance i.
		int n = dataset.length();
		// Tests all n(n-1)/2 pairs, raising m until the pair is accepted or rejected for good.
		for (int i = 0; i < n; i++)
		{
			for (int j = i + 1; j < n; j++)
			{
				for (int m = 1; m <= k; m++)
				{
					int result = neighborStatus(i, j, m);
					if (result == 1)
					{
						RNG[i].add(j);
						RNG[j].add(i);
						numOfEdges += 1;
						break;
					}
					else
					if(result==-1)
						break;
				}
				
				check=new IntBigArrayBigList();
			}
		}
	}

	public RelativeNeighborhoodGraphPrime(DistanceCalculator distanceFunction, int k, double s, String method,
			boolean smartFilter, boolean naiveFilter, boolean incremental, boolean index)
	{
		this.k = k;

		quickFilter = smartFilter;
		this.naiveFilter = naiveFilter;
		this.index = index;

		numOfPairs = 0;

		RNG = new IntBigArrayBigList[Runner.environment.dataset.length()];

		for(int i=0;i<RNG.length;i++)
			RNG[i]=new IntBigArrayBigList();
		
		coreDistanceLowerBound = new double[k];
		for (int m = 0; m < k; m++)
		{
			coreDistanceLowerBound[m] = Double.MAX_VALUE;
			for (int i=0;i<RNG.length;i++)
				coreDistanceLowerBound[m] = Math.min(coreDistanceLowerBound[m], Runner.environment.coreDistances[i][m]);
		}
		
		try
		{
			// Only "euclidean" and "angular" load an index. For any other name annoy stays null,
			// while the node-pair SBCN calls it.
			if(Runner.parameters.distanceFunction.getName().equals("euclidean"))
				annoy = new ANNIndex(Runner.environment.dimensions, Runner.parameters.inputFile.replace(".dat", ".ann"), IndexType.EUCLIDEAN);
			if(Runner.parameters.distanceFunction.getName().equals("angular"))
				annoy = new ANNIndex(Runner.environment.dimensions, Runner.parameters.inputFile.replace(".dat", ".ann"), IndexType.ANGULAR);
		}
		catch (IOException e)
		{
			System.err.println("The annoy index couldn't be loaded, please check if the file exists and is not corrupted!");
			e.printStackTrace();
			// A missing or unreadable .ann file ends the whole process.
			System.exit(-1);
		}
		
		FairSplitTree T=FairSplitTree.build(Runner.environment.dataset, Runner.environment.coreDistances, this.k, Runner.parameters.distanceFunction);
		
		findWSPD(T, s, method);

		T = null;
	}

	public RelativeNeighborhoodGraphPrime(DistanceCalculator distanceFunction, int k, boolean smartFilter, boolean naiveFilter, boolean incremental, boolean index)
	{
		// Separation s = 1 with method "WS".
		this(distanceFunction, k, 1, "WS", smartFilter, naiveFilter, incremental, index);
	}

	public RelativeNeighborhoodGraphPrime(int k, boolean smartFilter, boolean naiveFilter, boolean incremental, boolean index)
	{
		this(new EuclideanDistance(), k, 1, "WS", smartFilter, naiveFilter, incremental, index);
	}

	public RelativeNeighborhoodGraphPrime()
	{
	}

	/**
	 * Returns 1 when (a,b) is an edge at MinPts = k, 0 when some point blocks it at this k only,
	 * and -1 when trueNegative says the blocker still wins at every larger MinPts, so callers stop
	 * raising m. The parameter k shadows the field this.k.
	 */
	public int neighborStatus(int a, int b, int k)
	{
		// weight of the candidate edge (a,b)
		double w = Runner.environment.mutualReachability.value(a, b, k);
		double mrdac, mrdbc;
		
		// Points left in check blocked an earlier pair or an earlier m, so they are tried before
		// any kNN scan. A stale entry can reject an unrelated pair, which is why callers replace
		// check after each pair.
		for(int p:check)
		{
			mrdac=Runner.environment.mutualReachability.value(a, p, k);
			mrdbc=Runner.environment.mutualReachability.value(b, p, k);
			if(w>Math.max(mrdac,mrdbc))
			{
				if(trueNegative(w,mrdac,mrdbc,p,k))
					return -1;
				else
					return 0;
			}
				
		}
		
		if (quickFilter)
		{
			double cdA = Runner.environment.coreDistances[a][Runner.parameters.coreK-1];
			double cdB = Runner.environment.coreDistances[b][Runner.parameters.coreK - 1];
								
			if (2 * w <= Math.max(cdA, cdB))
			{
				// This is inefficient? But we only want to test whether the
				// shortest mreach(i,j) is the smallest in a special case in
				// which (w_ij <= max(cd_i,cd_j)/2).
				Integer[] kNN;
				if (cdA > cdB)
					kNN = Runner.environment.kNN[a];
				else
					kNN = Runner.environment.kNN[b];

				// Walks the list from its end down to index 1, skipping a and b.
				for (int i = kNN.length-1; i > 0; i--)
				{
					if (kNN[i] == a || kNN[i] == b)
						continue;
					mrdac = Runner.environment.mutualReachability.value(a, kNN[i], k);
					mrdbc = Runner.environment.mutualReachability.value(b, kNN[i], k);
					if (w > Math.max(mrdac, mrdbc))
						if(trueNegative(w,mrdac,mrdbc,kNN[i],k))
							return -1;
						else
						{   
							check.add(kNN[i]);
							return 0;
						}
				}

				return 1;
			}
			else
			{
				Integer[] kNNa = Runner.environment.kNN[a];
				Integer[] kNNb = Runner.environment.kNN[b];

				// kNNb is indexed with kNNa's length, so kNN[b] must have at least as many entries
				// as kNN[a].
				for (int i = kNNa.length-1; i > 0; i--)
				{
					mrdac = Runner.environment.mutualReachability.value(a, kNNa[i], k);
					mrdbc = Runner.environment.mutualReachability.value(b, kNNa[i], k);
					
					if (w > Math.max(mrdac, mrdbc))
						if(trueNegative(w,mrdac,mrdbc,kNNa[i],k))
							return -1;
						else
						{   
							check.add(kNNa[i]);
							return 0;
						}
							
					mrdac = Runner.environment.mutualReachability.value(a, kNNb[i], k);
					mrdbc = Runner.environment.mutualReachability.value(b, kNNb[i], k);
					
					if (w > Math.max(mrdac, mrdbc))
						if(trueNegative(w,mrdac,mrdbc,kNNb[i],k))
							return -1;
						else
						{   
							check.add(kNNb[i]);
							return 0;
						}
				}
			}
		}

		if (naiveFilter
				&& !relativeNeighbors(a, b, k))
			return 0;

		return 1;
	}

	/**
	 * Boolean variant with no trueNegative step. The quick filter reads core distances at this.k,
	 * not at k.
	 */
	protected boolean isNeighbor(int a, int b, int k)
	{
		double w;
		double mrdac, mrdbc;

		for(int p:check)
		{
			w = Runner.environment.mutualReachability.value(a, b, k);
			mrdac = Runner.environment.mutualReachability.value(a, p, k);
			mrdbc = Runner.environment.mutualReachability.value(b, p, k);

			if (w > Math.max(mrdac, mrdbc)) return false;
		}

		if (quickFilter)
		{
			double cdA = Runner.environment.coreDistances[a][this.k - 1];
			double cdB = Runner.environment.coreDistances[b][this.k - 1];
			w = Runner.environment.mutualReachability.value(a, b, k);

			if (2 * w <= Math.max(cdA, cdB))
			{
				Integer[] kNN;

				if (cdA > cdB)
					kNN = Runner.environment.kNN[a];
				else
					kNN = Runner.environment.kNN[b];

				for (int i = 0; i < kNN.length; i++)
				{
					if (kNN[i] == a || kNN[i] == b) continue;

					mrdac = Runner.environment.mutualReachability.value(a, kNN[i], k);
					mrdbc = Runner.environment.mutualReachability.value(b, kNN[i], k);

					if (w > Math.max(mrdac, mrdbc))
					{
						 check.add(kNN[i]);
						return false;
					}
				}

				return true;
			}
			else
			{
				Integer[] kNNa = Runner.environment.kNN[a];
				Integer[] kNNb = Runner.environment.kNN[b];

				for (int i = 1; i < kNNa.length; i++)
				{
					mrdac = Runner.environment.mutualReachability.value(a, kNNa[i], k);
					mrdbc = Runner.environment.mutualReachability.value(b, kNNa[i], k);
					if (w > Math.max(mrdac, mrdbc))
					{
						 check.add(kNNa[i]);
						return false;
					}

					mrdac = Runner.environment.mutualReachability.value(a, kNNb[i], k);
					mrdbc = Runner.environment.mutualReachability.value(b, kNNb[i], k);
					if (w > Math.max(mrdac, mrdbc))
					{
						check.add(kNNb[i]);
						return false;
					}
				}
			}
		}

		if (naiveFilter)
			return relativeNeighbors(a, b, k);

		return true;
	}

	/**
	 * Tests the pair of nodes T1 and T2 against point p using lower bounds on
	 * the mutual reachability distances.
	 * 
	 * @return 1 if no point is known to be closer, 0 if p is closer, -1 if the
	 *         relationship will never be satisfied again
	 */
	protected int relativeNeighborsPair(FairSplitTree T1, FairSplitTree T2, int p, int m)
	{
		// With mutual reachability taken as (distance + cd + cd) / 2, w is a lower bound for the
		// pairs across T1 and T2: the smallest core distance over all points stands in for each of
		// them. For example, circleDistance 4 and a bound of 1 give w = (4 + 2) / 2 = 3. mrdac and
		// mrdbc are upper bounds from p to the members of T1 and T2: their farthest distance
		// (circleDistance plus diameter) and the largest core distance in the node.
		double w = (FairSplitTree.circleDistance(T1, T2) + coreDistanceLowerBound[m-1]*2) / 2;

		double cdT1 = 0, cdT2 = 0;
		for (int a : T1.P)
			cdT1 = Math.max(cdT1, Runner.environment.coreDistances[a][m - 1]);
		for (int b : T2.P)
			cdT2 = Math.max(cdT2, Runner.environment.coreDistances[b][m - 1]);
		double mrdac = (FairSplitTree.circleDistance(Runner.environment.dataset.data[p], T1) + T1.diameter() + cdT1 + Runner.environment.coreDistances[p][m - 1]) / 2;
		double mrdbc = (FairSplitTree.circleDistance(Runner.environment.dataset.data[p], T2) + T2.diameter() + cdT2 + Runner.environment.coreDistances[p][m - 1]) / 2;
		
		if(w>Math.max(mrdac, mrdbc))
			if(trueNegative(w,mrdac,mrdbc,p,m))
				return -1;
			else
				return 0;

		return 1;
	}
	
	private void SBCN(int i, int j)
	{
		for (int m = 1; m <= k; m++)
		{
			int add = neighborStatus(i, j, m);
			if (add == 1)
			{
				RNG[i].add(j);
				RNG[j].add(i);
				numOfEdges += 1;
				break;
			}
			else if(add ==-1)
				break;
		}
		
		check=new IntBigArrayBigList();
	}

	private void SBCN(int p, FairSplitTree T)
	{
	
		double min = Double.MAX_VALUE;
		int neighbor = -1;
		long addedEdges = 0;
		// Starts as the node size and drops by one per -1 result. The loop stops early once the
		// number of added edges equals the number of points still possible.
		long upperBound = T.getCount(); 
		
		for (int m = 1; m <= k; m++)
		{
			min = Double.MAX_VALUE;
			for (int t : T.retrieve())
			{
				double d = Runner.environment.mutualReachability.value(p, t, m);
				
				if (d < min)
				{
					min = d;
					neighbor = t;
				}
			}
			
			// The nearest point is already adjacent, so this m adds nothing.
			if (RNG[p].contains(neighbor)) continue;
			
			int add = neighborStatus(p, neighbor, m);
			if (add == 1)
			{
				RNG[p].add(neighbor);
				RNG[neighbor].add(p);
				numOfEdges += 1;
				addedEdges++;
			}
			else if(add ==-1)
				upperBound--;
			
			if(addedEdges==upperBound)
				break;
		}
		
		check=new IntBigArrayBigList();
	}
	
	
	@Override
	protected void SBCN(FairSplitTree T1, FairSplitTree T2)
	{
		// Single-point nodes fall back to the point-versus-point and point-versus-node searches.
		if (T1.getCount() == 1 && T2.getCount() == 1)
		{
			SBCN(T1.getP(), T2.getP());
			numOfPairs++;
			return;
		}

		if (T1.getCount() == 1 || T2.getCount() == 1)
		{
			if (T1.getCount() == 1)
				SBCN(T1.getP(), T2);
			if (T2.getCount() == 1)
				SBCN(T2.getP(), T1);
			return;
		}
		
		// The point nearest the midpoint of the two nodes is used as the witness p. check is
		// seeded with it so every neighborStatus call below tests it first.
		float[] midpoint = FairSplitTree.midPoint(T1, T2);
		
		List<Integer> p = annoy.getNearest(midpoint, 1);
	
		BigList<Integer> A = new IntBigArrayBigList();
		BigList<Integer> B = new IntBigArrayBigList();
		
		Int2IntOpenHashMap NNA=new Int2IntOpenHashMap();
		Int2DoubleOpenHashMap DNNA=new Int2DoubleOpenHashMap();
		
		Int2IntOpenHashMap NNB=new Int2IntOpenHashMap();
		Int2DoubleOpenHashMap DNNB=new Int2DoubleOpenHashMap();
		
		double deltaA;
		double deltaB;
		
		
		// A always holds the smaller node, and deltaA and deltaB are taken from the node that
		// supplies A and B.
		if (T1.getCount() < T2.getCount())
		{
			for (int a : T1.P)
			{
				A.add(a);
				DNNA.put(a, Double.MAX_VALUE);
			}
			
			for (int b : T2.P)
			{
				B.add(b);
				DNNB.put(b, Double.MAX_VALUE);
			}
			
			deltaA = maxDifference(T1);
			deltaB = maxDifference(T2);
		}
		else
		{
			for (int a : T2.P)
			{
				A.add(a);
				DNNA.put(a, Double.MAX_VALUE);
			}
			for (int b : T1.P)
			{
				B.add(b);
				DNNB.put(b, Double.MAX_VALUE);
			}
			deltaA = maxDifference(T2);
			deltaB = maxDifference(T1);
		}
		
		check = IntBigArrayBigList.of(p.get(0));
		
		for (int m = 1; m <= k; m++)
		{
			long start = System.currentTimeMillis();
			
			int result = relativeNeighborsPair(T1,T2,p.get(0),m);
			
			// -1 means no pair across T1 and T2 can be an edge at this or any larger m. 0 only
			// skips this m.
			if(result == -1)
				return;

			if(result==0)
				continue;
			
			IntOpenHashSet hitB = new IntOpenHashSet();
			
			// Finds each point's nearest point on the other side. Only mutual nearest pairs
			// (NNA[NNB[b]] == b) are passed to neighborStatus.
			for (int a : A)
			{
				for (int b : B)
				{
					double mrdab = Runner.environment.mutualReachability.value(a, b, m);
					
					if (mrdab < DNNA.get(a))
					{
						DNNA.put(a, mrdab);
						NNA.put(a, b);
					}
					
					if (mrdab < DNNB.get(b))
					{
						DNNB.put(b, mrdab);
						NNB.put(b, a);
					}
				}
				
				hitB.add(NNA.get(a));
			}

			for(int b:hitB)
			{
				if(NNA.get(NNB.get(b)) == b)
				{
					int a = NNB.get(b);
					if (RNG[a].contains(b)) continue;
					
					int add = neighborStatus(a, b, m);
					if (add == 1)
					{
						RNG[a].add(b);
						RNG[b].add(a);
						numOfEdges += 1;
					}
					// check goes back to the witness alone, so blockers found for one pair do not
					// carry over to the next.
					check=IntBigArrayBigList.of(p.get(0));
				}
			}
			
			time += System.currentTimeMillis() - start;
			
			// There is no m+1 round after the last m, so pruning is skipped.
			if(m==k) return;
			
			for(Iterator<Integer> iterA = A.iterator();iterA.hasNext();)
			{
				int a = iterA.next();
				int b = NNA.get(a);
				// a is dropped for larger m when it is farther from its nearest point b than
				// deltaA plus b's own nearest distance. Otherwise DNNA is reset to the m+1 value,
				// so the next round only replaces it with a strictly closer point.
				if(Runner.environment.dataset.computeDistance(a,b) > deltaA + Runner.environment.dataset.computeDistance(b,NNB.get(b)))
					iterA.remove();
				else
					DNNA.put(a, Runner.environment.mutualReachability.value(a, b, m+1));
			}
				
			for(Iterator<Integer> iterB = B.iterator();iterB.hasNext();)
			{
				int b = iterB.next();
				int a = NNB.get(b);
				if(Runner.environment.dataset.computeDistance(b,a) > deltaB + Runner.environment.dataset.computeDistance(a,NNA.get(a)))
					iterB.remove();	
				else
					DNNB.put(b, Runner.environment.mutualReachability.value(a, b, m+1));
			}
		}
	}

	/**
	 * delta = (cd_c(m) - cd_c(k)) / 2. A point's core distance does not shrink as MinPts grows, so
	 * delta <= 0 and w must beat each mutual reachability by at least |delta|. For example,
	 * cd_c(m)=1 and cd_c(k)=3 give delta=-1; with mrdac=3.5 and mrdbc=4, w=5.5 passes (5.5 > 4.5
	 * and 5.5 > 5), but w=5 does not.
	 */
	private boolean trueNegative(double w, double mrdac, double mrdbc, int c, int m)
	{
		double delta = (Runner.environment.coreDistances[c][m - 1] - Runner.environment.coreDistances[c][k - 1]) / 2;
		
		if (w > mrdac - delta && w > mrdbc - delta)
			return true;
		else
			return false;
	}

	/**
	 * Add an edge. If the edge (a,b) is already in the graph, no changes are
	 * applied on the graph and return false.
	 * 
	 * @param a
	 * @param b
	 * @return true if the edge is added successfully
	 */
	@Override
	protected boolean addEdge(int a, int b)
	{
		// Only RNG[a] is checked. This relies on every edge being added to both lists.
		if (RNG[a].contains(b))
			return false;

		RNG[a].add(b);
		RNG[b].add(a);
		
		numOfEdges += 1;
		return true;
	}

	/**
	 * The special case here requires 2 * k * w <= max(cdA, cdB), stricter than in neighborStatus
	 * for k > 1.
	 */
	protected boolean quickFilters(int a, int b, int k)
	{
		double cdA = Runner.environment.coreDistances[a][this.k - 1];
		double cdB = Runner.environment.coreDistances[b][this.k - 1];
		double w = Runner.environment.mutualReachability.value(a, b, k);
		double mrdac, mrdbc;

		if (2 * k * w <= Math.max(cdA, cdB))
		{
			Integer[] kNN;

			if (cdA > cdB)
				kNN = Runner.environment.kNN[a];
			else
				kNN = Runner.environment.kNN[b];

			for (int i = 0; i < kNN.length; i++)
			{
				if (kNN[i] == a || kNN[i] == b) continue;
				mrdac = Runner.environment.mutualReachability.value(a, kNN[i], k);
				mrdbc = Runner.environment.mutualReachability.value(b, kNN[i], k);
				if (w > Math.max(mrdac, mrdbc)) return false;
			}
		}
		else
		{
			Integer[] kNNa = Runner.environment.kNN[a];
			Integer[] kNNb = Runner.environment.kNN[b];

			for (int i = 1; i < kNNa.length; i++)
			{
				mrdac = Runner.environment.mutualReachability.value(a, kNNa[i], k);
				mrdbc = Runner.environment.mutualReachability.value(b, kNNa[i], k);
				if (w > Math.max(mrdac, mrdbc)) return false;

				mrdac = Runner.environment.mutualReachability.value(a, kNNb[i], k);
				mrdbc = Runner.environment.mutualReachability.value(b, kNNb[i], k);
				if (w > Math.max(mrdac, mrdbc)) return false;
			}
		}

		return true;
	}
	
	/**
	 * The result is cached in a static map keyed only by T.id, so it persists across instances and
	 * all trees.
	 */
	protected double maxDifference(FairSplitTree T)
	{
		// For a node T, delta_A is defined as
		// max{|cd_m(x)- cd_m(y)| | x,y\in T, 1 <= m <= k }
		if (maxDifference.containsKey(T.id))
			return maxDifference.get(T.id);
		
		double maxDifference = 0;
		for (int m = 1; m <= k; m++)
		{
			double minCD = Double.MAX_VALUE;
			double maxCD = Double.MIN_VALUE;
			
			for (int point : T.retrieve())
			{
				minCD = Math.min(minCD, Runner.environment.coreDistances[point][m - 1]);
				maxCD = Math.max(maxCD, Runner.environment.coreDistances[point][m - 1]);
			}
			
			maxDifference = Math.max(maxDifference, maxCD - minCD);
		}
		RelativeNeighborhoodGraphPrime.maxDifference.put(T.id, maxDifference);
		
		return maxDifference;
	}
}
