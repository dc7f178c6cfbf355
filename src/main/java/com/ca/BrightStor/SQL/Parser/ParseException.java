package com.ca.BrightStor.SQL.Parser;

/**
 * Thrown when a statement, expression or condition cannot be read.
 */
public class ParseException extends Exception {
    public ParseException(String message) {
        super(message);
    }
}
