/*
 * Stand-in for the platform's EnumParameter: the name of one constant of an enum, in any case.
 */
package com.alvitra.slex.lang.parameter;

import com.alvitra.slex.lang.DSLTokens;

import java.util.Arrays;

public class EnumParameter extends Parameter
{
    private final Class<? extends Enum<?>> enumClass;

    public EnumParameter(String label, Class<? extends Enum<?>> enumClass)
    {
        super(label);
        this.enumClass = enumClass;
    }

    @Override
    protected boolean accepts(DSLTokens.Token token)
    {
        return token.isWord() && Arrays.stream(enumClass.getEnumConstants()).anyMatch(c -> token.is(c.name()));
    }
}
