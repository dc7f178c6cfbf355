package com.ca.BrightStor.SQL.Parser;

/**
 * Supplies values for the names of an expression.
 */
public interface ISymbolResolver {
    /** Sets the symbol's value and returns true, or returns false when the name is unknown. */
    boolean resolve(ISymbol symbol);
}
