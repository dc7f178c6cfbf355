package com.ca.brightstor.arcserve.management.exception;

/**
 * A refused login; names the primary server of the host, if known.
 */
public class ManagementLoginException extends ManagementException
{
    private String primaryServer;

    public ManagementLoginException(String message, String primaryServer)
    {
        super(message);
        this.primaryServer = primaryServer;
    }

    public String getPrimaryServer()
    {
        return primaryServer;
    }
}
