/*
 * Handles a Unix backend reached over a socket session. The constructor keeps the caller's
 * ClientComm together with host, port, user, equivalence info and locale. setCallContext hands all
 * of these, the session first, plus the metadata to the current resolver when it is a
 * SocketAbstractQueryResolver. getSessionComm exposes that same session, and releaseResources
 * passes straight through to the resolver.
 */
package com.ca.brightstor.arcserve.xmlmanagementprovider.socket;

import cai.comm.ClientComm;

import com.ca.brightstor.arcserve.management.EquivInfo;
import com.ca.brightstor.arcserve.management.UserInfo;
import com.ca.brightstor.arcserve.management.exception.ManagementException;
import com.ca.brightstor.arcserve.management.xml.XMLProviderMetaData;
import com.ca.brightstor.arcserve.xmlmanagementprovider.AbstractQueryResolver;
import com.ca.brightstor.arcserve.xmlmanagementprovider.XMLManagementProvider;

import java.util.Locale;

import org.apache.log4j.Logger;

public class XMLManagementSocketProvider extends XMLManagementProvider
    implements IXMLManagementSocketProvider
{

    /**
     * Passed in by the constructor's caller; nothing in this class opens, replaces or closes it.
     */
    private ClientComm socketListener;
    private String servHost;
    private String servPort;
    private static Logger m_log = Logger.getLogger("com.ca.brightstor.arcserve.xmldataprovider.XMLManagementProvider");
    private UserInfo user;
    private EquivInfo equiv;

    public XMLManagementSocketProvider(XMLProviderMetaData metaData, String servHost, String servPort, ClientComm clientComm, UserInfo user, EquivInfo equiv, Locale locale)
        throws ManagementException
    {
        backendOSName = "Unix";
        metadata = metaData;
        this.servHost = servHost;
        this.servPort = servPort;
        theClientLocale = locale;
        this.user = user;
        this.equiv = equiv;
        socketListener = clientComm;
    }

    public ClientComm getSessionComm()
    {
        return socketListener;
    }

    public void setCallContext()
    {
        // instanceof is false for a null resolver, so this does nothing until a socket resolver is
        // set, and other resolver types get no context.
        if(resolver instanceof SocketAbstractQueryResolver)
        {
            ((SocketAbstractQueryResolver)resolver).setCommSession(socketListener);
            ((SocketAbstractQueryResolver)resolver).setServHost(servHost);
            ((SocketAbstractQueryResolver)resolver).setServPort(servPort);
            ((SocketAbstractQueryResolver)resolver).setUser(user);
            ((SocketAbstractQueryResolver)resolver).setEquiv(equiv);
            ((SocketAbstractQueryResolver)resolver).setMataData(metadata);
            ((SocketAbstractQueryResolver)resolver).setClientLocale(theClientLocale);
        }
    }

    /**
     * Nothing is undone; the resolver keeps the session and other values until the next
     * setCallContext overwrites them.
     */
    public void clearCallContext()
    {
    }

    public void releaseResources()
    {
        // Any resolver based on AbstractQueryResolver is released, not only socket ones; a null
        // resolver is skipped.
        if(resolver instanceof AbstractQueryResolver)
            ((AbstractQueryResolver)resolver).releaseResources();
    }
}
