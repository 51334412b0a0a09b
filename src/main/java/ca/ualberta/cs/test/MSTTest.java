/*
 * Builds a minimum spanning tree two ways and compares the results edge by edge. After the dataset
 * is loaded through Runner's shared environment, core distances computed with coreK are stored.
 * One tree comes from HDBSCANStar.constructMST with a Euclidean distance, and the other from
 * Prim.constructMST over a RelativeNeighborhoodGraphPrime. Both edge lists are sorted by weight so
 * that equal positions can be compared, and then per-vertex edge counts and total weights are
 * printed.
 */
package ca.ualberta.cs.test;

import ca.ualberta.cs.SHM.HMatrix.HMatrix;
import ca.ualberta.cs.distance.EuclideanDistance;
import ca.ualberta.cs.hdbscanstar.CoreDistances;
import ca.ualberta.cs.hdbscanstar.HDBSCANStar;
import ca.ualberta.cs.hdbscanstar.Runner;
import ca.ualberta.cs.hdbscanstar.UndirectedGraph;
import ca.ualberta.cs.rng.RelativeNeighborhoodGraph;
import ca.ualberta.cs.rng.RelativeNeighborhoodGraphPrime;
import ca.ualberta.cs.util.Dataset;
import ca.ualberta.cs.util.Prim;

import java.io.IOException;

public class MSTTest {
	public static void main(String[] args){
		/******* Loading dataset *********/
		HMatrix hMatrix = new HMatrix();
		Runner.environment = new Runner.Environment();
		Runner.parameters = Runner.checkInputParameters(args, hMatrix);
		
		// Read in data set
		try {
			Runner.environment.dataset = new Dataset(Runner.parameters.inputFile, Runner.parameters.separator, Runner.parameters.distanceFunction);
		} catch (IOException ioe) {
			System.err.println("Error reading input data set file.");
			System.exit(-1);
		}
		Runner.environment.dimensions = Runner.environment.dataset.dimensions();
		
		if(Runner.parameters.minPoints > Runner.environment.dataset.length())
			Runner.parameters.minPoints = Runner.environment.dataset.length();
		
		// The relative neighborhood graph below is built with minPoints set to 10.
		Runner.parameters.minPoints = 10;
		
		Runner.environment.coreDistances = CoreDistances.calculateCoreDistances(
				Runner.environment.dataset, Runner.parameters.coreK, Runner.parameters.distanceFunction);
		
		RelativeNeighborhoodGraph RNG_new = new RelativeNeighborhoodGraphPrime(Runner.parameters.distanceFunction, 
				Runner.parameters.minPoints, Runner.parameters.RNGQuick, Runner.parameters.RNGNaive, Runner.parameters.RNGIncremental, 
				Runner.parameters.index);

		// The same k goes to both constructions, so the two trees are built from the same setting.
		int k = 7;
		
		UndirectedGraph mst_ori = HDBSCANStar.constructMST(Runner.environment.dataset, Runner.environment.coreDistances,
				k, true, new EuclideanDistance());
		
		// Sorting both trees by weight makes index i refer to the i-th lightest edge in each.
		// Where weights tie, the endpoints printed at one index may differ while the weights still
		// match.
		mst_ori.quicksortByEdgeWeight();
		
		UndirectedGraph mst_new = Prim.constructMST(Runner.environment.dataset, Runner.environment.coreDistances,
				k, true, RNG_new);
		
		mst_new.quicksortByEdgeWeight();
		
		double sum_ori = 0;
		double sum_new = 0;
		
		for(int i = 0; i < mst_ori.getNumEdges(); i++){
			
			System.out.println("ORI: (" + mst_ori.getFirstVertexAtIndex(i) + ", " + mst_ori.getSecondVertexAtIndex(i) + ") - " + mst_ori.getEdgeWeightAtIndex(i));
			System.out.println("NEW: (" + mst_new.getFirstVertexAtIndex(i) + ", " + mst_new.getSecondVertexAtIndex(i) + ") - " + mst_new.getEdgeWeightAtIndex(i));
			System.out.println(mst_ori.getEdgeWeightAtIndex(i) == mst_new.getEdgeWeightAtIndex(i));
			System.out.println();
			
			sum_ori += mst_ori.getEdgeWeightAtIndex(i);
			sum_new += mst_new.getEdgeWeightAtIndex(i);
			
		}
		
		// Edge counts are compared per vertex. A mismatch prints WRONG, but the loop carries on
		// over the remaining vertices.
		for(int i = 0; i < mst_ori.getNumVertices(); i++){
			System.out.println("Vertices for point " + i + ": ");
			System.out.println("ORI: " + mst_ori.getEdgeListForVertex(i));
			System.out.println("RNG: " + mst_new.getEdgeListForVertex(i));
			if(mst_ori.getEdgeListForVertex(i).size() != mst_new.getEdgeListForVertex(i).size())
				System.out.println("WRONG");
		}
		
		// The summed weights are printed so the totals can be compared even where edges of equal
		// weight were paired differently.
		System.out.println("SUM ORI: " + sum_ori);
		System.out.println("SUM NEW: " + sum_new);
	}
}
