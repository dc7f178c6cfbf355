package com.ca.BrightStor.SQL.Parser;

import com.ca.BrightStor.SQL.Parser.Expression.Node;

import java.util.Iterator;
import java.util.Map;

/**
 * A parsed expression, evaluated any number of times; its names get their values from the
 * resolver, or from setValue when no resolver is set.
 */
public class CompiledExpression {
    private Node _root;
    private Map _symbols;
    private ISymbolResolver _resolver;

    /** Built by the expression grammar; symbols maps each name to its ISymbol. */
    public CompiledExpression(Node root, Map symbols) {
        _root = root;
        _symbols = symbols;
    }

    /** Resolves every name (when a resolver is set) and returns the expression's value. */
    public Object evaluate() {
        if (_resolver != null) {
            for (Iterator it = _symbols.values().iterator(); it.hasNext();) {
                ISymbol symbol = (ISymbol)it.next();
                symbol.setValue(null);
                _resolver.resolve(symbol);
            }
        }
        return _root.eval();
    }

    /** Sets the resolver asked for every name at each evaluation. */
    public void setSymbolResolver(ISymbolResolver resolver) { _resolver = resolver; }

    /** The names used by the expression, mapped to their ISymbol. */
    public Map getSymbolMap() { return _symbols; }

    /** Sets the value of a name; names the expression does not use are ignored. */
    public void setValue(String name, Object value) {
        ISymbol symbol = (ISymbol)_symbols.get(name);
        if (symbol != null)
            symbol.setValue(value);
    }
}
