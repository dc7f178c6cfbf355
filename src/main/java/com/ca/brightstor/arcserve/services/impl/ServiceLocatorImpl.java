/*
 * Per-client session object that hands out provider beans, tracks them, and frees them on release,
 * close, idle timeout or JVM shutdown. The static block and init() read the provider metadata
 * directory once, loading each XML descriptor into beanMetaData and an empty bean map in the
 * single shared BeanRegister. That register creates beans through the requesting session's
 * initializeInstances and keys them by a global sequence ID. Each session records the IDs it
 * obtained in beansIDList so close() or its timer task can hand them back to releaseBeans. Both
 * validate overloads build a temporary security provider, call its queryDT by reflection, then
 * release and unexport it.
 */
package com.ca.brightstor.arcserve.services.impl;

import com.ca.BrightStor.DataModel.SQLResult;
import com.ca.brightstor.arcserve.management.EquivInfo;
import com.ca.brightstor.arcserve.management.UserInfo;
import com.ca.brightstor.arcserve.management.exception.ManagementException;
import com.ca.brightstor.arcserve.management.exception.ManagementLoginException;
import com.ca.brightstor.arcserve.management.server.CAUnicastRemoteObject;
import com.ca.brightstor.arcserve.management.server.ManagementServerLocatorImpl;
import com.ca.brightstor.arcserve.management.server.ResourceGC;
import com.ca.brightstor.arcserve.management.ssl.Configuration;
import com.ca.brightstor.arcserve.management.xml.XMLProviderMetaData;
import com.ca.brightstor.arcserve.services.IRMIServiceMBean;
import com.ca.brightstor.arcserve.services.ObjectName;
import com.ca.brightstor.arcserve.services.ServiceLocator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public abstract class ServiceLocatorImpl implements ServiceLocator, ResourceGC
{
    private static final Logger logger = Logger.getLogger(ServiceLocatorImpl.class);
    /*The VM time out period.*/
    private static final long TIMEOUT;
    /*False if the timeout is not positive, then the VM won't dispose the unused resources.*/
    private static boolean TIMEOUT_NEEDED;
    /*The configuration path. Must be set when start BEServer.
    If can't find an readable path, the locator will shutdown.*/
    private static final String providers_metadata_dir;
    /**
     * Set by init() only after every descriptor has loaded, so a failed init can run again.
     */
    private static boolean init_already = false;
    private static final String BEAN_SEQ_HEADER = "Provider_SEQ:";
    /**
     * IDs are BEAN_SEQ_HEADER plus this counter, shared by all services, so the first bean ever
     * created gets "Provider_SEQ:1000000".
     */
    private static int sequenceID = 1000000;
    /**
     * Service name, which is the descriptor file name without ".xml", mapped to its parsed
     * XMLProviderMetaData.
     */
    private static Map beanMetaData = new HashMap();
    /**
     * The one pool shared by all sessions; created by the first constructor call and also used as
     * the monitor held while the pool changes.
     */
    private static BeanRegister register;
    /**
     * Guards only the creation of register, because register cannot be locked before it exists.
     */
    private static Object lock = new Object();

    /**
     * Runs at class load: a missing or blank metadata path ends the JVM with status -1, and a
     * timeout of zero or less turns every timer method into a no-op.
     */
    static
    {
        //Read Providers metadata path
        providers_metadata_dir = System.getProperty("providers_metadata_path");
        if (providers_metadata_dir == null || providers_metadata_dir.trim().equals("")) {
            logger.error("Providers' metadata path must be provided!");
            logger.info("It is defined by a VM parameter named -Dproviders_metadata_path");
            System.exit(-1);
        }
        //Read Timeout Specified property from property file
        TIMEOUT = Configuration.getTimeout();
        logger.info("property [timeout] :" + TIMEOUT);
        if (TIMEOUT <= 0)
            TIMEOUT_NEEDED = false;
        else
            TIMEOUT_NEEDED = true;
    }

    protected ServiceLocatorImpl()
    {
        /*The server can only instantiate one bean list.
        The access to the bean list should be synchronized.*/
        synchronized (lock) {
            // Every session construction passes here, but only the first creates the pool and
            // installs the hook; the hook calls releaseResources on that first instance only,
            // which is the stub made by init() when init runs first.
            if (register == null) {
                register = new BeanRegister();
                /*If the system exits, releaseAllProviders should be invoked*/
                Thread shutdownHook = new Thread()
                {
                    public void run()
                    {
                        register.releaseAllProviders();
                        releaseResources();
                    }
                };
                Runtime.getRuntime().addShutdownHook(shutdownHook);
            }
        }

    }

    /* Timer instance used to schedule when the time out thread runs. */
    private Timer timeoutTimer;

    /**
     * Start Timer. The timer will schedule time out after a specified time.
     */
    public synchronized void startTimeoutThread()
    {
        // The timer field is overwritten here, so requestServiceMBean, releaseServiceMBean and
        // restartTimeoutThread stop the old timer before calling this.
        if (!TIMEOUT_NEEDED)
            return;
        logger.debug("Timeout Thread Start by " + this);
        timeoutTimer = new Timer(true);//be on daemon
        TimerTask task = new TimerTask()
        {
            public void run()
            {
                logger.debug("Start to clean the occupied resources because of timeout!");
                // Runs once on the daemon timer thread after TIMEOUT milliseconds: an external
                // session tries a non-forced unexport, and an already unexported object counts as
                // success; an internal session counts as unexported from the start.
                boolean isUnexported = isInternalCall();
                logger.debug("Needed to unexported : " + ServiceLocatorImpl.this + ": " + !isUnexported);
                if (!isInternalCall()) {
                    try {
                        logger.debug("Start to unexport obj : " + ServiceLocatorImpl.this + " because of timeout!");
                        isUnexported = CAUnicastRemoteObject.doUnexport(ServiceLocatorImpl.this, false);
                        logger.debug("unexport obj : " + ServiceLocatorImpl.this + " sucessfully!");
                    } catch (NoSuchObjectException ex) {
                        isUnexported = true;
                    }
                }
                // Beans are freed and the session is dropped from the server locator even when the
                // unexport failed; the timer is cancelled only when it succeeded.
                synchronized (register) {
                    register.releaseBeans(ServiceLocatorImpl.this, beansIDList);
                }
                ManagementServerLocatorImpl.remove(ServiceLocatorImpl.this);
                if (isUnexported)
                    stopTimeoutThread();
            }
        };
        timeoutTimer.schedule(task, TIMEOUT);
    }

    /**
     * Stop Timer.
     */
    public synchronized void stopTimeoutThread()
    {
        if (!TIMEOUT_NEEDED)
            return;
        logger.debug("Timeout Thread Stop called  by " + this);
        // A second call finds timeoutTimer null and does nothing.
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
            logger.debug("TimeoutThread stoped by " + this);
        }
    }

    /**
     * Restart Timer.
     */
    public synchronized void restartTimeoutThread()
    {
        if (!TIMEOUT_NEEDED)
            return;
        // Cancelling first discards the pending run, so the idle period starts over from now.
        stopTimeoutThread();
        startTimeoutThread();
    }

    /**
     * With this empty default name, validate(EquivInfo) skips its internal-call shortcut until a
     * real name is set.
     */
    protected UserInfo user = new UserInfo("", "");
    protected EquivInfo equiv;
    /**
     * Passed to every provider this session creates.
     */
    protected Locale theClientLocale = Locale.US;
    /**
     * When true, unexport steps are skipped and both validate overloads may return early.
     */
    private boolean internalCall = false;
    /**
     * IDs of beans this session obtained and has not yet released; read by close() and by the
     * timer task.
     */
    private List beansIDList = new ArrayList();

    /**
     * Request the MBean instance specified by the Object Name.
     * @param instanceEntry the objectName of the MBean requested.
     * @return IRMIServiceMBean  remote stub of the MBean requested.
     */
    public synchronized IRMIServiceMBean
    requestServiceMBean(ObjectName instanceEntry)throws RemoteException
    {
        IRMIServiceMBean bean = null;
        try {
            // The idle timer is paused while the pool is used and restarted in finally, so the
            // timeout counts from the end of the last request, whether it succeeded or failed.
            stopTimeoutThread();
            /*Since local beanOnServer are shared in the server
            They can only be allowed to modify in one thread at a time.*/
            synchronized (register) {
                bean = register.getServiceMBean(this, instanceEntry, user, equiv, theClientLocale);
                // The ID is recorded under the same lock as the creation, so a close or timer run
                // that also locks register sees either both or neither.
                beansIDList.add(bean.getServID());
            }
        } catch (ManagementException ex) {
            logger.error("requestServiceMBean", ex);
            // Only the message survives the conversion to RemoteException; the cause is logged
            // just above.
            throw new RemoteException(ex.getMessage());
        } finally {
            startTimeoutThread();
        }
        return bean;
    }

    /**
     * Release the MBean instance specified by the Object Name.
     * @param instanceEntry the objectName of the MBean to release.
     * @param bean the remote stub of the resource to release.
     */
    public synchronized void releaseServiceMBean(ObjectName instanceEntry, IRMIServiceMBean bean)throws RemoteException
    {
        try {
            stopTimeoutThread();
            /*Since local beanOnServer are shared in the server
            They can only be allowed to modify in one thread at a time.*/
            synchronized (register) {
                // The ID reported by the client stub is used both to find the pooled bean and to
                // drop it from this session's list.
                String id = bean.getServID();
                register.releaseServiceMBean(this, instanceEntry, bean);
                beansIDList.remove(id);
            }
        } catch (ManagementException ex) {
            logger.error("releaseServiceMBean", ex);
            throw new RemoteException(ex.getMessage());
        } finally {
            startTimeoutThread();
        }
    }

    /**
     * Close the client session
     */
    public synchronized void close()throws RemoteException
    {
        logger.info("Start to clean the occupied resources because of client's session closing!");
        // Unlike the timer task, this forces the unexport and never restarts the timer, so the
        // session ends for good.
        stopTimeoutThread();
        try {
            if (!isInternalCall())
                CAUnicastRemoteObject.doUnexport(this, true);
        } catch (NoSuchObjectException ex) {
            logger.error("close", ex);
        }
        synchronized (register) {
            register.releaseBeans(this, beansIDList);
        }
        ManagementServerLocatorImpl.remove(this);
    }

    /**
     * User validation for logining to Management Server
     */
    protected boolean validate(UserInfo user)throws ManagementException, RemoteException
    {
        // A missing or empty user name fails before any provider is contacted, even for internal
        // calls.
        if ((user == null) || (user.getName() == null) || (user.getName().length() < 1)) {
            logger.error("Try to connect Backup Server without user credential info");
            throw new ManagementException("Login error");
        }

        if (isInternalCall()) {
            return true;
        }
        //Verify the authority of the User from security provider
        boolean bret = false;
        // The security provider is a fresh bean with ID "-1", outside the pool, so this method
        // releases and unexports it on each path after creating it.
        XMLProviderMetaData securityMetaData = (XMLProviderMetaData) beanMetaData.get("XMLSecurityProviderBean");
        if (securityMetaData != null) {
            IRMIServiceMBean securityProvider = initializeInstances(securityMetaData, "-1",
                user, equiv, theClientLocale);
            SQLResult ret = new SQLResult();
            try {
                // queryDT is found by name on the provider interface and invoked with the login
                // statement; any failure here, including one thrown inside the provider, becomes a
                // "Login error" ManagementException.
                Class providerClass = Class.forName("com.ca.brightstor.arcserve.xmlmanagementprovider.IXMLManagementProvider");
                Method providerQueryMethod = providerClass.getMethod("queryDT", new Class[]{String.class});
                ret = (SQLResult) providerQueryMethod.invoke(securityProvider, new Object[]{"execute \"Login\""});
            } catch (Exception ex) {
                logger.error("validate", ex);
                releaseBeanResourcesInParent(securityProvider);
                throw new ManagementException("Login error" + ex.getMessage());
            }
            this.releaseBeanResources(securityProvider);
            try {
                if (!isInternalCall())
                    CAUnicastRemoteObject.doUnexport(securityProvider, true);
            } catch (Exception ex) {
                logger.debug("Unexport security provider falied", ex);
            }
            // Success needs no error and a Boolean TRUE value; FALSE or an error raises
            // ManagementException.
            if (ret.getError() == null) {
                Boolean v = (Boolean) ret.getValue();
                if (v.booleanValue()) {
                    String securityid = null;
                    // For this exact user name, the password holds comma-separated text whose part
                    // after the last comma becomes the user name, with the full password kept:
                    // "ab,c" gives n = 2 and user "c", while a comma at index 0 or 1 leaves the
                    // user unchanged.
                    if (user.getName() != null && user.getName().compareTo("$&SecurityID&$") == 0)
                        securityid = user.getPassword();
                    if (securityid != null) {
                        int n = securityid.lastIndexOf(',');
                        if (n > 1) {
                            String username = securityid.substring(n + 1);
                            user = new UserInfo(username, securityid);
                            this.user = new UserInfo(username, securityid);
                        }
                    }
                    bret = true;
                } else {
                    throw new ManagementException("Login error");
                }
            } else {
                throw new ManagementException("Login error:" + ret.getError().getMessage());
            }
        } else {
            logger.error("Login error: Security Provider Bean is not available now.");
            throw new ManagementException("Login error: Security Provider Bean is not available now.");
        }
        return bret;
    }

    /**
     * Get the server's name on which the computer we want to connect with the management server is a memberserver
     */
    protected String getPrimaryServer()
    {
        // Never throws: returns "" when the host metadata is missing or any step fails, releasing
        // the provider if it was created.
        String thePrimaryServer = "";
        XMLProviderMetaData hostMetaData = (XMLProviderMetaData) beanMetaData.get("XMLHostProviderBean");
        if (hostMetaData == null)
            return "";

        SQLResult ret = new SQLResult();
        IRMIServiceMBean hostProvider = null;
        try {
            hostProvider = initializeInstances(hostMetaData, "-1", user, equiv, theClientLocale);
            Class providerClass = Class.forName("com.ca.brightstor.arcserve.xmlmanagementprovider.IXMLManagementProvider");
            Method hostProviderQueryMethod = providerClass.getMethod("queryDT", new Class[]{String.class});
            // servHost is quoted, so a name like a"b is sent as a""b inside the statement.
            String execStr = "execute \"GetPrimaryServer\" MemberServer=\"" + quote(servHost) + "\"";
            ret = (SQLResult) hostProviderQueryMethod.invoke(hostProvider, new Object[]{execStr});
            // A non-String value throws ClassCastException here and ends in the catch, giving "".
            thePrimaryServer = (String) ret.getValue();
            this.releaseBeanResources(hostProvider);
            if (!isInternalCall())
                CAUnicastRemoteObject.doUnexport(hostProvider, true);
        } catch (Exception ex) {
            logger.error("Failed to get Primary Server", ex);
            thePrimaryServer = "";
            try {
                if (hostProvider != null)
                    releaseBeanResourcesInParent(hostProvider);
            } catch (Exception e) {
                logger.debug("Release host provider failed", e);
            }
        }
        return thePrimaryServer;
    }

    /**
     * User equivalent validation for logining to Management Server
     */
    protected boolean validate(EquivInfo equiv)throws ManagementException, RemoteException
    {
        // Internal calls skip the check only when a user name is already set; otherwise
        // equivalence is checked through a temporary security provider.
        if (user != null && user.getName().trim().length() > 0 && this.isInternalCall()) {
            return true;
        }


        boolean bret = false;
        XMLProviderMetaData securityMetaData = (XMLProviderMetaData) beanMetaData.get("XMLSecurityProviderBean");
        if (securityMetaData != null) {
            IRMIServiceMBean securityProvider = initializeInstances(securityMetaData, "-1",
                user, equiv, theClientLocale);
            SQLResult ret = new SQLResult();

            // A relative path, resolved against the process working directory; if the file cannot
            // be read, the defaults of 0 retries and 20 seconds stay.
            String UNIX_BACKEND_PROPERTIES = "./MgmtSvc/conf/mgmt.properties";
            Properties backendProperties = new Properties();
            boolean isFail = false;
            int try_count = 0;
            int max_retry_time = 0;
            int retry_interval = 20;
            try (FileInputStream in = new FileInputStream(new File(UNIX_BACKEND_PROPERTIES))) {
                backendProperties.load(in);
            } catch (Exception ex) {
                isFail = true;
                logger.warn("[T5R3015] Warning: Loading properties file: " + UNIX_BACKEND_PROPERTIES + " is failed!", ex);
            }
            if (!isFail) {
                // Parsing stops at the first bad value: a missing or non-numeric retry count keeps
                // 0 and 20, while a bad interval keeps the parsed count with 20 seconds.
                try {
                    String retryValue = backendProperties.getProperty("equiv_validate_max_retry_time");
                    max_retry_time = Integer.parseInt(retryValue.trim());
                    retryValue = backendProperties.getProperty("equiv_validate_retry_interval");
                    retry_interval = Integer.parseInt(retryValue.trim());
                } catch (Exception ex) {
                    logger.debug("[T5R3015] Warning: Properties file: " + UNIX_BACKEND_PROPERTIES + " contains invalid value!", ex);
                }
            }
            logger.debug("[T5R3015] equiv_validate_max_retry_time: " + max_retry_time + ", equiv_validate_retry_interval: " + retry_interval + "s");
            // Queries at most max_retry_time + 1 times: with a count of 2 the third query ends the
            // loop by the counter before its result is checked, and with 0 the first one does; a
            // non-empty String value ends it early, otherwise the thread sleeps retry_interval
            // seconds.
            while (true) {
                try {
                    Class providerClass = Class.forName("com.ca.brightstor.arcserve.xmlmanagementprovider.IXMLManagementProvider");
                    Method providerQueryMethod = providerClass.getMethod("queryDT", new Class[]{String.class});
                    String execStr = "execute \"CheckEquiv\" HostName=\"" + quote(equiv.getHostName()) + "\", IP=\""
                        + quote(equiv.getIPAddr()) +
                        "\", UserName=\"" + quote(equiv.getUserName()) + "\"";
                    ret = (SQLResult) providerQueryMethod.invoke(securityProvider, new Object[]{execStr});
                } catch (Exception ex) {
                    logger.error("Check equivalent", ex);
                    releaseBeanResourcesInParent(securityProvider);
                    String primaryServer = getPrimaryServer();
                    throw new ManagementLoginException("Check equivalent error" + ex.getMessage(), primaryServer);
                }
                if (max_retry_time-- <= 0) {
                    break;
                }
                if (ret.getError() == null) {
                    String v = (String) ret.getValue();
                    if (v != null && v.length() >= 1) {
                        logger.debug("[T5R3015] Check equivalent successfully.");
                        break;
                    }
                }
                logger.debug("[T5R3015] Check equivalent try count: " + ++try_count);
                try {
                    Thread.sleep(retry_interval * 1000);
                } catch (InterruptedException e) {
                    logger.error("[T5R3015] Thread.sleep", e);
                    // Restores the interrupt flag and stops retrying; the last result is then
                    // judged as usual.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            this.releaseBeanResources(securityProvider);
            try {
                if (!isInternalCall())
                    CAUnicastRemoteObject.doUnexport(securityProvider, true);
            } catch (Exception e) {
                logger.debug("" + e.getMessage());
            }
            // The last query's result decides: a non-empty String becomes the session user name
            // with an empty password, and anything else raises ManagementLoginException naming the
            // primary server.
            if (ret.getError() == null) {
                String v = (String) ret.getValue();
                if (v != null && v.length() >= 1) {
                    user = new UserInfo((String) ret.getValue(), "");
                    bret = true;
                } else {
                    String primaryServer = getPrimaryServer();
                    throw new ManagementLoginException("Check equiv failed", primaryServer);
                }
            } else {
                String primaryServer = getPrimaryServer();
                throw new ManagementLoginException("Check equiv failed:" + ret.getError().getMessage(), primaryServer);

            }
        } else {
            logger.error("Check equivalent error: Security Provider Bean is not available now.");
            throw new ManagementException("Check equivalent error: Security Provider Bean is not available now.");
        }
        return bret;
    }

    /**
     * The Management Server locator must be initialized before start
     */
    public static synchronized void init()throws ManagementException
    {
        // After a successful run this returns at once; on failure the flag stays false and the
        // cause's text is wrapped in ManagementException.
        if (init_already)
            return;
        // Made only for its constructor, which creates the shared register.
        new ServiceLocatorImpl()
        {
            protected IRMIServiceMBean
            initializeInstances(XMLProviderMetaData metaData, String id,
                UserInfo user, EquivInfo equiv, Locale locale)throws ManagementException, RemoteException
            {
                return null;
            }

            protected IRMIServiceMBean
            initializeInstances(XMLProviderMetaData metaData, String id,
                EquivInfo equiv, Locale locale)throws ManagementException, RemoteException
            {
                return null;
            }

            protected void
            releaseBeanResources(IRMIServiceMBean provider)throws ManagementException
            {
            }

            public void releaseResources()
            {
            }
        };
        try {
            File absoluteBeanPath = new File(providers_metadata_dir);
            // Fails when the directory is absent or unreadable, or when it holds no readable .xml
            // file.
            if (!absoluteBeanPath.exists() || !absoluteBeanPath.canRead()) {
                logger.error("Provider path does not exist or its path is not readable!");
                throw new Exception("Provider path does not exist or its path is not readable!");
            }
            FilenameFilter xmlfilefilter = new FilenameFilter()
            {
                public boolean accept(File dir, String fileName)
                {
                    File file = new File(dir.getAbsolutePath() + File.separator + fileName);
                    if (dir.canRead() && file.canRead() && fileName.endsWith(".xml"))
                        return true;
                    else
                        return false;
                }
            };
            File beans[] = absoluteBeanPath.listFiles(xmlfilefilter);
            if (beans == null || beans.length == 0) {
                logger.error("Could not find any readable providers registered in the configuration path!");
                throw new Exception("Could not find any readable providers registered in the configuration path!");
            }
            for (int i = 0; i < beans.length; i++) {
                String filepath = beans[i].getAbsolutePath();
                int separatorIndex = filepath.lastIndexOf(File.separator);
                String fileShortNameWithExtension = filepath.substring(separatorIndex + 1);
                // The name before the first ".xml" becomes the service name, so a file
                // XMLHostProviderBean.xml registers the service XMLHostProviderBean.
                String fileShortNameWithoutExtension = fileShortNameWithExtension.substring(0,
                    fileShortNameWithExtension.indexOf(".xml"));
                load(fileShortNameWithoutExtension, filepath);
            }
            //finally, set the initialization flag to already. So only one instance can initialize theme.
            init_already = true;
        } catch (Exception ex) {
            throw new ManagementException(ex.toString());
        }
    }

    /**
     * Load Specified service metadata.
     */
    private static void load(String service, String absoluteFilePath)throws ManagementException, RemoteException
    {
        // Parses the descriptor and then registers an empty bean map under the service name; if
        // parsing throws, nothing is stored, and a second load of the same name replaces both the
        // metadata and the map.
        synchronized (register) {
            XMLProviderMetaData metaData = new XMLProviderMetaData(service);
            metaData.load(absoluteFilePath);
            beanMetaData.put(service, metaData);
            register.register(service, new HashMap());
        }
    }

    /**
     * Initialize a specific Provider Bean with its ObjectName.
     */
    protected abstract IRMIServiceMBean
    initializeInstances(XMLProviderMetaData metaData, String id, UserInfo user,
        EquivInfo equiv, Locale locale)throws ManagementException, RemoteException;

    /**
     * Remove a specific Provider Bean with its ObjectName.
     */
    protected abstract void
    releaseBeanResources(IRMIServiceMBean provider)throws RemoteException, ManagementException;

    /**
     * Compares canonical paths, which resolves ".." and links, and requires the base plus a
     * separator as a prefix, so with base /p/prov a service named ../x or a file /p/prov2/x.xml is
     * refused; an IOException also refuses.
     */
    private static boolean isInProvidersDir(File file)
    {
        try {
            String base = new File(providers_metadata_dir).getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * The value as the text of a quoted statement string: each quote is doubled.
     */
    private static String quote(Object value)
    {
        // String.valueOf turns null into "null", and a"b becomes a""b.
        return String.valueOf(value).replace("\"", "\"\"");
    }

    /**
     * Unexports the bean unless this session is internal, ignoring a bean that is not exported,
     * then runs the subclass cleanup.
     */
    private void releaseBeanResourcesInParent(IRMIServiceMBean bean)throws ManagementException, RemoteException
    {
        try {
            if (!isInternalCall())
                CAUnicastRemoteObject.doUnexport(bean, true);
        } catch (NoSuchObjectException ex) {
        }
        releaseBeanResources(bean);
    }

    /**
     * Maps each service name to its beans keyed by ID; the single instance is also the lock that
     * sessions hold while changing it.
     */
    static class BeanRegister implements IBeanRegister
    {
        private Map beanServicePool = new HashMap();

        public synchronized IRMIServiceMBean
        getServiceMBean(ServiceLocatorImpl serviceLocator, ObjectName instanceEntry, UserInfo user, EquivInfo equiv, Locale locale)throws ManagementException, RemoteException
        {
            // The service comes from the ObjectName's "service" property; an unknown one is loaded
            // on demand from <dir>/<service>.xml, but only if that path stays inside the metadata
            // directory.
            String serviceName = instanceEntry.getProperty("service");
            Map beans = (Map) beanServicePool.get(serviceName);
            if (beans == null) {
                String absoluteProviderPath = providers_metadata_dir + File.separator + serviceName + ".xml";
                if (!isInProvidersDir(new File(absoluteProviderPath))) {
                    logger.debug("Dynamically load the new service failed!");
                    throw new ManagementException("No accroding service available!");
                }
                try {
                    ServiceLocatorImpl.load(serviceName, absoluteProviderPath);
                    beans = (Map) beanServicePool.get(serviceName);
                } catch (Exception ex) {
                    logger.debug("Dynamically load the new service failed!");
                    throw new ManagementException("Dynamically load the new service failed!", ex);
                }
            }
            if (beans == null) {
                throw new ManagementException("No accroding service available!");
            }
            XMLProviderMetaData metaData = (XMLProviderMetaData) beanMetaData.get(serviceName);
            // The shared counter is advanced only after the bean is created, so a failed creation
            // reuses the same ID on the next request.
            String id = BEAN_SEQ_HEADER + sequenceID;
            logger.debug("id:" + id);
            // Creation is delegated to the requesting session, so the bean gets that session's
            // subclass behaviour and its user, equiv and locale.
            IRMIServiceMBean tempReady = serviceLocator.initializeInstances(metaData, id, user, equiv, locale);
            beans.put(id, tempReady);
            sequenceID++;
            logger.debug("Object Name: " + instanceEntry);
            return tempReady;
        }

        public synchronized void
        releaseServiceMBean(ServiceLocatorImpl serviceLocator, ObjectName instanceEntry, IRMIServiceMBean bean)
            throws ManagementException, RemoteException
        {
            // The pooled bean is found by the ID the client stub reports, released through the
            // given session, and only then removed from the map, so a release that throws leaves
            // it pooled.
            String serviceName = instanceEntry.getProperty("service");
            Map beans = (Map) beanServicePool.get(serviceName);
            if (beans == null) {
                throw new ManagementException("No accroding service available!");
            }
            String seq = bean.getServID();
            IRMIServiceMBean beanOnServer = (IRMIServiceMBean) beans.get(seq);
            serviceLocator.releaseBeanResourcesInParent(beanOnServer);
            beans.remove(seq);
        }

        void
        register(String service, Map providerMap)
        {
            // Replaces any map already held under the same name.
            beanServicePool.put(service, providerMap);
        }

        /**
         * Release every Bean hosted in server, the way releaseBeans releases one session's
         */
        protected synchronized void
        releaseAllProviders()
        {
            // Each bean is cast to InvokableService to reach its own owning session, so beans from
            // many sessions are each released through their creator; failures are logged and the
            // bean is removed anyway.
            Iterator services = beanServicePool.values().iterator();
            while (services.hasNext()) {
                Iterator beans = ((Map) services.next()).values().iterator();
                while (beans.hasNext()) {
                    InvokableService providerOnServer = (InvokableService) beans.next();
                    try {
                        providerOnServer.serviceLocator.releaseBeanResourcesInParent(providerOnServer);
                    } catch (Exception ex) {
                        logger.error("releaseAllProviders in Registry", ex);
                    }
                    beans.remove();
                }
            }
        }

        /**
         * Release the remote stubs of Beans hosted in server
         */
        protected void
        releaseBeans(ServiceLocatorImpl serviceLocator, List beanIDList)
        {
            // Not synchronized itself; every caller in this class holds the register monitor.
            Iterator services = beanServicePool.keySet().iterator();
            for (String service = null; services.hasNext();) {
                service = (String) services.next();
                Map beans = (Map) beanServicePool.get(service);
                // The index advances only on a miss because removal shifts later IDs down: with
                // [A, B] and A found, A is removed and B is then checked at index 0. A matched ID
                // leaves the list even if its release failed, and IDs found in no service stay
                // listed.
                for (int i = 0; i < beanIDList.size();) {
                    String deleteID = (String) beanIDList.get(i);
                    if (beans.containsKey(deleteID)) {
                        IRMIServiceMBean providerOnServer = (IRMIServiceMBean) beans.get(deleteID);
                        try {
                            serviceLocator.releaseBeanResourcesInParent(providerOnServer);
                            beans.remove(deleteID);
                        } catch (Exception ex) {
                            logger.log(Level.ALL, "Exception in releaseAllProviders");
                            logger.error("releaseBeans in Registry", ex);
                        }
                        beanIDList.remove(i);
                    } else {
                        i++;
                    }
                }
            }
        }

    }

    public boolean isInternalCall()
    {
        return internalCall;
    }

    public void setInternalCall(boolean isInternalCall)
    {
        this.internalCall = isInternalCall;
    }

    protected String servHost, servPort, osName;

    /**
     * get client locale
     */
    public Locale getClientLocale()
    {
        return theClientLocale;
    }

    /**
     * set client local
     */
    public void setClientLocale(Locale locale)throws RemoteException
    {
        // A null locale is refused, so the previous value, US by default, is kept.
        if (locale == null) {
            throw new RemoteException("the locale is invalid");
        }
        theClientLocale = locale;
    }
}
