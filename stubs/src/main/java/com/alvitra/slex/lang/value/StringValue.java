/*
 * Stand-in for the platform's StringValue: the value of a string, path or identifier parameter.
 */
package com.alvitra.slex.lang.value;

public class StringValue extends Value
{
    public StringValue(String text)
    {
        super(text);
    }
}
