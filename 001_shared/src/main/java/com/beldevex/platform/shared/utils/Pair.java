/*
 * Holds two values of any types, set once at construction; nulls are accepted, and toString shows
 * them as (first, second).
 */
package com.beldevex.platform.shared.utils;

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
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
