/*
 * Stand-in for the platform's SLResponse: what an operation answers - nothing, a text or a RowSet.
 */
package com.alvitra.sdo.operation;

import com.alvitra.sdo.rowset.RowSet;

public class SLResponse
{
    private final String text;
    private final RowSet rowSet;

    public SLResponse()
    {
        this(null, null);
    }

    public SLResponse(String text)
    {
        this(text, null);
    }

    public SLResponse(RowSet rowSet)
    {
        this(null, rowSet);
    }

    private SLResponse(String text, RowSet rowSet)
    {
        this.text = text;
        this.rowSet = rowSet;
    }

    public String getText()
    {
        return text;
    }

    public RowSet getRowSet()
    {
        return rowSet;
    }
}
