/*
 * Part of the stand-in DSL engine: the elements of a set parameter, each with its own values.
 */
package com.alvitra.slex.lang.value;

import java.util.List;

public class SetValue
{
    private final List<StatementValueList> elements;

    public SetValue(List<StatementValueList> elements)
    {
        this.elements = elements;
    }

    public List<StatementValueList> getElements()
    {
        return elements;
    }
}
