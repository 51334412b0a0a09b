/*
 * Reads a delimited text file of numbers into one double row per non-blank line and measures
 * distances between rows with the given DistanceCalculator.
 */
package ca.ualberta.cs.util;

import ca.ualberta.cs.distance.DistanceCalculator;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The points of a data file, one per line, their attributes split by the separator.
 */
public class Dataset {
    public double[][] data;
    private final DistanceCalculator distanceFunction;

    public Dataset(String file, String separator, DistanceCalculator distanceFunction) throws IOException {
        this.distanceFunction = distanceFunction;
        ArrayList<double[]> rows = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isBlank()) {
                    continue;
                }
                // String.split takes the separator as a regular expression and drops trailing
                // empty fields, so rows can differ in length.
                String[] values = line.split(separator);
                double[] row = new double[values.length];
                for (int i = 0; i < values.length; i++) {
                    // A field that is not a number throws NumberFormatException and stops the
                    // load.
                    row[i] = Double.parseDouble(values[i].trim());
                }
                rows.add(row);
            }
        }
        data = rows.toArray(new double[0][]);
    }

    public int length() {
        return data.length;
    }

    public int dimensions() {
        // Only the first row is measured; an empty file gives 0.
        return data.length == 0 ? 0 : data[0].length;
    }

    public double computeDistance(int i, int j) {
        return distanceFunction.computeDistance(data[i], data[j]);
    }
}
