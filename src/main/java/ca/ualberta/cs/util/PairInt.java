/*
 * Holds two ints as a hash key. Order matters: (3, 4) hashes to 97 and (4, 3) to 127, and the two
 * are not equal.
 */
package ca.ualberta.cs.util;

/**
 * Two ints, equal to another pair when both are.
 */
public class PairInt {
    public int a;
    public int b;

    public PairInt(int a, int b) {
        this.a = a;
        this.b = b;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PairInt && ((PairInt) other).a == a && ((PairInt) other).b == b;
    }

    @Override
    public int hashCode() {
        return 31 * a + b;
    }
}
