package com.ca.brightstor.arcserve.management.server;

import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

/**
 * Exports and unexports the service's remote objects.
 */
public class CAUnicastRemoteObject
{
    /**
     * Exports the object on an anonymous port.
     */
    public static void doExport(Remote obj) throws RemoteException
    {
        UnicastRemoteObject.exportObject(obj, 0);
    }

    public static boolean doUnexport(Remote obj, boolean force) throws NoSuchObjectException
    {
        return UnicastRemoteObject.unexportObject(obj, force);
    }
}
