package com.ca.BrightStor.SQL.Parser;

/**
 * A parsed execute statement.
 */
public class ExecuteCommand {
    private String _command;
    private CommandParameters _params;

    public ExecuteCommand(String command, CommandParameters params) {
        _command = command;
        _params = params;
    }

    /** The command name without quotes. */
    public String getCommand() { return _command; }

    /** The parameters; empty when none were given. */
    public CommandParameters getParams() { return _params; }
}
