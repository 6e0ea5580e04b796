/*
 * Stand-in for the platform's BooleanParameter: true or false.
 */
package com.alvitra.slex.lang.parameter;

import com.alvitra.slex.lang.DSLTokens;

public class BooleanParameter extends Parameter
{
    public BooleanParameter(String label)
    {
        super(label);
    }

    @Override
    protected boolean accepts(DSLTokens.Token token)
    {
        return token.is("true") || token.is("false");
    }
}
