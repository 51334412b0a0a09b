/*
 * Benchmarks exact single nearest neighbour queries on a k-d tree built over a dataset read
 * through the shared Runner configuration. Parameters and the dataset go into Runner's static
 * environment, and an Annoy index is loaded from a file beside the input. Ten million random point
 * indices are then drawn. For each one, the point's vector is fetched from the Annoy index before
 * the k-d tree query runs, and the summed query time is printed at the end.
 */
package ca.ualberta.cs.test;

import ca.ualberta.cs.SHM.HMatrix.HMatrix;
import ca.ualberta.cs.hdbscanstar.Runner;
import ca.ualberta.cs.util.Dataset;
import ca.ualberta.cs.util.KdTree;

import com.spotify.annoy.ANNIndex;
import com.spotify.annoy.IndexType;

import java.io.IOException;
import java.util.Random;

public class AnnoyTest {
	public static void main(String[] args){
		/******* Loading dataset *********/
		HMatrix hMatrix = new HMatrix();
		Runner.environment = new Runner.Environment();
		Runner.parameters = Runner.checkInputParameters(args, hMatrix);
		try {
			Runner.environment.dataset = new Dataset(Runner.parameters.inputFile, Runner.parameters.separator, Runner.parameters.distanceFunction);
		} catch (IOException ioe) {
			System.err.println("Error reading input data set file.");
			System.exit(-1);
		}
		Runner.environment.dimensions = Runner.environment.dataset.dimensions();
		
		// minPoints is pinned to 1 for this run, so the cap below lowers it only when the dataset
		// has no points.
		Runner.parameters.minPoints = 1;
		
		System.out.println("DIMENSIONS: " + Runner.environment.dimensions);
		
		if(Runner.parameters.minPoints > Runner.environment.dataset.length())
			Runner.parameters.minPoints = Runner.environment.dataset.length();
		
		ANNIndex annoy = null;
		
		try{
			// The index path is the input path with ".dat" replaced by ".ann", so points.dat loads
			// points.ann. The distance function's name picks Euclidean or angular indexing.
			if (Runner.parameters.distanceFunction.getName().equals("euclidean"))
				annoy = new ANNIndex(Runner.environment.dimensions, Runner.parameters.inputFile.replace(".dat", ".ann"), IndexType.EUCLIDEAN);
			if (Runner.parameters.distanceFunction.getName().equals("angular"))
				annoy = new ANNIndex(Runner.environment.dimensions, Runner.parameters.inputFile.replace(".dat", ".ann"), IndexType.ANGULAR);
		}catch(IOException e){
			System.err.println("The annoy index couldn't be loaded, please check if the file exists and is not corrupted!");
			e.printStackTrace();
			System.exit(-1);
		}
		
		KdTree kdtree = new KdTree(Runner.environment.dataset.data);
		
		/******************* HEADERS *********************/
		
		System.out.print(Runner.parameters.inputFile + " " + Runner.parameters.minPoints);
		
		System.out.println();
		
		Random random = new Random();
		
		long total = 0;
		
		// Only the k-d tree nearest neighbour search is timed
		for(int i = 0; i < 10000000; i++){
			
			int p = random.nextInt(Runner.environment.dataset.length());
			
			annoy.getItemVector(p);
			
			// Each sample is the difference of two millisecond clock readings taken around one
			// query, and total adds them up over every iteration.
			long start = System.currentTimeMillis();
			kdtree.nearestNeighbourSearch(1, p);
			total += (System.currentTimeMillis()-start);
			
		}
		
		System.out.println("Time: " + total);
		
	}
}
