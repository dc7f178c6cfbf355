/*
 * Tests command execution and callbacks on the FilesProvider through an RPC locator. It covers
 * named parameters bound to resolver method arguments, error results from commands, callback
 * delivery and stopping, a failing callback being dropped, release of everything at server stop,
 * the client locale and tables built from objects. Each test gets a fresh locator and provider in
 * setUp, and tearDown closes the locator. Recorder stores every callback's header and value, plus
 * the thread that delivered DATA, so tests can check that a monitor thread has ended.
 * FileResolver.CONTROLLERS shows whether a watch key's controller is still registered.
 */
package com.ca.brightstor.arcserve.xmlmanagementprovider;

import com.ca.BrightStor.DataModel.DataTable;
import com.ca.BrightStor.DataModel.SQLResult;
import com.ca.brightstor.arcserve.management.ICallBack;
import com.ca.brightstor.arcserve.management.UserInfo;
import com.ca.brightstor.arcserve.management.exception.ProviderException;
import com.ca.brightstor.arcserve.services.ObjectName;
import com.ca.brightstor.arcserve.services.impl.ServiceLocatorImpl;
import com.ca.brightstor.arcserve.services.impl.rpc.ServiceLocatorRpcImpl;
import com.ca.brightstor.arcserve.xmlmanagementprovider.fixture.FileResolver;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class XMLCommandProviderTest
{
    // A stuck callback thread must fail its test, set-up and clean-up included, not hang the run.
    @Rule
    public Timeout timeout = Timeout.seconds(20);

    private ServiceLocatorRpcImpl locator;
    private IXMLManagementProvider provider;

    @Before
    public void setUp() throws Exception
    {
        // Port "7001" is what the Port command echoes back in commandRules.
        locator = new ServiceLocatorRpcImpl("Windows", "localhost", "7001", new UserInfo("admin", "admin"), Locale.US, true);
        provider = (IXMLManagementProvider) locator.requestServiceMBean(new ObjectName("service=FilesProvider"));
    }

    @After
    public void tearDown() throws Exception
    {
        locator.close();
    }

    private Object execute(String sql) throws Exception
    {
        // Fails the test with the error in its message whenever the result carries an error, and
        // otherwise returns the value.
        SQLResult result = provider.queryDT(sql);
        assertNull(sql + ": " + result.getError(), result.getError());
        return result.getValue();
    }

    static class Recorder implements ICallBack
    {
        /**
         * headers and values are parallel lists, where index i of one belongs with index i of the
         * other. Every access is synchronized because callbacks arrive on monitor threads while
         * the test thread reads.
         */
        private final List headers = new ArrayList();
        private final List values = new ArrayList();
        private final boolean failing;
        /**
         * Volatile because a callback thread writes it and the test thread reads it.
         */
        volatile Thread thread;

        Recorder(boolean failing)
        {
            this.failing = failing;
        }

        public synchronized void invoke(String header, SQLResult data) throws RemoteException
        {
            headers.add(header);
            values.add(data.getValue());
            // Only DATA calls record the thread, so a recorder that received only CACHE keeps
            // thread null.
            if (header.equals("DATA")) {
                thread = Thread.currentThread();
            }
            // The failing recorder throws after recording, so count still includes the failed
            // deliveries.
            if (failing) {
                throw new RemoteException("client gone");
            }
        }

        synchronized int count()
        {
            return headers.size();
        }

        /* The value of the first call with that header, or null. */
        synchronized Object first(String header)
        {
            int index = headers.indexOf(header);
            return index < 0 ? null : values.get(index);
        }
    }

    private static void waitFor(Recorder recorder, int count) throws InterruptedException
    {
        // Polls every 10 ms for up to 5 s and returns quietly on timeout, leaving the assertion
        // that follows to report the failure.
        for (long end = System.currentTimeMillis() + 5000; recorder.count() < count && System.currentTimeMillis() < end;) {
            Thread.sleep(10);
        }
    }

    @Test
    public void commandsCallResolverMethodsWithNamedParameters() throws Exception
    {
        // The result has the form name:count:mode. Parameters bind by name in any order, a
        // left-out Count gives 1, and Mode is accepted both as a constant name ("FAST") and as a
        // code ("1" gives SLOW).
        assertEquals("a.txt:1:FAST", execute("execute \"Copy\" Name=\"a.txt\", Mode=\"FAST\""));
        assertEquals("b.txt:3:SLOW", execute("execute \"Copy\" Mode=\"1\", Count=3, Name=\"b.txt\""));
        // A left-out CodeEnum parameter takes its DefaultValue's constant.
        assertEquals("c.txt:1:SLOW", execute("execute \"Copy\" Name=\"c.txt\""));
    }

    @Test
    public void commandRules() throws Exception
    {
        // The Fail command's result carries a ProviderException and the error code taken from its
        // Code parameter, 42.
        SQLResult failed = provider.queryDT("execute \"Fail\" Code=42");
        assertTrue(failed.getError() instanceof ProviderException);
        assertEquals(42, failed.getErrorCode());

        // The jobscript value keeps its inner quotes, running to the last quote. Mode falls back
        // to FAST here.
        assertEquals("a|FAST|echo \"hi\"", execute("execute \"RunJob\" Name=\"a\", jobscript=\"echo \"hi\"\""));

        // An unknown command comes back as an error with a null value, not as a thrown exception.
        SQLResult unknown = provider.queryDT("execute \"Nothing\" Name=\"a\"");
        assertNotNull(unknown.getError());
        assertNull(unknown.getValue());

        assertEquals("7001", execute("execute \"Port\""));
    }

    @Test
    public void callbacksReceiveMonitorDataUntilStopped() throws Exception
    {
        Recorder first = new Recorder(false);
        assertEquals("k1", provider.queryDT("execute \"Watch\" Key=\"k1\"", first).getValue());
        waitFor(first, 1);
        // The first DATA delivery carries the value 1.
        assertEquals(Integer.valueOf(1), first.first("DATA"));

        Recorder second = new Recorder(false);
        provider.queryDT("execute \"Watch\" Key=\"k1\"", second);
        // A second watch on the same key gets a CACHE call with the latest value before queryDT
        // returns, since the check has no wait.
        assertTrue(((Integer) second.first("CACHE")).intValue() >= 1);

        provider.stopCallBack(first);
        // Stopping the first callback leaves the monitor thread alive while the second still
        // listens. Stopping the second ends the thread and removes key k1.
        assertTrue(first.thread.isAlive());
        provider.stopCallBack(second);
        assertFalse(first.thread.isAlive());
        assertFalse(FileResolver.CONTROLLERS.containsKey("k1"));
    }

    @Test
    public void callbackRules() throws Exception
    {
        // Watch without a callback is an error, and no controller is left under k2.
        SQLResult missing = provider.queryDT("execute \"Watch\" Key=\"k2\"");
        assertNotNull(missing.getError());
        assertFalse(FileResolver.CONTROLLERS.containsKey("k2"));

        // A callback that keeps failing is tried three times, then dropped with its thread.
        Recorder failing = new Recorder(true);
        provider.queryDT("execute \"Watch\" Key=\"k3\"", failing);
        waitFor(failing, 3);
        // Waits up to 5 s for the monitor thread to end after the third failed delivery.
        for (long end = System.currentTimeMillis() + 5000; failing.thread.isAlive() && System.currentTimeMillis() < end;) {
            Thread.sleep(10);
        }
        assertFalse(failing.thread.isAlive());
        // Exactly three calls, so no fourth delivery was tried.
        assertEquals(3, failing.count());
        assertFalse(FileResolver.CONTROLLERS.containsKey("k3"));
    }

    @Test
    public void stopDuringMonitorWorkEndsTheThread() throws Exception
    {
        Recorder recorder = new Recorder(false);
        // The stop is sent 100 ms after the first event, with the monitor started with Work=200.
        // The assertions right after it, with no wait, check that stopCallBack returns only once
        // the thread has ended and the key is gone.
        provider.queryDT("execute \"Watch\" Key=\"k4\", Work=200", recorder);
        waitFor(recorder, 1);
        Thread.sleep(100);
        provider.stopCallBack(recorder);
        assertFalse(recorder.thread.isAlive());
        assertFalse(FileResolver.CONTROLLERS.containsKey("k4"));
    }

    @Test
    public void serverStopReleasesEveryProvider() throws Exception
    {
        Recorder recorder = new Recorder(false);
        provider.queryDT("execute \"Watch\" Key=\"k5\"", recorder);
        waitFor(recorder, 1);
        // What the server's shutdown hook runs.
        Field register = ServiceLocatorImpl.class.getDeclaredField("register");
        register.setAccessible(true);
        Method releaseAllProviders = register.getType().getDeclaredMethod("releaseAllProviders");
        releaseAllProviders.setAccessible(true);
        releaseAllProviders.invoke(register.get(null));
        // No wait is made, so the release must have ended the monitor thread before returning.
        assertFalse(recorder.thread.isAlive());
        assertFalse(FileResolver.CONTROLLERS.containsKey("k5"));
    }

    @Test
    public void clientLocaleReachesTheResolver() throws Exception
    {
        provider.setClientLocale(Locale.FRANCE);
        assertEquals(Locale.FRANCE, provider.getClientLocale());
        // The ClientLocale command shows the resolver sees the provider's locale as
        // Locale.toString, "fr_FR".
        assertEquals("fr_FR", execute("execute \"ClientLocale\""));
        try {
            // A null locale must be refused with RemoteException, and the previous locale must
            // stay.
            provider.setClientLocale(null);
            fail("null locale accepted");
        } catch (RemoteException ex) {
            assertEquals(Locale.FRANCE, provider.getClientLocale());
        }
    }

    @Test
    public void resolverBuildsResultTableFromObjects() throws Exception
    {
        // The Table command returns 4 rows of 4 columns with Name as primary key. Row 2 is c.txt
        // with Twice 60.
        DataTable table = (DataTable) execute("execute \"Table\"");
        assertEquals(4, table.getRows().getCount());
        assertEquals(4, table.getColumns().getCount());
        assertEquals("c.txt", table.getRows().getItem(2).getItem("Name"));
        assertEquals(Integer.valueOf(60), table.getRows().getItem(2).getItem("Twice"));
        assertEquals("Name", table.getPrimaryKey()[0].getColumnName());
    }
}
