/*
 * Stand-in for the platform's StringParameter: a quoted string.
 */
package com.alvitra.slex.lang.parameter;

import com.alvitra.slex.lang.DSLTokens;

public class StringParameter extends Parameter
{
    public StringParameter(String label)
    {
        super(label);
    }

    @Override
    protected boolean accepts(DSLTokens.Token token)
    {
        return token.quoted();
    }
}
