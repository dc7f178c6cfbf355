package com.ca.brightstor.arcserve.management.server;

/**
 * An object that holds resources to release when it is dropped.
 */
public interface ResourceGC
{
    public void releaseResources();
}
