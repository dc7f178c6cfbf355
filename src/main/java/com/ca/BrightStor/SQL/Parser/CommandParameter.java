package com.ca.BrightStor.SQL.Parser;

/**
 * One name=value parameter of an execute command.
 */
public class CommandParameter {
    private String _name;
    private Object _value;

    public CommandParameter(String name, Object value) {
        _name = name;
        _value = value;
    }

    /** The parameter name as written. */
    public String getName() { return _name; }

    /** A String, Integer, Double or Boolean. */
    public Object getValue() { return _value; }
}
