/*
 * Holds the output folder name and writes an MST as comma-separated text.
 */
package ca.ualberta.cs.experiments;

import ca.ualberta.cs.hdbscanstar.UndirectedGraph;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

public class Experiments {
    /**
     * The folder, relative to where the program runs, that the output files are written to.
     */
    public static String outputDir = "output";

    /**
     * Writes one line per edge: its two vertices and its weight.
     */
    public static void writeMST(UndirectedGraph mst, String file) throws IOException {
        // FileWriter replaces any existing file, and the try block closes it even when a write
        // fails. Edges are written in index order, with a self-loop written as v,v,weight.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
            for (int i = 0; i < mst.getNumEdges(); i++) {
                writer.write(mst.getFirstVertexAtIndex(i) + "," + mst.getSecondVertexAtIndex(i) + ","
                        + mst.getEdgeWeightAtIndex(i) + "\n");
            }
        }
    }
}
