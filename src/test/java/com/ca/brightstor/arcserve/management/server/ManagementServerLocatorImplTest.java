/*
 * Starts the management service in-process through main and drives it over RMI as a client would.
 * Each test logs in as admin against a Windows backend, so the RPC locator serves it, then
 * requests the PlainProvider service and runs statements through queryDT. One test checks an
 * entity lookup and the WhoAmI command; the other checks that closing one session unexports that
 * session and its provider while a second session keeps working.
 */
package com.ca.brightstor.arcserve.management.server;

import com.ca.BrightStor.DataModel.DataTable;
import com.ca.BrightStor.DataModel.SQLResult;
import com.ca.brightstor.arcserve.management.UserInfo;
import com.ca.brightstor.arcserve.services.ObjectName;
import com.ca.brightstor.arcserve.services.ServiceLocator;
import com.ca.brightstor.arcserve.xmlmanagementprovider.IXMLManagementProvider;

import java.net.ServerSocket;
import java.rmi.NoSuchObjectException;
import java.rmi.registry.LocateRegistry;
import java.util.Locale;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

/**
 * The only test class that starts the service: a JVM holds one RMI registry.
 */
public class ManagementServerLocatorImplTest
{
    private static final ObjectName PLAIN = new ObjectName("service=PlainProvider");
    private static ManagementServerLocator server;

    @BeforeClass
    public static void startServer() throws Exception
    {
        // Binding port 0 lets the OS pick a free port; the socket is closed so the registry
        // started by main can bind that same port.
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        ManagementServerLocatorImpl.main(new String[]{"" + socket.getLocalPort()});
        server = (ManagementServerLocator) LocateRegistry.getRegistry("localhost", socket.getLocalPort())
            .lookup("ManagementServerLocator");
    }

    private static ServiceLocator login() throws Exception
    {
        return server.login("Windows", "localhost", "0", new UserInfo("admin", "admin"), Locale.US);
    }

    @Test
    public void testClientLogsInAndQueries() throws Exception
    {
        ServiceLocator locator = login();
        IXMLManagementProvider provider = (IXMLManagementProvider) locator.requestServiceMBean(PLAIN);
        // Double quotes delimit string tokens in this SQL dialect, so both the source _ENTITIES
        // and the compared value WhoAmI are written as quoted strings.
        SQLResult result = provider.queryDT("select Name from \"_ENTITIES\" where Name=\"WhoAmI\"");
        assertNull(result.getError());
        DataTable entities = (DataTable) result.getValue();
        assertEquals(1, entities.getRows().getCount());
        assertEquals("WhoAmI", entities.getRows().getItem(0).getItem("Name"));
        // The command's result must be the user name given at login.
        assertEquals("admin", provider.queryDT("execute \"WhoAmI\"").getValue());
        locator.close();
    }

    @Test
    public void testCloseReleasesTheSessionOnly() throws Exception
    {
        ServiceLocator closed = login();
        ServiceLocator open = login();
        IXMLManagementProvider gone = (IXMLManagementProvider) closed.requestServiceMBean(PLAIN);
        IXMLManagementProvider kept = (IXMLManagementProvider) open.requestServiceMBean(PLAIN);
        closed.close();
        try {
            // RMI raises NoSuchObjectException when the target object has been unexported, so
            // reaching the catch is the passing path here and below.
            gone.queryDT("execute \"WhoAmI\"");
            fail("the closed session's provider must be unexported");
        } catch (NoSuchObjectException ex) {
        }
        try {
            closed.getClientLocale();
            fail("the closed session must be unexported");
        } catch (NoSuchObjectException ex) {
        }
        // Closing the first session must leave the second session's provider answering.
        assertEquals("admin", kept.queryDT("execute \"WhoAmI\"").getValue());
        open.close();
    }
}
