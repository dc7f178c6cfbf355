/*
 * Turns an execute statement into an ExecuteCommand. The statement is a quoted or bare command
 * name followed by zero or more comma-separated name=value pairs, and each value is read as a
 * number, a boolean or a string.
 */
package com.ca.BrightStor.SQL.Parser.Execute;

import com.ca.BrightStor.SQL.Parser.CommandParameter;
import com.ca.BrightStor.SQL.Parser.CommandParameters;
import com.ca.BrightStor.SQL.Parser.ExecuteCommand;
import com.ca.BrightStor.SQL.Parser.ParseException;
import com.ca.BrightStor.SQL.Parser.Tokenizer;

import java.util.ArrayList;
import java.util.List;

/**
 * Parser for execute "Name" [param=value {, param=value}].
 */
public class ExecuteGrammar {
    /** Parses a whole execute statement; the second argument is not used. */
    public static ExecuteCommand parse(String text, Object unused) throws ParseException {
        Tokenizer t = new Tokenizer(text);
        t.expect("execute");
        if (t.getType() != Tokenizer.STRING && t.getType() != Tokenizer.NAME)
            throw t.error("Expected a command name");
        String command = (String)t.getValue();
        t.next();
        List params = new ArrayList();
        while (t.getType() != Tokenizer.EOF) {
            // A comma is required only between pairs, so a trailing comma fails with "Expected a
            // parameter name".
            if (params.size() > 0)
                t.expect(",");
            if (t.getType() != Tokenizer.NAME)
                throw t.error("Expected a parameter name");
            String name = t.getText();
            t.next();
            t.expect("=");
            // Duplicate parameter names are kept as separate entries, in the order written.
            params.add(new CommandParameter(name, value(t)));
        }
        return new ExecuteCommand(command, new CommandParameters(params));
    }

    private static Object value(Tokenizer t) throws ParseException {
        // A leading minus is allowed only before a number, and the number keeps its Integer or
        // Double type when negated; for example -3 gives Integer -3.
        boolean negative = t.accept("-");
        Object value = t.getValue();
        if (t.getType() == Tokenizer.NUMBER) {
            if (negative)
                value = value instanceof Integer ? (Object)Integer.valueOf(-((Integer)value).intValue())
                        : Double.valueOf(-((Double)value).doubleValue());
        } else if (negative)
            throw t.error("Expected a number");
        else if (t.is("true") || t.is("false"))
            value = Boolean.valueOf(t.is("true"));
        else if (t.getType() != Tokenizer.STRING)
            throw t.error("Expected a value");
        // Every accepted branch leaves the value token current, so this single next() consumes it
        // whatever kind of value was read.
        t.next();
        return value;
    }
}
