/*
 * Provides a service locator whose provider beans reach the backend over pooled sockets, with one
 * pool per server host shared by every locator in the process. The pool size and per-socket user
 * limit are read from a properties file when the class loads. Constructors check the port, make
 * sure the host has a pool, validate the caller and export the locator. initializeInstances
 * reserves the least-used socket for a reflectively built provider and records it, and
 * releaseBeanResources gives that use back.
 */
package com.ca.brightstor.arcserve.services.impl.socket;

import cai.comm.ClientComm;

import com.ca.brightstor.arcserve.management.EquivInfo;
import com.ca.brightstor.arcserve.management.UserInfo;
import com.ca.brightstor.arcserve.management.exception.ManagementException;
import com.ca.brightstor.arcserve.management.server.CAUnicastRemoteObject;
import com.ca.brightstor.arcserve.management.xml.XMLProviderMetaData;
import com.ca.brightstor.arcserve.services.IRMIServiceMBean;
import com.ca.brightstor.arcserve.services.impl.InvokableService;
import com.ca.brightstor.arcserve.services.impl.ServiceLocatorImpl;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Constructor;
import java.rmi.RemoteException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ServiceLocatorSocketImpl extends ServiceLocatorImpl {

    public static final String UNIX_BACKEND_PROPERTIES = "./conf/mgmt.properties";

    private static final Logger logger = Logger.getLogger("ServiceLocatorSocketImpl");

    /**
     * Sockets each new host pool opens up front: init_connection_count, default 5.
     */
    private static final int CONN_MIN_COUNT_PER_HOST;
    /**
     * Most providers counted on one socket: maximun_user_per_conn, default 10.
     */
    private static final int CONN_MAX_USERS;
    
    static {
        // The file is loaded into the live system properties object, so its keys become JVM-wide
        // system properties.
        Properties backendProperties = System.getProperties();
        boolean isFail = false;
        
        int min_count = 5, max_users = 10;
        
        try( FileInputStream in = new FileInputStream(new File(UNIX_BACKEND_PROPERTIES)) ){
            backendProperties.load( in );
        }catch(Exception ex){
            isFail = true;
            logger.warn( "Warning: Loading properties file: conf/mgmt.properties is failed!" );
        }
        // Values are parsed in turn: if init_connection_count is 8 and maximun_user_per_conn is
        // missing, getProperty returns null, parseInt throws, and the pool gets 8 sockets with the
        // default limit of 10.
        if(!isFail){
            try{
                min_count = Integer.parseInt( backendProperties.getProperty("init_connection_count"));
                max_users = Integer.parseInt( backendProperties.getProperty("maximun_user_per_conn"));
            }catch(Exception ex){
                logger.warn( "Warning: Properties file: conf/mgmt.properties contains unvalid values!" );
            }
        }
        CONN_MIN_COUNT_PER_HOST = min_count;
        CONN_MAX_USERS = max_users;
    }

    /**
     * Keyed by host alone; entries are added only in initResourcesPool and never removed, and
     * writes synchronize on the map itself.
     */
    private static Map connectionPoolMap = new HashMap();
    /**
     * Maps a bean to the pool connection id it holds. The map is shared by all locators, so it is
     * synchronized.
     */
    private static Map beanSessionIDMap = Collections.synchronizedMap(new HashMap());

    public ServiceLocatorSocketImpl( String osName, String servHost, String servPort, UserInfo user, Locale theClientLocale, boolean isInternalCall ) throws ManagementException, RemoteException {
        super();

        try {
            this.osName = osName;
            this.user   = user;
            super.setInternalCall(isInternalCall);

            // Only checks that the port is numeric; a NumberFormatException leaves the constructor
            // unlogged, since only ManagementException is caught.
            Integer.parseInt( servPort );
            this.servHost = servHost;
            this.servPort = servPort;
            this.theClientLocale = theClientLocale;

            init();
            // getConnectionPool throws when the host has no pool, so one must exist before any
            // provider is built. A pool whose first sockets fail is not stored, so the next
            // locator for the host tries again.
            initResourcesPool();

            try {
                validate( user );
            }catch( RemoteException ex) {
                throw new ManagementException( "User login error!" );
            }

            if (!isInternalCall){
                CAUnicastRemoteObject.doExport(this);
            }
            super.restartTimeoutThread();
            
        } catch( ManagementException ex ) {
            logger.error("constructor", ex );
            throw ex;
        }
    }

    public ServiceLocatorSocketImpl( String osName, String servHost, String servPort, EquivInfo equiv, Locale theClientLocale, boolean isInternalCall ) throws ManagementException, RemoteException {
        super();

        try {
            this.osName = osName;
            this.equiv  = equiv;
            super.setInternalCall(isInternalCall);

            Integer.parseInt( servPort );
            this.servHost = servHost;
            this.servPort = servPort;
            this.theClientLocale = theClientLocale;

            init();
            initResourcesPool();

            try {
                validate( equiv );
            }catch( RemoteException ex) {
                throw new ManagementException( "Check Equivalence error!" );
            }

            if (!isInternalCall){
                CAUnicastRemoteObject.doExport(this);
            }
            super.restartTimeoutThread();

        } catch( ManagementException ex ) {
            logger.error("constructor", ex );
            throw ex;
        }
    }

    /**
     * The connection is picked and reserved in one step before the provider is built, and recorded
     * for the provider. If construction or export fails, the reservation is released and the
     * error is thrown.
     */
    protected IRMIServiceMBean initializeInstances( XMLProviderMetaData metaData, String id, UserInfo user, EquivInfo equiv, Locale theClientLocale ) throws ManagementException, RemoteException {
        ConnectionPool connPool = this.getConnectionPool();
        Integer sID;
        ClientComm conn;
        // Locking across the three calls makes choosing and reserving one step. Without it, two
        // callers could both pick a socket at 9 of 10 uses; referConnection stops at 10, so the
        // second use would go uncounted.
        synchronized( connPool ) {
            sID   = connPool.getConnectionID();
            conn  = connPool.getConnection( sID );
            connPool.referConnection( sID );
        }

        InvokableService ret = null;
        
        try {				            
            // The class is looked up by name at run time and needs a public constructor with
            // exactly these seven parameter types in this order; if either is missing, the catch
            // below runs.
            Constructor beanClassInstanceCtor = Class.forName("com.ca.brightstor.arcserve.xmlmanagementprovider.socket.XMLManagementSocketProvider")
                       .getConstructor(new Class[]{ 
                       		XMLProviderMetaData.class, String.class, String.class, ClientComm.class, UserInfo.class, EquivInfo.class, Locale.class });
		   	ret = (InvokableService)beanClassInstanceCtor.newInstance(new Object[]{  metaData, this.servHost, this.servPort, conn, user, equiv, theClientLocale });

            if( ret != null ) {
               ret.setServID( id );
               ret.setContainer( this );
               // Keyed by the provider object; releaseBeanResources later looks up this id to give
               // the use back.
               this.beanSessionIDMap.put( ret, sID );
               if (!isInternalCall()){
                   CAUnicastRemoteObject.doExport( ret );
               }
            }
           		
        }catch (Exception ex) {
            logger.error("initilizeInstances", ex );
            // ret is still null if reflection failed, and removing a null key from this map does
            // nothing; the reserved use is given back either way.
            this.beanSessionIDMap.remove( ret );
            connPool.releaseConnection( sID );
            throw new ManagementException( "initilizeInstances", ex );
        }

        return( ret );
    }
    
    /**
     * Constructors ignore the returned pool and call this only so the host has one. Locking the
     * shared map keeps two locators for a new host from both building a pool.
     */
    private ConnectionPool initResourcesPool() throws ManagementException {
        ConnectionPool connPool = null;
        synchronized( this.connectionPoolMap ) { 
        	connPool = (ConnectionPool)this.connectionPoolMap.get(this.servHost);
        	if( connPool == null ) {
        		connPool = new ConnectionPool();
        		this.connectionPoolMap.put( this.servHost, connPool );
        	}
        }

        return( connPool );
    }

    private ConnectionPool getConnectionPool() throws ManagementException {
        ConnectionPool connPool = (ConnectionPool)this.connectionPoolMap.get(this.servHost);
        if( connPool == null ) {
            throw( new ManagementException( "Initialize connection pool error on host:" + servHost ) );
        }
        return( connPool );
    }

    /**
     * The provider frees its own resources before its socket use is returned and its entry
     * dropped; the bean must have been recorded by initializeInstances, since releaseConnection
     * needs an id the pool issued.
     */
    protected void releaseBeanResources( IRMIServiceMBean serviceBean ) throws RemoteException, ManagementException {
        if( serviceBean instanceof InvokableService ){
            InvokableService p = (InvokableService)serviceBean;

            p.releaseResources();

            ConnectionPool connPool = this.getConnectionPool();
            Integer seq  = (Integer)this.beanSessionIDMap.get(p);

            connPool.releaseConnection( seq );
            this.beanSessionIDMap.remove(p);
        }
    }

    /**
     * Closes the sockets of every host's pool, not just this locator's host, and leaves the pools
     * in the map.
     */
    public void releaseResources() {
    	Iterator servHosts = connectionPoolMap.keySet().iterator();
    	
    	while(servHosts.hasNext()) {
    		ConnectionPool connPool = (ConnectionPool)connectionPoolMap.get(servHosts.next());
    		connPool.close();
    	}
    }

    /**
     * As an inner class, a pool connects with the host and port of the locator that created it,
     * even if a later locator for that host was given another port.
     */
    private class ConnectionPool {

        /**
         * Ids are unique within one pool only: the first is 1000000, and each opened socket adds
         * one.
         */
        private int sequenceID = 1000000;

        /**
         * Both maps share keys: connections maps id to socket, connectionsUsed maps id to its
         * number of providers; a key is added to both in addConnection and removed from neither.
         */
        Map connections = new HashMap();
        Map connectionsUsed = new HashMap();

        public ConnectionPool() throws ManagementException {
            try {
                // If one socket fails, those already open are closed before the error reaches
                // initResourcesPool.
                for( int i = 0; i < ServiceLocatorSocketImpl.CONN_MIN_COUNT_PER_HOST; i++ ) {
                    this.addConnection(false);
                }
            } catch( ManagementException ex ) {
                this.close();
                throw ex;
            }
        }

        /**
         * A requested connection starts with one use. Those of getConnectionID start with none,
         * because its caller refers the connection it gets.
         */
        private synchronized Integer addConnection(boolean requested) throws ManagementException {
            int port = Integer.parseInt( ServiceLocatorSocketImpl.this.servPort);
            ClientComm socketListener = new ClientComm( ServiceLocatorSocketImpl.this.servHost, port );
            // A socket that fails to connect is not recorded and uses no id.
            if( !socketListener.isConnected() ) {
                throw( new ManagementException( "Could not open the socket connection with server:" + ServiceLocatorSocketImpl.this.servHost + " at port:" + ServiceLocatorSocketImpl.this.servPort ) );
            }

            Integer id = new Integer(this.sequenceID);
            this.connections.put( id, socketListener );
            this.connectionsUsed.put( id, requested ? new Integer(1) : new Integer(0) );
            this.sequenceID++;
            logger.log(Level.ALL, "Shared Connection in Pool: " + this.connections.size() + " totally!" );

            return( id );
        }

        /**
         * Opens one more socket whenever all are at the limit, so a pool has no upper size.
         */
        public synchronized Integer getConnectionID() throws ManagementException {
            Integer ret = null;

            Integer availableConnSeq = this.available();
            if( availableConnSeq.intValue() == -1 ) {
                ret = this.addConnection( false );
            } else {
                ret = availableConnSeq;
            }
            
            return( ret );
        }

        public ClientComm getConnection( Integer seq ) throws ManagementException {
            return( (ClientComm)this.connections.get(seq) );
        }

        // Least used connection, or -1 when every connection has reached CONN_MAX_USERS
        private Integer available() {
            Integer ret = new Integer(-1);
            Integer min = null;

            Iterator seqKeys = this.connections.keySet().iterator();
            while( seqKeys.hasNext() ) {
                Integer seq = (Integer)seqKeys.next();
                Integer usedCount = (Integer)this.connectionsUsed.get(seq);
                if( min == null ) {
                    min = usedCount;
                    ret = seq;
                }else {
                    if( usedCount.intValue() < min.intValue() ) {
                        min = usedCount;
                        ret = seq;
                    }
                }
            }

            // With limit 10: counts 3, 1, 1 pick one of the sockets at 1, chosen in HashMap order,
            // not by id; all at 10, or an empty pool, give -1.
            if( min == null || min.intValue() >= ServiceLocatorSocketImpl.CONN_MAX_USERS ) {
                ret = new Integer(-1);
            }

            return( ret );
        }

        /**
         * The count never drops below zero, so an extra release is ignored; an unknown seq has no
         * count to unbox.
         */
        public synchronized void releaseConnection( Integer seq ) {
            Integer usedCount = (Integer)this.connectionsUsed.get(seq);
            if( usedCount.intValue() < 1 ) {
                return;
            }

            this.connectionsUsed.put( seq, new Integer( usedCount.intValue() - 1 ) );
        }

        /**
         * Stops at CONN_MAX_USERS, so a use past the limit is not counted.
         */
        public synchronized void referConnection( Integer seq ) {
            Integer usedCount = (Integer)this.connectionsUsed.get(seq);
            if( usedCount.intValue() >= ServiceLocatorSocketImpl.CONN_MAX_USERS ) {
                return;
            }

            this.connectionsUsed.put( seq, new Integer( usedCount.intValue() + 1 ) );
        }

        /**
         * Not synchronized and leaves both maps filled; each connected socket has its sessions
         * closed before the socket itself.
         */
        public void close() {
            Iterator seqKeys = this.connections.keySet().iterator();
            while( seqKeys.hasNext() ) {
                Integer seq = (Integer)seqKeys.next();
                ClientComm conn = (ClientComm)this.connections.get(seq);
                if( conn != null &&  conn.isConnected() ) {
                	conn.closeAllSessionXDR();
                    conn.close();
                }
            }
        }
    }
}
