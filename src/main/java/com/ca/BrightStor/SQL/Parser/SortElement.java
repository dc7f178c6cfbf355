package com.ca.BrightStor.SQL.Parser;

/**
 * One field of an order by clause.
 */
public class SortElement {
    private String _name;
    private boolean _descending;

    public SortElement(String name, boolean descending) {
        _name = name;
        _descending = descending;
    }

    /** The field name as written. */
    public String getName() { return _name; }

    /** True for desc, false for asc or no direction. */
    public boolean isDescending() { return _descending; }
}
