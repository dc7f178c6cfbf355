package com.ca.BrightStor.SQL.Parser.Expression;

import com.ca.BrightStor.SQL.Parser.CompiledExpression;
import com.ca.BrightStor.SQL.Parser.ParseException;
import com.ca.BrightStor.SQL.Parser.Tokenizer;

import java.util.HashMap;
import java.util.Map;

/**
 * Recursive descent parser for expressions. Precedence, lowest first: or, and, not,
 * comparison (= <> != < > <= >=), + -, * /, unary -.
 */
public class ExpressionGrammar {
    // Binary operators of each precedence level; level 2 is the prefix "not".
    private static final String[] LEVELS = {" or ", " and ", null, " = <> != < > <= >= ", " + - ", " * / "};

    private Tokenizer _t;
    private Map _symbols = new HashMap();

    private ExpressionGrammar(Tokenizer t) {
        _t = t;
    }

    /** Parses the whole text as one expression. */
    public static CompiledExpression parse(String text) throws ParseException {
        Tokenizer t = new Tokenizer(text);
        CompiledExpression expr = parse(t);
        if (t.getType() != Tokenizer.EOF)
            throw t.error("Unexpected text");
        return expr;
    }

    /**
     * Parses an expression from the tokenizer's current token, stopping at the first token that
     * cannot continue it; the tokenizer is left on that token.
     */
    public static CompiledExpression parse(Tokenizer t) throws ParseException {
        ExpressionGrammar g = new ExpressionGrammar(t);
        Node root = g.level(0);
        return new CompiledExpression(root, g._symbols);
    }

    private Node level(int level) throws ParseException {
        if (level == LEVELS.length)
            return unary();
        if (level == 2)
            return _t.accept("not") ? new Node("not", level(2), null) : level(3);
        Node left = level(level + 1);
        String op;
        while ((op = operator(LEVELS[level])) != null)
            left = new Node(op, left, level(level + 1));
        return left;
    }

    /** Skips and returns the current token when it is one of ops (!= read as <>), else null. */
    private String operator(String ops) throws ParseException {
        // A string token keeps its quotes and the end of text is empty, so neither can match.
        String text = _t.getText().toLowerCase();
        if (ops.indexOf(" " + text + " ") < 0)
            return null;
        _t.next();
        return text.equals("!=") ? "<>" : text;
    }

    private Node unary() throws ParseException {
        if (_t.accept("-"))
            return new Node("-", new Node(Integer.valueOf(0)), unary());
        if (_t.accept("(")) {
            Node node = level(0);
            _t.expect(")");
            return node;
        }
        Node node;
        int type = _t.getType();
        if (type == Tokenizer.STRING || type == Tokenizer.NUMBER)
            node = new Node(_t.getValue());
        else if (_t.is("true") || _t.is("false"))
            node = new Node(Boolean.valueOf(_t.is("true")));
        else if (_t.is("null"))
            node = new Node(null);
        else if (type == Tokenizer.NAME) {
            node = (Node)_symbols.get(_t.getText());
            if (node == null) {
                node = new Symbol(_t.getText());
                _symbols.put(_t.getText(), node);
            }
        } else
            throw _t.error("Expected a value");
        _t.next();
        return node;
    }
}
