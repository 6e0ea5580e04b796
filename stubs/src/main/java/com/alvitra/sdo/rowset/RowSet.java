/*
 * Stand-in for the platform's RowSet: rows of values under a RowMetaData, read with a cursor
 * (next() then get*(column name)) like a JDBC result set.
 */
package com.alvitra.sdo.rowset;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RowSet
{
    private final RowMetaData metaData;
    private final List<Object[]> rows = new ArrayList<>();
    private int cursor = -1;

    public RowSet(RowMetaData metaData)
    {
        this.metaData = metaData;
    }

    public RowMetaData getMetaData()
    {
        return metaData;
    }

    public List<Object[]> getRows()
    {
        return rows;
    }

    public void addToRowSet(Object... values)
    {
        if (values.length != metaData.getColumnCount()) {
            throw new IllegalArgumentException("Row has " + values.length + " values, expected " + metaData.getColumnCount() + ": " + Arrays.toString(values));
        }
        rows.add(values);
    }

    public boolean next()
    {
        return ++cursor < rows.size();
    }

    public Object getObject(String column)
    {
        return rows.get(cursor)[metaData.indexOf(column)];
    }

    public String getString(String column)
    {
        Object value = getObject(column);
        return value == null ? null : value.toString();
    }

    public long getLong(String column)
    {
        Object value = getObject(column);
        return value == null ? 0 : ((Number) value).longValue();
    }

    public java.sql.Date getDate(String column)
    {
        return (java.sql.Date) getObject(column);
    }

    public java.sql.Timestamp getTimestamp(String column)
    {
        return (java.sql.Timestamp) getObject(column);
    }
}
