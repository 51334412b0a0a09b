/*
 * Collects label rows in the order they are added. setHMatrix fixes the point count and drops
 * every row, so a row's index counts from that call.
 */
package ca.ualberta.cs.SHM.HMatrix;

import java.util.ArrayList;

/**
 * The rows of an HDBSCAN* hierarchy: for each level kept, the label of every point (0 for noise).
 */
public class HMatrix {
    private int numPoints;
    private ArrayList<int[]> rows = new ArrayList<>();

    public void setHMatrix(int numPoints) {
        this.numPoints = numPoints;
        rows = new ArrayList<>();
    }

    public int getNumPoints() {
        return numPoints;
    }

    public void addRow(int[] labels) {
        // Stores a copy, so the caller can go on changing its labels array without altering the
        // row.
        rows.add(labels.clone());
    }

    public int[] getRow(int index) {
        return rows.get(index);
    }
}
