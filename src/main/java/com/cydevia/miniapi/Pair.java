/*
 * Two values kept together; Maps.of takes the first as a key and the second as its value.
 */
package com.cydevia.miniapi;

public final class Pair<A, B> {
    public final A first;
    public final B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }
}
