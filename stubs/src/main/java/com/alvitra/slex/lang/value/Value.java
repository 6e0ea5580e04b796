/*
 * Part of the stand-in DSL engine: the value a statement gave a parameter, as its text. An absent
 * parameter has a value whose text is null, so getValue() answers null and getValue(default)
 * the default.
 */
package com.alvitra.slex.lang.value;

public class Value
{
    protected final String text;

    public Value(String text)
    {
        this.text = text;
    }

    public boolean isPresent()
    {
        return text != null;
    }

    public String getValue()
    {
        return text;
    }

    public String getValue(String defaultValue)
    {
        return text != null ? text : defaultValue;
    }

    public int getValue(int defaultValue)
    {
        return text != null ? Integer.parseInt(text) : defaultValue;
    }
}
