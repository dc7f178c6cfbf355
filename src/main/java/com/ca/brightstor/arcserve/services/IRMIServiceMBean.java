package com.ca.brightstor.arcserve.services;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * A service handed out by a ServiceLocator.
 */
public interface IRMIServiceMBean extends Remote
{
    public String getServID() throws RemoteException;
}
