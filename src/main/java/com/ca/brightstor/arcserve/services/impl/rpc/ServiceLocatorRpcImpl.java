/*
 * Provides a service locator whose provider beans reach the backend through RPC, using the host
 * and port the locator was given. Each constructor fills the inherited fields, runs init and
 * validates the user or equivalence before exporting the locator, so a failed validation leaves
 * nothing exported; the timeout thread starts last. initializeInstances builds one provider per
 * request, makes this locator its container and exports it unless the call is internal, and
 * releaseBeanResources lets a provider free what it holds.
 */
package com.ca.brightstor.arcserve.services.impl.rpc;

import com.ca.brightstor.arcserve.management.EquivInfo;
import com.ca.brightstor.arcserve.management.UserInfo;
import com.ca.brightstor.arcserve.management.exception.ManagementException;
import com.ca.brightstor.arcserve.management.server.CAUnicastRemoteObject;
import com.ca.brightstor.arcserve.management.xml.XMLProviderMetaData;
import com.ca.brightstor.arcserve.services.IRMIServiceMBean;
import com.ca.brightstor.arcserve.services.impl.InvokableService;
import com.ca.brightstor.arcserve.services.impl.ServiceLocatorImpl;
import com.ca.brightstor.arcserve.xmlmanagementprovider.rpc.XMLManagementRpcProvider;

import java.rmi.RemoteException;
import java.util.Locale;

import org.apache.log4j.Logger;

public class ServiceLocatorRpcImpl extends ServiceLocatorImpl {

    private static final Logger logger = Logger.getLogger("ServiceLocatorRpcImpl");

    /**
     * A ManagementException from init or validate is logged and rethrown, but a RemoteException
     * from the export passes out unlogged, because only ManagementException is caught.
     */
    public ServiceLocatorRpcImpl( String osName, String servHost, String servPort, UserInfo user, Locale theClientLocale, boolean isInternalCall ) throws ManagementException, RemoteException {
        super();

        try {
            this.osName = osName;
            this.user   = user;
            this.servHost = servHost;
            this.servPort = servPort;
            this.theClientLocale    = theClientLocale;
            super.setInternalCall(isInternalCall);

            init();
            validate( user );

            if( !isInternalCall ){
                CAUnicastRemoteObject.doExport(this);			
            }			
            
            super.restartTimeoutThread();
            
        } catch( ManagementException ex ) {
            logger.error("constructor", ex );

            throw ex;
        }
    }

    /**
     * Same sequence as the user constructor, except that validation checks the equivalence record
     * instead of a user login.
     */
    public ServiceLocatorRpcImpl( String osName, String servHost, String servPort, EquivInfo equiv, Locale theClientLocale, boolean isInternalCall ) throws ManagementException, RemoteException {
        super();

        try {
            this.osName = osName;
            this.equiv  = equiv;
            this.servHost = servHost;
            this.servPort = servPort;
            this.theClientLocale    = theClientLocale;
            super.setInternalCall(isInternalCall);

            init();
            validate( equiv );

            if( !isInternalCall){
                CAUnicastRemoteObject.doExport(this);			
            }
            super.restartTimeoutThread();			

        } catch( ManagementException ex ) {
            logger.error("constructor", ex );
            
            throw ex;
        }
    }

    /**
     * A failing provider constructor or export is logged and thrown as a ManagementException.
     */
    public IRMIServiceMBean initializeInstances( XMLProviderMetaData metaData, String id, UserInfo user, EquivInfo equiv, Locale theClientLocale ) throws ManagementException, RemoteException {
        InvokableService ret = null;
        
        try {
            // The provider always reuses this locator's host and port, while user, equiv and
            // locale come from the caller and need not match the locator's own.
            ret = new XMLManagementRpcProvider( metaData, this.servHost, this.servPort, user, equiv, theClientLocale );
            if( ret != null ) {
               	ret.setServID( id );
               	ret.setContainer( this );
               	// Internal callers receive the provider object itself, not exported for remote
               	// calls.
               	if (!isInternalCall())
                  	CAUnicastRemoteObject.doExport( ret );				
            }
            
        }catch (Exception ex) {
            logger.error("initializeInstances", ex );
            throw new ManagementException( "initializeInstances", ex );
        }

        return( ret );
    }

    /**
     * Beans that are not InvokableService are ignored, and no per-bean record is kept here, so
     * there is nothing else to undo.
     */
    protected void releaseBeanResources( IRMIServiceMBean serviceBean ) {
        if( serviceBean instanceof InvokableService ){
            InvokableService p = (InvokableService)serviceBean;

            p.releaseResources();
        }
    }

    /**
     * Does nothing; providers are released one at a time through releaseBeanResources.
     */
    public void releaseResources() {
    }
}
