/*
 * Ordered list of a table's columns, found by position or by name. Name lookup is a linear scan,
 * and rows, selection and copying all rely on it.
 */
package com.ca.BrightStor.DataModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The columns of a DataTable, in order.
 */
public class DataColumnCollection implements Serializable
{
    private List columns = new ArrayList();

    /**
     * Duplicate names are not rejected, and a lookup by name then finds only the first of them.
     */
    public void Add(DataColumn column)
    {
        columns.add(column);
    }

    public void AddRange(DataColumn[] range)
    {
        for (int i = 0; i < range.length; i++) {
            Add(range[i]);
        }
    }

    public int getCount()
    {
        return columns.size();
    }

    public DataColumn getItem(int index)
    {
        return (DataColumn) columns.get(index);
    }

    /**
     * The column of that name, or null.
     */
    public DataColumn getItem(String name)
    {
        int index = indexOf(name);
        return index < 0 ? null : getItem(index);
    }

    int indexOf(String name)
    {
        for (int i = 0; i < columns.size(); i++) {
            // Names match exactly and case-sensitively. A result of -1 tells callers the name is
            // absent.
            if (getItem(i).getColumnName().equals(name)) {
                return i;
            }
        }
        return -1;
    }
}
