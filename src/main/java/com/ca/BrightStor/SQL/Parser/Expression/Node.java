/*
 * Represents a parsed expression as a tree of constants and operators, evaluated recursively on
 * each eval call. Logical operators treat only Boolean TRUE as true. Comparisons give false when
 * either side is null, and arithmetic promotes numbers from Integer to Long to Double. A name is a
 * Symbol subclass that returns whatever value was last set on it.
 */
package com.ca.BrightStor.SQL.Parser.Expression;

/**
 * One node of a parsed expression: a constant (op null), or an operator applied to its operands.
 */
public class Node {
    protected Object _value;
    private String _op;
    private Node _left, _right;

    Node(Object value) {
        _value = value;
    }

    Node(String op, Node left, Node right) {
        _op = op;
        _left = left;
        _right = right;
    }

    /** The node's value; comparisons with null are false, arithmetic with null is null. */
    public Object eval() {
        // Constants and symbols have no operator and return their stored value directly.
        if (_op == null)
            return _value;
        // Java's || and && short-circuit, so the right side is not evaluated once the left side
        // decides the result.
        if (_op.equals("or"))
            return Boolean.valueOf(isTrue(_left.eval()) || isTrue(_right.eval()));
        if (_op.equals("and"))
            return Boolean.valueOf(isTrue(_left.eval()) && isTrue(_right.eval()));
        if (_op.equals("not"))
            return Boolean.valueOf(!isTrue(_left.eval()));
        // Comparisons and arithmetic evaluate both operands first. Any operator outside + - * / is
        // treated as a comparison.
        Object a = _left.eval(), b = _right.eval();
        if ("+-*/".indexOf(_op) < 0)
            return Boolean.valueOf(compare(a, b));
        return arithmetic(a, b);
    }

    private boolean compare(Object a, Object b) {
        if (a == null || b == null)
            return false;
        int c;
        // Two integral values compare as long and mixed pairs as double, so Integer 3 equals
        // Double 3.0.
        if (a instanceof Number && b instanceof Number)
            c = isIntegral(a) && isIntegral(b)
                    ? Long.compare(((Number)a).longValue(), ((Number)b).longValue())
                    : Double.compare(((Number)a).doubleValue(), ((Number)b).doubleValue());
        else if (a instanceof Comparable && a.getClass() == b.getClass())
            c = ((Comparable)a).compareTo(b);
        else if (_op.equals("=") || _op.equals("<>"))
            c = a.equals(b) ? 0 : 1;
        else
            return false;
        // Ordering operators on values of different non-numeric classes already returned false
        // above; only = and <> get the equals fallback. The default branch serves >=.
        switch (_op) {
            case "=": return c == 0;
            case "<>": return c != 0;
            case "<": return c < 0;
            case ">": return c > 0;
            case "<=": return c <= 0;
            default: return c >= 0;
        }
    }

    private Object arithmetic(Object a, Object b) {
        if (a == null || b == null)
            return null;
        // If either side is a String, + concatenates; for example "a" + 1 gives "a1".
        if (_op.equals("+") && (a instanceof String || b instanceof String))
            return String.valueOf(a) + b;
        if (!(a instanceof Number) || !(b instanceof Number))
            throw new IllegalArgumentException("Cannot apply " + _op + " to " + a + " and " + b);
        // Integer op Integer gives Integer, other integral pairs give Long, anything else Double.
        if (isIntegral(a) && isIntegral(b)) {
            // Example: Integer 7 / Integer 2 gives Integer 3. Integral division by zero throws
            // ArithmeticException, while the double branch gives infinity or NaN.
            long x = ((Number)a).longValue();
            long y = ((Number)b).longValue();
            long r = _op.equals("+") ? x + y : _op.equals("-") ? x - y : _op.equals("*") ? x * y : x / y;
            return a instanceof Integer && b instanceof Integer ? (Object)Integer.valueOf((int)r) : Long.valueOf(r);
        }
        double x = ((Number)a).doubleValue();
        double y = ((Number)b).doubleValue();
        return Double.valueOf(_op.equals("+") ? x + y : _op.equals("-") ? x - y : _op.equals("*") ? x * y : x / y);
    }

    private static boolean isTrue(Object value) {
        return Boolean.TRUE.equals(value);
    }

    private static boolean isIntegral(Object value) {
        return value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte;
    }
}
