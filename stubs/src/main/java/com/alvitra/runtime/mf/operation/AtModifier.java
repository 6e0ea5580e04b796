/*
 * Stand-in for the platform's AtModifier: the word AT, or '@'.
 */
package com.alvitra.runtime.mf.operation;

import com.alvitra.slex.lang.modifier.ChoiceModifier;

public class AtModifier extends ChoiceModifier
{
    public AtModifier()
    {
        this("AtModifier");
    }

    public AtModifier(String name)
    {
        super(name);
        addPossibleValue("AT", "AT" + name);
        addPossibleValue("@", "@" + name);
    }
}
