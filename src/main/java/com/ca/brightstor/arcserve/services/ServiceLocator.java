/*
 * Remote view of one client session: requestServiceMBean returns a provider for a name such as
 * service=PlainProvider, releaseServiceMBean hands one back, and close ends the session.
 */
package com.ca.brightstor.arcserve.services;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Locale;

/**
 * A client's session: hands out and takes back providers.
 */
public interface ServiceLocator extends Remote
{
    public IRMIServiceMBean requestServiceMBean(ObjectName instanceEntry) throws RemoteException;

    public void releaseServiceMBean(ObjectName instanceEntry, IRMIServiceMBean bean) throws RemoteException;

    public void close() throws RemoteException;

    public Locale getClientLocale() throws RemoteException;

    public void setClientLocale(Locale locale) throws RemoteException;
}
