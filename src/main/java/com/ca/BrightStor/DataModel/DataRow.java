/*
 * Holds one row's values in an array parallel to the column collection it shares with its table.
 * Values are read and written by index or by column name, and during filtering the row supplies
 * the values for an expression's names.
 */
package com.ca.BrightStor.DataModel;

import com.ca.BrightStor.SQL.Parser.ISymbol;
import com.ca.BrightStor.SQL.Parser.ISymbolResolver;

import java.io.Serializable;

/**
 * A row of a DataTable. It resolves the names of a condition as its own columns.
 */
public class DataRow implements ISymbolResolver, Serializable
{
    private DataColumnCollection columns;
    private Object[] values;

    DataRow(DataColumnCollection columns)
    {
        this.columns = columns;
        // The array is sized once, so every column must be in the collection before rows are made
        // from it.
        values = new Object[columns.getCount()];
    }

    public Object getItem(int index)
    {
        return values[index];
    }

    public Object getItem(String column)
    {
        return values[index(column)];
    }

    public void setItem(String column, Object value)
    {
        values[index(column)] = value;
    }

    void setItem(int index, Object value)
    {
        values[index] = value;
    }

    public boolean resolve(ISymbol symbol)
    {
        int index = columns.indexOf(symbol.getName());
        // An unknown name leaves the symbol unchanged and reports false instead of throwing,
        // unlike the by-name accessors.
        if (index < 0) {
            return false;
        }
        symbol.setValue(values[index]);
        return true;
    }

    private int index(String column)
    {
        int index = columns.indexOf(column);
        if (index < 0) {
            throw new IllegalArgumentException("No column " + column);
        }
        return index;
    }
}
