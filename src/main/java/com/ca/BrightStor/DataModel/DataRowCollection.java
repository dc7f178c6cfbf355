package com.ca.BrightStor.DataModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a DataTable. A removed row keeps its place until the table's next AcceptChanges, so
 * rows can be removed by index inside a loop over the collection.
 */
public class DataRowCollection implements Serializable
{
    private List rows = new ArrayList();
    private List removed = new ArrayList();

    public void Add(DataRow row)
    {
        rows.add(row);
    }

    public int getCount()
    {
        return rows.size();
    }

    public DataRow getItem(int index)
    {
        return (DataRow) rows.get(index);
    }

    /**
     * Marks the row at that index; it leaves at the next AcceptChanges.
     */
    public void RemoveAt(int index)
    {
        removed.add(rows.get(index));
    }

    void AcceptChanges()
    {
        rows.removeAll(removed);
        removed.clear();
    }
}
