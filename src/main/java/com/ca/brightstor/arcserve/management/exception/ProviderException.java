package com.ca.brightstor.arcserve.management.exception;

/**
 * Failure raised by a provider's resolver, with an error code for the client.
 */
public class ProviderException extends ManagementException
{
    private int errorCode;

    public ProviderException(String message, int errorCode)
    {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode()
    {
        return errorCode;
    }
}
