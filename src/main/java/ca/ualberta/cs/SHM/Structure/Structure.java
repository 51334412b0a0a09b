/*
 * Groups one hierarchy's MST, label matrix and cluster tree. Lombok's @Setter generates a public
 * setter for each field, and those setters are how the three are filled.
 */
package ca.ualberta.cs.SHM.Structure;

import ca.ualberta.cs.SHM.HMatrix.HMatrix;
import ca.ualberta.cs.hdbscanstar.Cluster;
import ca.ualberta.cs.hdbscanstar.UndirectedGraph;
import lombok.Setter;

import java.util.ArrayList;

/**
 * One hierarchy together: its MST, its matrix of labels and its cluster tree.
 */
@Setter
public class Structure {
    private UndirectedGraph MST;
    private HMatrix matrix;
    private ArrayList<Cluster> HDBSCANStarClusterTree;
}
