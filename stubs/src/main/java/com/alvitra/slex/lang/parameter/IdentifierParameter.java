/*
 * Stand-in for the platform's IdentifierParameter: a bare word or a quoted name.
 */
package com.alvitra.slex.lang.parameter;

import com.alvitra.slex.lang.DSLTokens;

public class IdentifierParameter extends Parameter
{
    public IdentifierParameter(String label)
    {
        super(label);
    }

    @Override
    protected boolean accepts(DSLTokens.Token token)
    {
        return token.quoted() || token.isWord();
    }
}
