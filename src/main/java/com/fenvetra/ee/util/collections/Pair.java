/*
 * An immutable holder of two values with value equality: equals compares both parts with
 * Objects.deepEquals, and hashCode combines them with Arrays.hashCode.
 */
package com.fenvetra.ee.util.collections;

/** Two values kept together. */
public class Pair<A, B> {

    private final A first;
    private final B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof also accepts subclasses, and a null argument gives false.
        if (!(o instanceof Pair)) {
            return false;
        }
        Pair<?, ?> p = (Pair<?, ?>) o;
        return CollectionEquality.areEqual(first, p.first) && CollectionEquality.areEqual(second, p.second);
    }

    @Override
    public int hashCode() {
        // Equal to Arrays.hashCode(new Object[]{first, second}), that is 31 * (31 + h(first)) +
        // h(second).
        return HashCodeUtil.hash(first, second);
    }

    @Override
    public String toString() {
        // Null parts print as null, for example (a, null).
        return "(" + first + ", " + second + ")";
    }
}
