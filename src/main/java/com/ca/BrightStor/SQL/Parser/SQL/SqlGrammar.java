/*
 * Reads a select statement token by token into a SelectStatement. The parts are a field list or
 * star, a source with an optional alias, any number of joins, and optional where, order by and
 * limit clauses in that fixed order. Conditions are parsed only to find where they end and are
 * stored as their original text. Text left over after the last clause is rejected.
 */
package com.ca.BrightStor.SQL.Parser.SQL;

import com.ca.BrightStor.SQL.Parser.Condition;
import com.ca.BrightStor.SQL.Parser.Expression.ExpressionGrammar;
import com.ca.BrightStor.SQL.Parser.JoinElement;
import com.ca.BrightStor.SQL.Parser.ParseException;
import com.ca.BrightStor.SQL.Parser.SelectStatement;
import com.ca.BrightStor.SQL.Parser.SortElement;
import com.ca.BrightStor.SQL.Parser.SortOrder;
import com.ca.BrightStor.SQL.Parser.Tokenizer;

import java.util.ArrayList;
import java.util.List;

/**
 * Parser for: select * | f1, f2 from source [alias] [join ...] [where expr]
 * [order by name [asc|desc], ...] [limit n].
 */
public class SqlGrammar {
    /**
     * A bare name that is one of these words is never taken as an alias, so the clause it starts
     * is parsed as a clause instead.
     */
    private static final String KEYWORDS =
            " select from join inner left right outer cross on where order by asc desc limit ";
    // Words that start a join, at the index of their JoinElement type.
    private static final String[] JOINS = {"inner", "left", "right", "cross"};

    /** Parses a whole select statement. */
    public static SelectStatement parse(String text) throws ParseException {
        Tokenizer t = new Tokenizer(text);
        t.expect("select");
        List fields = new ArrayList();
        // A star leaves the field list empty, which a copy treats as all columns.
        if (!t.accept("*")) {
            do
                fields.add(name(t));
            while (t.accept(","));
        }
        t.expect("from");
        String source = source(t);
        String alias = alias(t);
        List joins = new ArrayList();
        int type;
        while ((type = join(t)) >= 0) {
            String joinSource = source(t);
            String joinAlias = alias(t);
            Condition on = null;
            // A cross join (type 3) has no on clause and a null condition; every other join type
            // requires one.
            if (type != 3) {
                t.expect("on");
                on = condition(t);
            }
            joins.add(new JoinElement(type, joinSource, joinAlias, on));
        }
        Condition filter = t.accept("where") ? condition(t) : null;
        SortOrder sortOrder = null;
        if (t.accept("order")) {
            t.expect("by");
            List elements = new ArrayList();
            do {
                String name = name(t);
                // desc is tried first. asc is optional and consumed only when desc is absent, so
                // ascending is the default.
                boolean desc = t.accept("desc");
                if (!desc)
                    t.accept("asc");
                elements.add(new SortElement(name, desc));
            } while (t.accept(","));
            sortOrder = new SortOrder((SortElement[])elements.toArray(new SortElement[0]));
        }
        int limit = -1;
        if (t.accept("limit")) {
            // Only a whole-number token is accepted. Without the clause the limit stays -1, which
            // a copy reads as no limit.
            if (t.getType() != Tokenizer.NUMBER || !(t.getValue() instanceof Integer))
                throw t.error("Expected a whole number");
            limit = ((Integer)t.getValue()).intValue();
            t.next();
        }
        if (t.getType() != Tokenizer.EOF)
            throw t.error("Unexpected text");
        return new SelectStatement(source, alias, (String[])fields.toArray(new String[0]),
                (JoinElement[])joins.toArray(new JoinElement[0]), filter, sortOrder, limit);
    }

    /** Reads the words that open a join and returns its type, or -1 when no join follows. */
    private static int join(Tokenizer t) throws ParseException {
        // A bare join is an inner join. Otherwise the word's index in JOINS is the type; left and
        // right may be followed by outer, and all four must be followed by join.
        if (t.accept("join"))
            return 0;
        for (int i = 0; i < JOINS.length; i++) {
            if (t.accept(JOINS[i])) {
                if (i == 1 || i == 2)
                    t.accept("outer");
                t.expect("join");
                return i;
            }
        }
        return -1;
    }

    private static String name(Tokenizer t) throws ParseException {
        if (t.getType() != Tokenizer.NAME)
            throw t.error("Expected a name");
        String name = t.getText();
        t.next();
        return name;
    }

    private static String source(Tokenizer t) throws ParseException {
        if (t.getType() != Tokenizer.STRING)
            return name(t);
        // A quoted source keeps its text as written, quotes included.
        String source = t.getText();
        t.next();
        return source;
    }

    private static String alias(Tokenizer t) throws ParseException {
        // Example: in "from Jobs j where ...", j becomes the alias. In "from Jobs where ...",
        // where is a keyword, so no alias is read.
        if (t.getType() != Tokenizer.NAME || KEYWORDS.indexOf(" " + t.getText().toLowerCase() + " ") >= 0)
            return null;
        return name(t);
    }

    private static Condition condition(Tokenizer t) throws ParseException {
        // The expression grammar stops at the first token that cannot continue the expression,
        // such as order or limit. The source text from the start offset up to that token becomes
        // the condition, and the parsed tree is discarded.
        int start = t.getStart();
        ExpressionGrammar.parse(t);
        return new Condition(t.textFrom(start));
    }
}
