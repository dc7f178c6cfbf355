package com.ca.BrightStor.SQL.Parser;

/**
 * A name used in an expression; a resolver gives it its value before evaluation.
 */
public interface ISymbol {
    /** The name as written in the expression. */
    String getName();

    /** Sets the value the name stands for during the next evaluation. */
    void setValue(Object value);
}
