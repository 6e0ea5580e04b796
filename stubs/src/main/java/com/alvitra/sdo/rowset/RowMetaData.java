/*
 * Stand-in for the platform's RowMetaData: the ordered, typed columns of a RowSet.
 */
package com.alvitra.sdo.rowset;

import java.util.ArrayList;
import java.util.List;

public class RowMetaData
{
    private final List<String> names = new ArrayList<>();
    private final List<Class<?>> types = new ArrayList<>();

    public RowMetaData addColumn(String name, Class<?> type)
    {
        names.add(name);
        types.add(type);
        return this;
    }

    public int getColumnCount()
    {
        return names.size();
    }

    public String getColumnName(int index)
    {
        return names.get(index);
    }

    public int indexOf(String name)
    {
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).equalsIgnoreCase(name)) {
                return i;
            }
        }
        throw new IllegalArgumentException("No column '" + name + "'.");
    }
}
