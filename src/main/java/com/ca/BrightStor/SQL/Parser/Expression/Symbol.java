package com.ca.BrightStor.SQL.Parser.Expression;

import com.ca.BrightStor.SQL.Parser.ISymbol;

/**
 * A name in an expression; evaluates to the value last set on it.
 */
class Symbol extends Node implements ISymbol {
    private String _name;

    Symbol(String name) {
        super(null);
        _name = name;
    }

    public String getName() { return _name; }

    public void setValue(Object value) { _value = value; }
}
