/*
 * Tests the socket service locator on loopback addresses against two kinds of backend. One is a
 * real BackendServer running in a thread, used for a provider query. The others are counting
 * server sockets that accept connections and never reply, used to count the connections the
 * locator's pool opens. The tests cover serving a provider, stopping a callback while events
 * stream in, many concurrent logins on one pool, refusing an unreachable backend without pooling
 * it, and opening a new connection when the pooled ones are full.
 */
package com.ca.brightstor.arcserve.services.impl.socket;

import com.ca.BrightStor.DataModel.DataTable;
import com.ca.BrightStor.DataModel.SQLResult;
import com.ca.brightstor.arcserve.management.ICallBack;
import com.ca.brightstor.arcserve.management.UserInfo;
import com.ca.brightstor.arcserve.management.exception.ManagementException;
import com.ca.brightstor.arcserve.services.IRMIServiceMBean;
import com.ca.brightstor.arcserve.services.ObjectName;
import com.ca.brightstor.arcserve.xmlmanagementprovider.IXMLManagementProvider;
import com.ca.brightstor.arcserve.xmlmanagementprovider.socket.XMLManagementSocketProvider;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import stub.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Pools live per host name for the whole JVM, so each test has a loopback name of its own; see conf/mgmt.properties.
 */
public class ServiceLocatorSocketImplTest
{
    private static final UserInfo ADMIN = new UserInfo("admin", "admin");
    private static final ObjectName PLAIN = new ObjectName("service=PlainProvider");

    /**
     * Binding to port 0 lets the system pick an unused port. The socket is closed again so the
     * port is free for the backend, or stays closed for the refusal test. getLocalPort still
     * reports the bound port after close.
     */
    private static int freePort() throws IOException
    {
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        return socket.getLocalPort();
    }

    /* A connection is queued before the request returns, so this counts every one opened since the last call. */
    private static int accepted(ServerSocket backend) throws IOException
    {
        // Accepts and closes connections until accept waits 200 ms with nothing queued and throws
        // SocketTimeoutException. For example, two queued connections give a count of 2 on that
        // timeout.
        int count = 0;
        try {
            while (true) {
                backend.accept().close();
                count++;
            }
        } catch (SocketTimeoutException ex) {
            return count;
        }
    }

    private static ServerSocket countingBackend() throws IOException
    {
        // The socket never reads or writes, so a connection is only accepted and never answered.
        ServerSocket backend = new ServerSocket(0);
        // This 200 ms timeout is what ends the loop in accepted.
        backend.setSoTimeout(200);
        return backend;
    }

    @Test
    public void testUnixLocatorServesProviders() throws Exception
    {
        final String port = "" + freePort();
        // BackendServer.main blocks, so it runs in a daemon thread. An IOException there is
        // dropped, and the connection loop below then reports the failure.
        Thread backend = new Thread()
        {
            public void run()
            {
                try {
                    BackendServer.main(new String[]{port});
                } catch (IOException ex) {
                }
            }
        };
        backend.setDaemon(true);
        backend.start();
        // Tries to connect up to 51 times, 100 ms apart (about 5 s), until the backend listens.
        // The 51st failure rethrows its IOException.
        for (int i = 0; ; i++) {
            try {
                new Socket("localhost", Integer.parseInt(port)).close();
                break;
            } catch (IOException ex) {
                if (i == 50)
                    throw ex;
                Thread.sleep(100);
            }
        }
        ServiceLocatorSocketImpl locator = new ServiceLocatorSocketImpl("Unix", "localhost", port, ADMIN, Locale.US, false);
        XMLManagementSocketProvider provider = (XMLManagementSocketProvider) locator.requestServiceMBean(PLAIN);
        DataTable entities = (DataTable) provider.queryDT("select Name from \"_ENTITIES\"").getValue();
        // The first row of the provider's _ENTITIES table is the WhoAmI command.
        assertEquals("WhoAmI", entities.getRows().getItem(0).getItem("Name"));
        assertTrue(provider.getSessionComm().isConnected());
        locator.close();
    }

    @Test
    public void testCallbackStopsWhileEventsArrive() throws Exception
    {
        ServerSocket backend = countingBackend();
        ServiceLocatorSocketImpl locator = new ServiceLocatorSocketImpl("Unix", "127.0.0.3", "" + backend.getLocalPort(), ADMIN, Locale.US, true);
        final IXMLManagementProvider provider = (IXMLManagementProvider) locator.requestServiceMBean(new ObjectName("service=EventsProvider"));
        final AtomicInteger events = new AtomicInteger();
        final ICallBack callback = new ICallBack()
        {
            public void invoke(String header, SQLResult data)
            {
                events.incrementAndGet();
            }
        };
        // Watch returns the name of the controller it registered, "events".
        assertEquals("events", provider.queryDT("execute \"Watch\"", callback).getValue());
        // The test waits for at least 100 events so that the feeder is busy when the stop is sent.
        while (events.get() < 100) {
            Thread.sleep(1);
        }
        // Stopping from its own thread lets join(5000) detect a stop that blocks, rather than
        // hanging the test.
        Thread stop = new Thread()
        {
            public void run()
            {
                try {
                    provider.stopCallBack(callback);
                } catch (RemoteException ex) {
                }
            }
        };
        stop.setDaemon(true);
        stop.start();
        stop.join(5000);
        assertFalse("the stop must not wait for the events' session", stop.isAlive());
        backend.close();
    }

    @Test
    public void testConcurrentLoginsShareThePool() throws Exception
    {
        ServerSocket backend = countingBackend();
        final String port = "" + backend.getLocalPort();
        // A synchronized list, because eight threads may add to it at once.
        final List failures = Collections.synchronizedList(new ArrayList());
        // 8 threads each create and close 20 locators, 160 logins in all on the pool for
        // 127.0.0.4.
        Thread[] logins = new Thread[8];
        for (int t = 0; t < logins.length; t++) {
            logins[t] = new Thread()
            {
                public void run()
                {
                    try {
                        for (int i = 0; i < 20; i++)
                            new ServiceLocatorSocketImpl("Unix", "127.0.0.4", port, ADMIN, Locale.US, false).close();
                    } catch (Exception ex) {
                        failures.add(ex);
                    }
                }
            };
            logins[t].start();
        }
        for (int t = 0; t < logins.length; t++)
            logins[t].join();
        // Comparing against "[]" puts any collected exceptions into the failure message.
        assertEquals("[]", failures.toString());
        backend.close();
    }

    @Test
    public void testUnreachableBackendIsRefusedAndNotPooled() throws Exception
    {
        try {
            // The port from freePort has nothing listening, so the login must fail with a message
            // naming the host.
            new ServiceLocatorSocketImpl("Unix", "127.0.0.2", "" + freePort(), ADMIN, Locale.US, true);
            fail("a closed port must be refused");
        } catch (ManagementException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().startsWith("Could not open the socket connection with server:127.0.0.2"));
        }
        ServerSocket backend = countingBackend();
        // After the refused login, a login to a working backend on the same host must open exactly
        // one connection. The failed connection was not reused from the pool.
        new ServiceLocatorSocketImpl("Unix", "127.0.0.2", "" + backend.getLocalPort(), ADMIN, Locale.US, true);
        assertEquals(1, accepted(backend));
        backend.close();
    }

    @Test
    public void testPoolOpensAConnectionWhenAllAreFull() throws Exception
    {
        ServerSocket backend = countingBackend();
        ServiceLocatorSocketImpl locator = new ServiceLocatorSocketImpl("Unix", "127.0.0.1", "" + backend.getLocalPort(), ADMIN, Locale.US, true);
        // The login itself opens one connection.
        assertEquals(1, accepted(backend));
        IRMIServiceMBean first = locator.requestServiceMBean(PLAIN);
        locator.requestServiceMBean(PLAIN);
        assertEquals(0, accepted(backend));
        locator.requestServiceMBean(PLAIN);
        assertEquals(1, accepted(backend));
        // Releasing the first provider frees its place, so the next request opens no connection.
        locator.releaseServiceMBean(PLAIN, first);
        locator.requestServiceMBean(PLAIN);
        assertEquals(0, accepted(backend));
        backend.close();
    }
}
