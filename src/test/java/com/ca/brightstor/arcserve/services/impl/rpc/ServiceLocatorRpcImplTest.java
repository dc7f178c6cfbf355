/*
 * Tests the RPC service locator. It covers login by user name and password or by host equivalence,
 * and requesting and releasing provider MBeans over RMI. It also covers loading a provider XML
 * written after start-up, refusing unknown names and names that leave the providers directory, and
 * passing the client locale on to providers. Each locator runs on localhost with port "0", and
 * whoAmI turns it into an RMI stub so that calls take the remote path. PROVIDERS is built when the
 * class loads, so the providers_metadata_path system property must be set by then, because new
 * File(null) throws NullPointerException.
 */
package com.ca.brightstor.arcserve.services.impl.rpc;

import com.ca.BrightStor.DataModel.DataTable;
import com.ca.brightstor.arcserve.management.EquivInfo;
import com.ca.brightstor.arcserve.management.UserInfo;
import com.ca.brightstor.arcserve.management.exception.ManagementException;
import com.ca.brightstor.arcserve.management.exception.ManagementLoginException;
import com.ca.brightstor.arcserve.services.ObjectName;
import com.ca.brightstor.arcserve.services.ServiceLocator;
import com.ca.brightstor.arcserve.services.impl.ServiceLocatorImpl;
import com.ca.brightstor.arcserve.xmlmanagementprovider.IXMLManagementProvider;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.server.RemoteObject;
import java.util.Locale;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class ServiceLocatorRpcImplTest
{
    private static final UserInfo ADMIN = new UserInfo("admin", "admin");
    private static final ObjectName PLAIN = new ObjectName("service=PlainProvider");
    private static final File PROVIDERS = new File(System.getProperty("providers_metadata_path"));

    /**
     * Builds a locator whose last constructor flag is true, where the login tests pass false. The
     * tests that use it call it directly rather than through an RMI stub.
     */
    private static ServiceLocatorRpcImpl internal() throws Exception
    {
        return new ServiceLocatorRpcImpl("Windows", "localhost", "0", ADMIN, Locale.US, true);
    }

    /* Asks the exported locator, over RMI, for a provider and for the session's user name. */
    private static String whoAmI(ServiceLocatorImpl locator) throws Exception
    {
        // toStub throws NoSuchObjectException unless the locator is already exported, so this
        // relies on the constructor having exported it.
        ServiceLocator remote = (ServiceLocator) RemoteObject.toStub(locator);
        IXMLManagementProvider provider = (IXMLManagementProvider) remote.requestServiceMBean(PLAIN);
        // The WhoAmI command answers with the session's user name as the result value, which is
        // how the login tests check who got in.
        return (String) provider.queryDT("execute \"WhoAmI\"").getValue();
    }

    @Test
    public void testUserLogin() throws Exception
    {
        ServiceLocatorRpcImpl locator = new ServiceLocatorRpcImpl("Windows", "localhost", "0", ADMIN, Locale.US, false);
        assertEquals("admin", whoAmI(locator));
        // Each locator is closed before the next one is built on the same host.
        locator.close();
        // The two refused credentials are a wrong password and an empty user name. Each
        // constructor must throw ManagementException("Login error"), so no locator is left open
        // that would need closing.
        UserInfo[] refused = {new UserInfo("admin", "wrong"), new UserInfo("", "admin")};
        for (int i = 0; i < refused.length; i++) {
            try {
                new ServiceLocatorRpcImpl("Windows", "localhost", "0", refused[i], Locale.US, false);
                fail("login of '" + refused[i].getName() + "' must be refused");
            } catch (ManagementException ex) {
                assertEquals("Login error", ex.getMessage());
            }
        }
    }

    @Test
    public void testEquivalenceLogin() throws Exception
    {
        EquivInfo listed = new EquivInfo("client", "127.0.0.1", "admin");
        ServiceLocatorRpcImpl locator = new ServiceLocatorRpcImpl("Windows", "localhost", "0", listed, Locale.US, false);
        assertEquals("admin", whoAmI(locator));
        locator.close();
        // A client name containing double quotes must still log in. That locator is closed at
        // once.
        EquivInfo quoted = new EquivInfo("the \"lab\" pc", "127.0.0.1", "admin");
        new ServiceLocatorRpcImpl("Windows", "localhost", "0", quoted, Locale.US, false).close();
        try {
            // A user not listed for that client and address is refused with
            // ManagementLoginException, which also carries the primary server's name.
            new ServiceLocatorRpcImpl("Windows", "localhost", "0", new EquivInfo("client", "127.0.0.1", "nobody"), Locale.US, false);
            fail("an unlisted user must be refused");
        } catch (ManagementLoginException ex) {
            assertEquals("Check equiv failed", ex.getMessage());
            // The host-service stand-in lists localhost in primaries.properties.
            assertEquals("primary-server", ex.getPrimaryServer());
        }
    }

    @Test
    public void testRequestAndRelease() throws Exception
    {
        ServiceLocatorRpcImpl locator = new ServiceLocatorRpcImpl("Windows", "localhost", "0", ADMIN, Locale.US, false);
        // The nanoTime suffix gives a provider name the locator cannot have loaded earlier, so
        // requesting it has to read the XML at request time.
        File late = new File(PROVIDERS, "PlainLate" + System.nanoTime() + ".xml");
        try {
            // Over RMI, as a client releases it; a release only sometimes met a call still counted.
            ServiceLocator remote = (ServiceLocator) RemoteObject.toStub(locator);
            // Ten rounds of request, query and release through the same stub give the
            // timing-dependent release several chances to show.
            for (int i = 0; i < 10; i++) {
                IXMLManagementProvider plain = (IXMLManagementProvider) remote.requestServiceMBean(PLAIN);
                assertEquals("admin", plain.queryDT("execute \"WhoAmI\"").getValue());
                remote.releaseServiceMBean(PLAIN, plain);
                // Any call on a released provider's stub must throw NoSuchObjectException. The
                // empty catch is the passing path.
                try {
                    plain.getServID();
                    fail("a released provider must be unexported");
                } catch (NoSuchObjectException ex) {
                }
            }
            // The file is written after the locator has started. It declares one command entity,
            // Late, under a provider class from the test resolvers.
            Files.writeString(late.toPath(), "<Provider Name=\"Late\" Class=\"com.ca.brightstor.arcserve.services.PlainResolver\">"
                + "<Late Type=\"Command\"/></Provider>");
            // The service name is the file name without ".xml", e.g. PlainLate123.xml gives
            // "service=PlainLate123".
            ObjectName name = new ObjectName("service=" + late.getName().replace(".xml", ""));
            IXMLManagementProvider provider = (IXMLManagementProvider) locator.requestServiceMBean(name);
            // The _ENTITIES metadata table lists the provider's entities, so a single row named
            // Late shows that the new file was the one read.
            DataTable entities = (DataTable) provider.queryDT("select Name from \"_ENTITIES\"").getValue();
            assertEquals(1, entities.getRows().getCount());
            assertEquals("Late", entities.getRows().getItem(0).getItem("Name"));
        } finally {
            late.delete();
            locator.close();
        }
    }

    @Test
    public void testUnknownAndOutsideServicesAreRefused() throws Exception
    {
        ServiceLocatorRpcImpl locator = internal();
        // A copy of PlainProvider.xml sits one directory above the providers directory, so
        // "../PlainOutside" would reach a real, loadable file if the path were followed.
        File outside = new File(PROVIDERS.getParentFile(), "PlainOutside.xml");
        Files.copy(new File(PROVIDERS, "PlainProvider.xml").toPath(), outside.toPath(), StandardCopyOption.REPLACE_EXISTING);
        try {
            // names and errors pair by index. The unknown name must fail to load, and the name
            // leaving the directory must find no service, each with its own exact message.
            String[] names = {"service=NoSuchProvider", "service=../PlainOutside"};
            String[] errors = {"Dynamically load the new service failed!", "No accroding service available!"};
            for (int i = 0; i < names.length; i++) {
                try {
                    locator.requestServiceMBean(new ObjectName(names[i]));
                    fail(names[i] + " must be refused");
                } catch (RemoteException ex) {
                    assertEquals(errors[i], ex.getMessage());
                }
            }
        } finally {
            outside.delete();
        }
    }

    @Test
    public void testClientLocale() throws Exception
    {
        ServiceLocatorRpcImpl locator = internal();
        // The locale is set before the request, and the provider must report the locator's locale.
        locator.setClientLocale(Locale.GERMANY);
        IXMLManagementProvider provider = (IXMLManagementProvider) locator.requestServiceMBean(PLAIN);
        assertEquals(Locale.GERMANY, provider.getClientLocale());
        try {
            // A null locale must be refused with RemoteException, and the locale set earlier must
            // stay in place.
            locator.setClientLocale(null);
            fail("a null locale must be refused");
        } catch (RemoteException ex) {
            assertEquals(Locale.GERMANY, locator.getClientLocale());
        }
    }
}
