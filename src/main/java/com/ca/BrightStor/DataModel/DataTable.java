/*
 * Holds ordered columns, rows and a primary key, and derives new tables from them. NewRow builds
 * rows from the columns. Select and Copy filter rows by making each row the resolver of a compiled
 * condition. Copy then sorts with type-aware comparisons, cuts the result to a limit and projects
 * the chosen columns into a fresh table. Rows marked removed stay visible to Select and Copy until
 * AcceptChanges drops them.
 */
package com.ca.BrightStor.DataModel;

import com.ca.BrightStor.SQL.Parser.CompiledExpression;
import com.ca.BrightStor.SQL.Parser.Condition;
import com.ca.BrightStor.SQL.Parser.Expression.ExpressionGrammar;
import com.ca.BrightStor.SQL.Parser.ParseException;
import com.ca.BrightStor.SQL.Parser.SortElement;
import com.ca.BrightStor.SQL.Parser.SortOrder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An in-memory table: every query result and command result travels in one.
 */
public class DataTable implements Serializable
{
    private String tableName;
    private DataColumnCollection columns = new DataColumnCollection();
    private DataRowCollection rows = new DataRowCollection();
    private DataColumn[] primaryKey = new DataColumn[0];

    public DataTable(String tableName)
    {
        this.tableName = tableName;
    }

    public DataColumnCollection getColumns()
    {
        return columns;
    }

    public DataRowCollection getRows()
    {
        return rows;
    }

    public DataColumn[] getPrimaryKey()
    {
        return primaryKey;
    }

    public void setPrimaryKey(DataColumn[] primaryKey)
    {
        this.primaryKey = primaryKey;
    }

    /**
     * A row with this table's columns, each holding its column's new value.
     */
    public DataRow NewRow()
    {
        // The row is not added to the table; the caller adds it through getRows(). Each call
        // advances every auto-increment column's counter, even for rows that are never added.
        DataRow row = new DataRow(columns);
        for (int i = 0; i < columns.getCount(); i++) {
            row.setItem(i, columns.getItem(i).newValue());
        }
        return row;
    }

    /**
     * Drops the rows removed since the last call.
     */
    public void AcceptChanges()
    {
        rows.AcceptChanges();
    }

    /**
     * The rows for which the condition, e.g. Entity="File" and Name="Size", is true.
     */
    public DataRow[] Select(String condition) throws ParseException
    {
        // The condition is parsed anew on each call, and a parse failure surfaces as
        // ParseException.
        return (DataRow[]) filter(ExpressionGrammar.parse(condition)).toArray(new DataRow[0]);
    }

    /**
     * A new table of the rows that pass the filter, sorted, cut to the limit (negative: all) and
     * cut to the fields (empty or null: all).
     */
    public DataTable Copy(int limit, String[] fields, Condition filter, SortOrder order) throws ParseException
    {
        return Copy(limit, fields, filter, order, new HashMap());
    }

    /**
     * As Copy, but a sort name may be qualified by an alias (f.Name is File.Name when f stands for
     * File) or bare (Name is the one column named X.Name).
     */
    public DataTable Copy(int limit, String[] fields, Condition filter, SortOrder order, Map aliases)
        throws ParseException
    {
        // A null filter keeps every row. Otherwise the condition is compiled once and evaluated
        // once per row.
        List selected = filter == null ? filter(null) : filter(filter.Compile());
        if (order != null) {
            sort(selected, order.getSortElements(), aliases);
        }
        // Example: a limit of 2 over 5 selected rows keeps the first two after sorting. A limit of
        // -1, or one at least the row count, keeps all rows.
        if (limit >= 0 && limit < selected.size()) {
            selected = selected.subList(0, limit);
        }
        DataTable copy = new DataTable(tableName);
        boolean all = fields == null || fields.length == 0;
        // kept maps each copied column to its source index. An unknown field name throws before
        // any row is copied.
        int[] kept = new int[all ? columns.getCount() : fields.length];
        for (int i = 0; i < kept.length; i++) {
            kept[i] = all ? i : columnIndex(fields[i]);
            // The copy holds the same DataColumn objects as this table, not new ones.
            copy.columns.Add(columns.getItem(kept[i]));
        }
        List key = new ArrayList();
        // Only key columns that survive the projection stay in the copy's key, so a projection
        // without them gives an empty key.
        for (int i = 0; i < primaryKey.length; i++) {
            if (copy.columns.indexOf(primaryKey[i].getColumnName()) >= 0) {
                key.add(primaryKey[i]);
            }
        }
        copy.primaryKey = (DataColumn[]) key.toArray(new DataColumn[0]);
        for (int r = 0; r < selected.size(); r++) {
            DataRow source = (DataRow) selected.get(r);
            DataRow row = new DataRow(copy.columns);
            for (int i = 0; i < kept.length; i++) {
                // Values are carried over by reference, in projection order.
                row.setItem(i, source.getItem(kept[i]));
            }
            copy.rows.Add(row);
        }
        return copy;
    }

    private List filter(CompiledExpression expr)
    {
        List result = new ArrayList();
        for (int i = 0; i < rows.getCount(); i++) {
            DataRow row = rows.getItem(i);
            // The row becomes the resolver, so each name in the condition reads this row's value
            // during the evaluation below.
            if (expr != null) {
                expr.setSymbolResolver(row);
            }
            // Only a Boolean TRUE result keeps a row. False, null (for example a comparison with a
            // null column) or any non-Boolean result drops it.
            if (expr == null || Boolean.TRUE.equals(expr.evaluate())) {
                result.add(row);
            }
        }
        return result;
    }

    private void sort(List selected, SortElement[] elements, Map aliases) throws ParseException
    {
        final int[] indexes = new int[elements.length];
        final boolean[] descending = new boolean[elements.length];
        for (int i = 0; i < elements.length; i++) {
            // Column indexes are resolved once before sorting, so a bad or ambiguous sort name
            // fails before any comparison is made.
            indexes[i] = sortColumnIndex(elements[i].getName(), aliases);
            descending[i] = elements[i].isDescending();
        }
        // Sort elements are compared in order and the first difference decides; descending negates
        // it. Collections.sort is stable, so rows tied on every element keep their filter order.
        Collections.sort(selected, new Comparator()
        {
            public int compare(Object o1, Object o2)
            {
                for (int i = 0; i < indexes.length; i++) {
                    int c = compareValues(((DataRow) o1).getItem(indexes[i]), ((DataRow) o2).getItem(indexes[i]));
                    if (c != 0) {
                        return descending[i] ? -c : c;
                    }
                }
                return 0;
            }
        });
    }

    private int sortColumnIndex(String name, Map aliases) throws ParseException
    {
        // Example: with columns File.Name and Job.Name, the sort name Name has no exact match and
        // no dot, and both columns end in .Name, so it is ambiguous. With only File.Name present
        // it resolves to that column.
        int index = columns.indexOf(name);
        int dot = name.lastIndexOf('.');
        // Example: f.Name, with aliases mapping f to File, is looked up as File.Name. A qualified
        // name whose prefix is not an alias gets no second try and is reported as not found.
        if (index < 0 && dot > 0 && aliases.containsKey(name.substring(0, dot))) {
            index = columns.indexOf(aliases.get(name.substring(0, dot)) + name.substring(dot));
        } else if (index < 0 && dot < 0) {
            for (int i = 0; i < columns.getCount(); i++) {
                if (columns.getItem(i).getColumnName().endsWith("." + name)) {
                    if (index >= 0) {
                        throw new ParseException("The sort name " + name + " is ambiguous.");
                    }
                    index = i;
                }
            }
        }
        if (index < 0) {
            throw new ParseException("The sort name " + name + " could not be found.");
        }
        return index;
    }

    private int columnIndex(String name) throws ParseException
    {
        int index = columns.indexOf(name);
        if (index < 0) {
            throw new ParseException("The field " + name + " could not be found.");
        }
        return index;
    }

    /* Nulls first; numbers by value, whatever their boxed type. */
    private static int compareValues(Object a, Object b)
    {
        // Because nulls come first, an ascending sort puts rows with null values before all
        // others.
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            // Example: Integer 2 and Double 2.5 compare as 2.0 and 2.5, so mixed numeric types
            // still sort by value.
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        // Mixed non-numeric types fall back to text order. For example, the string "10" sorts
        // before the text of 9.
        return a.toString().compareTo(b.toString());
    }
}
