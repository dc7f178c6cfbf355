/*
 * Base for socket-side resolvers that holds one client session, which is set and read under the
 * resolver's lock. It can also open a new connection from host and port strings. Releasing private
 * resources always goes through releaseResolverInternalResources, which subclasses may override.
 */
package com.ca.brightstor.arcserve.xmlmanagementprovider.socket;

import cai.comm.ClientComm;

import com.ca.brightstor.arcserve.management.exception.ManagementException;
import com.ca.brightstor.arcserve.xmlmanagementprovider.AbstractQueryResolver;

public abstract class SocketAbstractQueryResolver extends AbstractQueryResolver
{

    private ClientComm clientComm;

    public SocketAbstractQueryResolver()
    {
    }

    public final synchronized void setCommSession(ClientComm session)
    {
        clientComm = session;
    }

    public final synchronized ClientComm getCommSession()
    {
        return clientComm;
    }

    public final synchronized ClientComm getCommSession(String servHost, String servPort)
        throws ManagementException
    {
        // A port that is not a number throws NumberFormatException, not ManagementException, and
        // the new connection is returned but not stored in clientComm.
        int port = Integer.parseInt(servPort);
        ClientComm socketListener = new ClientComm(servHost, port);
        if(!socketListener.isConnected())
            throw new ManagementException("Could not open the socket connection with server:" + servHost + " at port:" + servPort);
        else
            return socketListener;
    }

    public final void releasePrivateResources()
    {
        releaseResolverInternalResources();
    }

    protected void releaseResolverInternalResources()
    {
    }
}
