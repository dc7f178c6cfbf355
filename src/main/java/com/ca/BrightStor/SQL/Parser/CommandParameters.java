package com.ca.BrightStor.SQL.Parser;

import java.util.List;

/**
 * The parameters of an execute command, in the order written.
 */
public class CommandParameters {
    private List _params;

    /** params holds CommandParameter objects. */
    public CommandParameters(List params) { _params = params; }

    /** The number of parameters. */
    public int getCount() { return _params.size(); }

    /** The parameter at index i. */
    public CommandParameter get(int i) { return (CommandParameter)_params.get(i); }
}
