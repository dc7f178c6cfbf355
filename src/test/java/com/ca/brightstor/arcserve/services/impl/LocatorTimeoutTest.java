/*
 * Checks the idle timeout of RPC locators: a session untouched for longer than the timeout is
 * unexported together with its provider, while calls made often enough keep it alive until they
 * stop. Locators are built directly rather than through the registry and turned into stubs, so
 * every call goes through RMI. The whole class is skipped when no positive timeout property is
 * set.
 */
package com.ca.brightstor.arcserve.services.impl;

import com.ca.brightstor.arcserve.management.UserInfo;
import com.ca.brightstor.arcserve.services.ObjectName;
import com.ca.brightstor.arcserve.services.ServiceLocator;
import com.ca.brightstor.arcserve.services.impl.rpc.ServiceLocatorRpcImpl;
import com.ca.brightstor.arcserve.xmlmanagementprovider.IXMLManagementProvider;

import java.rmi.NoSuchObjectException;
import java.rmi.server.RemoteObject;
import java.util.Locale;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Runs in the surefire execution that sets -Dtimeout=1000 (ms); the timeout is read once per JVM.
 */
public class LocatorTimeoutTest
{
    private static final ObjectName PLAIN = new ObjectName("service=PlainProvider");
    private static final String WHO = "execute \"WhoAmI\"";

    @BeforeClass
    public static void needsTimeout()
    {
        // Long.getLong returns the default 0 when the property is unset or not a number, and the
        // failed assumption then skips every test.
        Assume.assumeTrue(Long.getLong("timeout", 0L).longValue() > 0);
    }

    private static ServiceLocator login() throws Exception
    {
        ServiceLocatorRpcImpl locator = new ServiceLocatorRpcImpl("Windows", "localhost", "0", new UserInfo("admin", "admin"), Locale.US, false);
        // toStub works only for an exported object and returns its stub, so calls on the result go
        // over RMI to the locator.
        return (ServiceLocator) RemoteObject.toStub(locator);
    }

    /* Waits past the timeout, so no poll meets the release, then polls the provider's stub for five seconds. */
    private static boolean released(IXMLManagementProvider provider) throws Exception
    {
        Thread.sleep(1500);
        // After the 1500 ms wait, polls run every 100 ms for up to 5000 ms, about 50 tries, and
        // the first NoSuchObjectException counts as released.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            try {
                provider.getServID();
            } catch (NoSuchObjectException ex) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    @Test
    public void testIdleSessionIsReleased() throws Exception
    {
        ServiceLocator locator = login();
        IXMLManagementProvider provider = (IXMLManagementProvider) locator.requestServiceMBean(PLAIN);
        assertEquals("admin", provider.queryDT(WHO).getValue());
        assertTrue(released(provider));
        try {
            locator.getClientLocale();
            fail("the idle locator must be unexported");
        } catch (NoSuchObjectException ex) {
        }
    }

    @Test
    public void testCallsKeepTheSessionAlive() throws Exception
    {
        ServiceLocator locator = login();
        IXMLManagementProvider provider = (IXMLManagementProvider) locator.requestServiceMBean(PLAIN);
        // Eight calls 250 ms apart span about 2000 ms, twice the 1000 ms timeout, so the provider
        // survives only if each call restarts the idle clock.
        for (int i = 0; i < 8; i++) {
            Thread.sleep(250);
            assertEquals("admin", provider.queryDT(WHO).getValue());
        }
        // Once the calls stop, the session must still be released like an idle one.
        assertTrue(released(provider));
    }
}
