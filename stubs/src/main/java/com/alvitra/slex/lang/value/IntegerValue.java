/*
 * Stand-in for the platform's IntegerValue: the value of an integer parameter.
 */
package com.alvitra.slex.lang.value;

public class IntegerValue extends Value
{
    public IntegerValue(String text)
    {
        super(text);
    }
}
