/*
 * Stand-in for the platform's StatementBlockValue: the lines of a block, each parsed on its own.
 */
package com.alvitra.slex.lang.value;

import java.util.List;

public class StatementBlockValue
{
    private final List<StatementValueList> lines;

    public StatementBlockValue(List<StatementValueList> lines)
    {
        this.lines = lines;
    }

    public List<StatementValueList> getLines()
    {
        return lines;
    }
}
