/*
 * Stand-in for the platform's CompoundModifier: parts that go together, led by the first.
 */
package com.alvitra.slex.lang.modifier;

public class CompoundModifier extends Modifier
{
    public CompoundModifier(String label)
    {
        super(label, false);
    }
}
