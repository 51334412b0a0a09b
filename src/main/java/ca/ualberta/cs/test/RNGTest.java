/*
 * Times the construction of two relative neighborhood graphs over one dataset and reports their
 * edge and pair counts. Parameters and the dataset are loaded into Runner's static environment,
 * and minPoints is fixed at 16, then capped at the dataset size. Core distances computed with
 * coreK are stored and timed. The environment's mutual reachability measure is set to
 * MutualReachabilityDistance before the first graph is built, and to MutualReachabilityLevelPrime
 * before RelativeNeighborhoodGraphPrime is built. Each construction is timed around its
 * constructor.
 */
package ca.ualberta.cs.test;

import ca.ualberta.cs.SHM.HMatrix.HMatrix;
import ca.ualberta.cs.hdbscanstar.CoreDistances;
import ca.ualberta.cs.hdbscanstar.Runner;
import ca.ualberta.cs.hdbscanstar.mutualreachability.MutualReachabilityDistance;
import ca.ualberta.cs.hdbscanstar.mutualreachability.MutualReachabilityLevelPrime;
import ca.ualberta.cs.rng.RelativeNeighborhoodGraph;
import ca.ualberta.cs.rng.RelativeNeighborhoodGraphPrime;
import ca.ualberta.cs.util.Dataset;

import java.io.IOException;

public class RNGTest {
	public static void main(String[] args){
		
		HMatrix hMatrix = new HMatrix();
		// Initialize environment
		Runner.environment = new Runner.Environment();
		// Create parameters object to hold the parameter values for this execution of
		// the program which can be followed for operations through this program execution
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
		
		Runner.parameters.minPoints = 16;
		
		System.out.println("DIMENSIONS: " + Runner.environment.dimensions);
		
		// With minPoints fixed at 16, the cap matters only for small inputs, so a 10-point dataset
		// runs with minPoints 10.
		if(Runner.parameters.minPoints > Runner.environment.dataset.length())
			Runner.parameters.minPoints = Runner.environment.dataset.length();
		
		/******************* HEADERS *********************/
		
		System.out.print(Runner.parameters.inputFile + " " + Runner.parameters.minPoints);
		
		/********* Calculate core distances **********/
		long startcore = System.currentTimeMillis();
		
		Runner.environment.coreDistances = CoreDistances.calculateCoreDistances(
				Runner.environment.dataset, Runner.parameters.coreK, Runner.parameters.distanceFunction);
		
		// The core distance time is appended to the header line after the input file and
		// minPoints, and the newline that follows ends that line.
		System.out.print(" " + (System.currentTimeMillis() - startcore));
		
		System.out.println();
		
		/************* RUN **************/
		
		/************** STAR **************/
		
		Runner.environment.mutualReachability = new MutualReachabilityDistance();
		
		// Only the constructor call lies between the two clock readings, so the reported time
		// covers just that call.
		long start = System.currentTimeMillis();
		RelativeNeighborhoodGraph RNG_wspd = new RelativeNeighborhoodGraph(Runner.parameters.distanceFunction, 
				Runner.parameters.minPoints, Runner.parameters.RNGQuick, Runner.parameters.RNGNaive, 
				Runner.parameters.RNGIncremental, Runner.parameters.index);
		long timeRNGwspd = System.currentTimeMillis() - start;
		
		System.out.println();
		System.out.println("-------- STAR --------");
		
		System.out.println("[WSPD] Number of edges: " + RNG_wspd.numOfEdges + "    -    Time: " + timeRNGwspd);
		System.out.println("Number of Pairs: " + RelativeNeighborhoodGraph.numOfPairs);
		// numOfPairs is static and is zeroed once it has been reported, so a later construction
		// that updates the same field starts its count from zero.
		RelativeNeighborhoodGraph.numOfPairs = 0;
		
		/************* PRIME **************/
		
		Runner.environment.mutualReachability = new MutualReachabilityLevelPrime();
		
		System.out.println();
		System.out.println("-------- PRIME --------");
		
		start = System.currentTimeMillis();
		RelativeNeighborhoodGraphPrime RNG_prime_wspd = new RelativeNeighborhoodGraphPrime(Runner.parameters.distanceFunction, 
				Runner.parameters.minPoints, Runner.parameters.RNGQuick, Runner.parameters.RNGNaive, 
				Runner.parameters.RNGIncremental, Runner.parameters.index);
		long timeRNGPrimeWspd = System.currentTimeMillis() - start;
		
		System.out.println("[WSPD] Number of edges: " + RNG_prime_wspd.numOfEdges + "    -    Time: " + timeRNGPrimeWspd);
		System.out.println();
		// time and numOfPairs are static fields read through RelativeNeighborhoodGraphPrime and
		// printed after its construction. Neither one is reset here.
		System.out.println("Time: " + RelativeNeighborhoodGraphPrime.time);
		System.out.println("Number of Pairs: " + RelativeNeighborhoodGraphPrime.numOfPairs);
	}
	
}
