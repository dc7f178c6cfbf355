package com.ca.brightstor.arcserve.management.server;

import com.ca.brightstor.arcserve.management.EquivInfo;
import com.ca.brightstor.arcserve.management.UserInfo;
import com.ca.brightstor.arcserve.management.exception.ManagementException;
import com.ca.brightstor.arcserve.services.ServiceLocator;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Locale;

/**
 * The management service's entry point: logs a client in and hands it a service locator.
 */
public interface ManagementServerLocator extends Remote
{
    /**
     * Logs in with a user name and password.
     */
    public ServiceLocator login(String osName, String servHost, String servPort, UserInfo user, Locale locale)
        throws ManagementException, RemoteException;

    /**
     * Logs in by host equivalence.
     */
    public ServiceLocator login(String osName, String servHost, String servPort, EquivInfo equiv, Locale locale)
        throws ManagementException, RemoteException;
}
