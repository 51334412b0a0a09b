/*
 * Checks that two overloads of MutualReachabilityDistance.value, one called as (i, j, k) and one
 * as (i, j, k, k), give identical results. The dataset is loaded through Runner's shared
 * environment and minPoints is capped at the number of points. Core distances for that minPoints
 * are then stored in the environment, and every ordered pair of points is compared for each k.
 */
package ca.ualberta.cs.test;

import ca.ualberta.cs.SHM.HMatrix.HMatrix;
import ca.ualberta.cs.hdbscanstar.CoreDistances;
import ca.ualberta.cs.hdbscanstar.Runner;
import ca.ualberta.cs.hdbscanstar.mutualreachability.MutualReachability;
import ca.ualberta.cs.hdbscanstar.mutualreachability.MutualReachabilityDistance;
import ca.ualberta.cs.util.Dataset;

import java.io.IOException;
import java.text.DecimalFormat;

public class MRDTest {
	public static void main(String args[]){
		
		HMatrix hMatrix = new HMatrix();
		Runner.environment = new Runner.Environment();
		Runner.parameters = Runner.checkInputParameters(args, hMatrix);
		
		/******* Loading dataset *********/
		
		// Read in data set
		try {
			Runner.environment.dataset = new Dataset(Runner.parameters.inputFile, Runner.parameters.separator, Runner.parameters.distanceFunction);
		} catch (IOException ioe) {
			System.err.println("Error reading input data set file.");
			System.exit(-1);
		}
		Runner.environment.dimensions = Runner.environment.dataset.dimensions();
		
		// The cap keeps minPoints within the dataset size, so minPoints 20 on 12 points becomes
		// 12.
		if(Runner.parameters.minPoints > Runner.environment.dataset.length())
			Runner.parameters.minPoints = Runner.environment.dataset.length();
		
		/********* Calculate core distances **********/
		
		Runner.environment.coreDistances = CoreDistances.calculateCoreDistances(
				Runner.environment.dataset, Runner.parameters.minPoints, Runner.parameters.distanceFunction);
		
		DecimalFormat df = new DecimalFormat("#,###,##0.00");
		
		MutualReachability star = new MutualReachabilityDistance();
		
		// Both forms of the mutual reachability value must agree for every pair and k
		for(int i = 0; i < Runner.environment.dataset.length(); i++)
			for(int j = 0; j < Runner.environment.dataset.length(); j++)
				for(int k = 1; k < Runner.parameters.minPoints; k++){
					// The loops run n·n·(minPoints−1) comparisons, including i equal to j. With
					// 100 points and minPoints 4 that is 30,000 printed lines, and there are none
					// when minPoints is 1 or less.
					double v1 = star.value(i,j,k);
					double v2 = star.value(i,j,k, k);
					System.out.println(v1 + " " + v2);
					// Values are compared with exact floating-point equality. The first mismatch
					// prints that pair's plain distance and stops the program with status -1.
					if(v1!=v2){System.out.println("WRONG");
					System.out.println("Euclidean Distance: " + Runner.environment.dataset.computeDistance(i, j));
						System.exit(-1);}
				}
		
	}
}
