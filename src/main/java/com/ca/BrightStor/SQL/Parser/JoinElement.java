package com.ca.BrightStor.SQL.Parser;

/**
 * One join of a select statement.
 */
public class JoinElement {
    private int _type;
    private String _source, _alias;
    private Condition _filter;

    public JoinElement(int type, String source, String alias, Condition filter) {
        _type = type;
        _source = source;
        _alias = alias;
        _filter = filter;
    }

    /** 0 inner, 1 left, 2 right, 3 cross. */
    public int getType() { return _type; }

    /** The joined source as written, quotes included. */
    public String getSource() { return _source; }

    /** The joined source's alias, or null. */
    public String getSourceAliase() { return _alias; }

    /** The on condition, or null for a cross join. */
    public Condition getFilter() { return _filter; }
}
