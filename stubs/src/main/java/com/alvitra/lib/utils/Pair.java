/*
 * Stand-in for the platform's Pair: two values held together.
 */
package com.alvitra.lib.utils;

public class Pair<A, B>
{
    public final A first;
    public final B second;

    public Pair(A first, B second)
    {
        this.first = first;
        this.second = second;
    }
}
