/*
 * Stand-in for the platform's SLFilePathParameter: a quoted file path.
 */
package com.alvitra.slex.lang.parameter;

public class SLFilePathParameter extends StringParameter
{
    public SLFilePathParameter(String label)
    {
        super(label);
    }
}
