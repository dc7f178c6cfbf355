package com.ca.BrightStor.SQL.Parser;

/**
 * The order by clause of a select statement.
 */
public class SortOrder {
    private SortElement[] _elements;

    public SortOrder(SortElement[] elements) { _elements = elements; }

    /** The sort fields, most significant first. */
    public SortElement[] getSortElements() { return _elements; }
}
