package com.ca.BrightStor.SQL.Parser;

import com.ca.BrightStor.SQL.Parser.Expression.ExpressionGrammar;

/**
 * A where or join condition of a select statement, kept as written.
 */
public class Condition {
    private String _text;

    public Condition(String text) { _text = text; }

    /** Parses the condition into a new expression on each call. */
    public CompiledExpression Compile() throws ParseException {
        return ExpressionGrammar.parse(_text);
    }

    /** The condition's text exactly as written in the statement. */
    public String toString() { return _text; }
}
