/*
 * Base checked exception of the management calls; the login and provider exceptions extend it, and
 * it can carry a cause.
 */
package com.ca.brightstor.arcserve.management.exception;

/**
 * Failure of a management service call.
 */
public class ManagementException extends Exception
{
    public ManagementException(String message)
    {
        super(message);
    }

    public ManagementException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
