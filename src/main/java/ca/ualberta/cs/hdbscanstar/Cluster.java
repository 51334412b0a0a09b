/*
 * A cluster records the levels at which it is born and dies in the hierarchy, and builds its
 * stability as points leave. HDBSCANStar creates and updates these clusters, and propagateTree
 * chooses among them.
 */
package ca.ualberta.cs.hdbscanstar;

import java.util.ArrayList;

/**
 * One node of the cluster tree.
 */
public class Cluster {
    final int label;
    final Cluster parent;
    final double birthLevel;
    double deathLevel;
    /** The hierarchy row in which the cluster first appears. */
    final int offset;
    private final int[] objects;
    /** How many of its points the cluster still holds. */
    int numPoints;
    double stability;
    double propagatedStability;
    final ArrayList<Cluster> propagatedDescendants = new ArrayList<>();
    boolean hasChildren;

    Cluster(int label, Cluster parent, double birthLevel, int offset, int[] objects) {
        this.label = label;
        this.parent = parent;
        this.birthLevel = birthLevel;
        this.offset = offset;
        // The array is kept as given, not copied.
        this.objects = objects;
        this.numPoints = objects.length;
        if (parent != null) {
            // A child marks its parent here, which is how propagateTree tells leaves from inner
            // clusters.
            parent.hasChildren = true;
        }
    }

    /**
     * Counts points leaving the cluster at level in its stability; the cluster dies with its last
     * point.
     */
    void detachPoints(int count, double level) {
        numPoints -= count;
        // Each leaving point adds 1/level - 1/birthLevel. Levels only fall as edges go, so the
        // term is never negative. A cluster born at 4 that loses two points at 2 gains 2 * (0.5 -
        // 0.25) = 0.5. A point leaving at level 0 makes the stability infinite.
        stability += count * (1 / level - 1 / birthLevel);
        if (numPoints == 0) {
            deathLevel = level;
        }
    }

    /**
     * The points the cluster holds when it is born.
     */
    public int[] getObjects() {
        return objects;
    }

    public double getStability() {
        return stability;
    }
}
