/*
 * Serves remote logins: each login overload picks a locator implementation from the backend OS
 * name, builds it with the client's credentials and locale, records it in a shared list and
 * returns it. main must run first: it initializes ServiceLocatorImpl, creates the RMI registry,
 * exports one server object and binds it under the name ManagementServerLocator. The list is
 * static and is changed only through the synchronized add and remove, so concurrent RMI threads
 * can log in and drop sessions together.
 */
package com.ca.brightstor.arcserve.management.server;

import com.ca.brightstor.arcserve.management.EquivInfo;
import com.ca.brightstor.arcserve.management.UserInfo;
import com.ca.brightstor.arcserve.management.exception.ManagementException;
import com.ca.brightstor.arcserve.management.xml.XMLProviderMetaData;
import com.ca.brightstor.arcserve.services.ServiceLocator;
import com.ca.brightstor.arcserve.services.impl.ServiceLocatorImpl;
import com.ca.brightstor.arcserve.services.impl.rpc.ServiceLocatorRpcImpl;
import com.ca.brightstor.arcserve.services.impl.socket.ServiceLocatorSocketImpl;

import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Builds a socket locator for a Unix backend and an RPC locator for any other, and keeps the
 * locators it handed out.
 */
public class ManagementServerLocatorImpl implements ManagementServerLocator
{
    /**
     * Raw list of every locator handed out and not yet removed.
     */
    private static List locators = new ArrayList();
    /* Held here so the exported server is not collected while only the registry names it. */
    private static ManagementServerLocatorImpl server;

    public ServiceLocator login(String osName, String servHost, String servPort, UserInfo user, Locale locale)
        throws ManagementException, RemoteException
    {
        ServiceLocatorImpl locator;
        // Only the exact string XMLProviderMetaData.UNIX selects the socket locator; null or any
        // other OS name, such as "Windows" in the tests, takes the RPC path.
        if (XMLProviderMetaData.UNIX.equals(osName))
            locator = new ServiceLocatorSocketImpl(osName, servHost, servPort, user, locale, false);
        else
            locator = new ServiceLocatorRpcImpl(osName, servHost, servPort, user, locale, false);
        add(locator);
        return locator;
    }

    public ServiceLocator login(String osName, String servHost, String servPort, EquivInfo equiv, Locale locale)
        throws ManagementException, RemoteException
    {
        ServiceLocatorImpl locator;
        if (XMLProviderMetaData.UNIX.equals(osName))
            locator = new ServiceLocatorSocketImpl(osName, servHost, servPort, equiv, locale, false);
        else
            locator = new ServiceLocatorRpcImpl(osName, servHost, servPort, equiv, locale, false);
        add(locator);
        return locator;
    }

    private static synchronized void add(ServiceLocatorImpl locator)
    {
        locators.add(locator);
    }

    /**
     * Forgets a locator that was closed or timed out.
     */
    public static synchronized void remove(ServiceLocatorImpl locator)
    {
        locators.remove(locator);
    }

    /**
     * Starts the service: args[0] is the RMI registry port (default 1099).
     */
    public static void main(String[] args) throws Exception
    {
        ServiceLocatorImpl.init();
        // A non-numeric args[0] throws NumberFormatException here, before any registry is created.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 1099;
        // createRegistry starts a registry inside this JVM, so the service and its registry share
        // one process and one port.
        Registry registry = LocateRegistry.createRegistry(port);
        server = new ManagementServerLocatorImpl();
        // The server is exported before rebind so the registry is given a live remote object; the
        // static field keeps it reachable afterwards.
        CAUnicastRemoteObject.doExport(server);
        registry.rebind("ManagementServerLocator", server);
        System.out.println("ManagementServerLocator ready on RMI registry port " + port);
    }
}
