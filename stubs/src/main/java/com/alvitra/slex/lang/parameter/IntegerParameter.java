/*
 * Stand-in for the platform's IntegerParameter: digits with an optional '-'.
 */
package com.alvitra.slex.lang.parameter;

import com.alvitra.slex.lang.DSLTokens;
import com.alvitra.slex.lang.value.IntegerValue;
import com.alvitra.slex.lang.value.Value;

public class IntegerParameter extends Parameter
{
    public IntegerParameter(String label)
    {
        super(label);
    }

    @Override
    protected boolean accepts(DSLTokens.Token token)
    {
        return token.isWord() && token.text().matches("-?\\d{1,9}");
    }

    @Override
    public Value createValue(String text)
    {
        return new IntegerValue(text);
    }
}
