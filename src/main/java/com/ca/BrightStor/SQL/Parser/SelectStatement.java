package com.ca.BrightStor.SQL.Parser;

/**
 * A parsed select statement.
 */
public class SelectStatement {
    private String _source, _alias;
    private String[] _fields;
    private JoinElement[] _joins;
    private Condition _filter;
    private SortOrder _sortOrder;
    private int _limit;

    public SelectStatement(String source, String alias, String[] fields, JoinElement[] joins,
            Condition filter, SortOrder sortOrder, int limit) {
        _source = source;
        _alias = alias;
        _fields = fields;
        _joins = joins;
        _filter = filter;
        _sortOrder = sortOrder;
        _limit = limit;
    }

    /** The first source as written, quotes included. */
    public String getSource() { return _source; }

    /** The first source's alias, or null. */
    public String getSourceAliase() { return _alias; }

    /** The selected fields; empty for select *. */
    public String[] getFields() { return _fields; }

    /** The where condition, or null. */
    public Condition getFilter() { return _filter; }

    /** The order by clause, or null. */
    public SortOrder getSortOrder() { return _sortOrder; }

    /** The row limit, or -1 when none. */
    public int getLimit() { return _limit; }

    /** True when the statement has at least one join. */
    public boolean isJoinedSelect() { return _joins.length > 0; }

    /** The joins in statement order; empty when none. */
    public JoinElement[] getJoins() { return _joins; }
}
