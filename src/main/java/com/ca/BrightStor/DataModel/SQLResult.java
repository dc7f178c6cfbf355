package com.ca.BrightStor.DataModel;

import java.io.Serializable;

/**
 * The answer to a statement: a value (a DataTable, an Iterator inside a resolver, or a command's
 * return value), or an error with its code and message.
 */
public class SQLResult implements Serializable
{
    private Object value;
    private Throwable error;
    private int errorCode;
    private String message;

    public Object getValue()
    {
        return value;
    }

    public void setValue(Object value)
    {
        this.value = value;
    }

    public Throwable getError()
    {
        return error;
    }

    public void setError(Throwable error)
    {
        this.error = error;
    }

    public int getErrorCode()
    {
        return errorCode;
    }

    public void setErrorCode(int errorCode)
    {
        this.errorCode = errorCode;
    }

    public String getMessage()
    {
        return message;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }
}
