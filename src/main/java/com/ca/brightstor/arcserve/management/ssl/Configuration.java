package com.ca.brightstor.arcserve.management.ssl;

/**
 * Settings of the management service.
 */
public class Configuration
{
    /**
     * The idle timeout in milliseconds, from -Dtimeout; 0 (no timeout) when absent or not a number.
     */
    public static long getTimeout()
    {
        try {
            return Long.parseLong(System.getProperty("timeout", "0").trim());
        } catch (NumberFormatException ex) {
            return 0;
        }
    }
}
