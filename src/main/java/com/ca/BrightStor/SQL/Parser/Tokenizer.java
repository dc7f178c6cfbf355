package com.ca.BrightStor.SQL.Parser;

/**
 * Splits statement text into tokens, one at a time; shared by all grammars of this package.
 */
public class Tokenizer {
    /** Token kinds, as returned by getType(). */
    public static final int EOF = 0, STRING = 1, NUMBER = 2, NAME = 3, OPERATOR = 4;

    private String _src;
    private int _pos, _type, _start, _end, _prevEnd;

    /** Reads the first token of the text. */
    public Tokenizer(String source) throws ParseException {
        _src = source;
        next();
    }

    /** Moves on to the next token. */
    public void next() throws ParseException {
        _prevEnd = _end;
        int len = _src.length();
        while (_pos < len && Character.isWhitespace(_src.charAt(_pos)))
            _pos++;
        _start = _pos;
        if (_pos >= len)
            _type = EOF;
        else {
            char c = _src.charAt(_pos);
            if (c == '"') {
                // A doubled quote stands for one quote inside the string.
                int close = _src.indexOf('"', _pos + 1);
                while (close >= 0 && close + 1 < len && _src.charAt(close + 1) == '"')
                    close = _src.indexOf('"', close + 2);
                if (close < 0)
                    throw error("Unterminated string");
                _type = STRING;
                _pos = close + 1;
            } else if (Character.isDigit(c)) {
                _type = NUMBER;
                skipDigits();
                if (_pos + 1 < len && _src.charAt(_pos) == '.' && Character.isDigit(_src.charAt(_pos + 1))) {
                    _pos++;
                    skipDigits();
                }
            } else if (Character.isLetter(c) || c == '_') {
                _type = NAME;
                while (_pos < len && (isNameChar(_src.charAt(_pos))
                        || _src.charAt(_pos) == '.' && _pos + 1 < len && isNameChar(_src.charAt(_pos + 1))))
                    _pos++;
            } else {
                _type = OPERATOR;
                String two = _src.substring(_pos, Math.min(_pos + 2, len));
                if (two.equals("<>") || two.equals("!=") || two.equals("<=") || two.equals(">="))
                    _pos += 2;
                else if ("=<>+-*/(),".indexOf(c) >= 0)
                    _pos++;
                else
                    throw error("Unexpected character '" + c + "'");
            }
        }
        _end = _pos;
    }

    /** The kind of the current token: EOF, STRING, NUMBER, NAME or OPERATOR. */
    public int getType() { return _type; }

    /** The current token as written (strings keep their quotes). */
    public String getText() { return _src.substring(_start, _end); }

    /** The current token's value: a string without quotes, an Integer or Double, or the text. */
    public Object getValue() {
        String text = getText();
        if (_type == STRING)
            return text.substring(1, text.length() - 1).replace("\"\"", "\"");
        if (_type == NUMBER)
            return text.indexOf('.') >= 0 ? (Object)Double.valueOf(text) : Integer.valueOf(text);
        return text;
    }

    /** Start offset of the current token in the source text. */
    public int getStart() { return _start; }

    /** The source text from offset start to the end of the token before the current one. */
    public String textFrom(int start) { return _src.substring(start, _prevEnd); }

    /** True when the current token is the given operator or name, ignoring case. */
    public boolean is(String text) {
        return (_type == NAME || _type == OPERATOR) && getText().equalsIgnoreCase(text);
    }

    /** Skips the current token if it is the given operator or name. */
    public boolean accept(String text) throws ParseException {
        if (!is(text))
            return false;
        next();
        return true;
    }

    /** Skips the given operator or name, or throws ParseException. */
    public void expect(String text) throws ParseException {
        if (!accept(text))
            throw error("Expected " + text);
    }

    /** An exception for the current position. */
    public ParseException error(String message) {
        return new ParseException(message + " at offset " + _start + " in: " + _src);
    }

    private void skipDigits() {
        while (_pos < _src.length() && Character.isDigit(_src.charAt(_pos)))
            _pos++;
    }

    private static boolean isNameChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_';
    }
}
