/*
 * Handles a Windows backend reached over RPC. The constructor only stores host, port, user,
 * equivalence info and locale. setCallContext copies these, with the metadata, into the current
 * resolver when it is an RpcAbstractQueryResolver. Other resolver types get no context, and
 * releaseResources passes straight through to the resolver.
 */
package com.ca.brightstor.arcserve.xmlmanagementprovider.rpc;

import com.ca.brightstor.arcserve.management.EquivInfo;
import com.ca.brightstor.arcserve.management.UserInfo;
import com.ca.brightstor.arcserve.management.exception.ManagementException;
import com.ca.brightstor.arcserve.management.xml.XMLProviderMetaData;
import com.ca.brightstor.arcserve.xmlmanagementprovider.AbstractQueryResolver;
import com.ca.brightstor.arcserve.xmlmanagementprovider.XMLManagementProvider;

import java.util.Locale;

import org.apache.log4j.Logger;

public class XMLManagementRpcProvider extends XMLManagementProvider implements
		IXMLManagementRpcProvider {

	private String servHost;
	private String servPort;
	private static Logger m_log = Logger
			.getLogger("com.ca.brightstor.arcserve.xmldataprovider.XMLManagementProvider");
	private UserInfo user;
	private EquivInfo equiv;

	public XMLManagementRpcProvider(XMLProviderMetaData metaData,
			String servHost, String servPort, UserInfo user, EquivInfo equiv,
			Locale locale) throws ManagementException {
		// No connection is made here; the values are handed on later by setCallContext.
		backendOSName = "Windows";
		metadata = metaData;
		this.servHost = servHost;
		this.servPort = servPort;
		this.user = user;
		this.equiv = equiv;
		theClientLocale = locale;
	}

	public void setCallContext() {
		// instanceof is false for a null resolver, so this does nothing until an RPC resolver is
		// set.
		if (resolver instanceof RpcAbstractQueryResolver) {
			((RpcAbstractQueryResolver) resolver).setServHost(servHost);
			((RpcAbstractQueryResolver) resolver).setServPort(servPort);
			((RpcAbstractQueryResolver) resolver).setUser(user);
			((RpcAbstractQueryResolver) resolver).setEquiv(equiv);
			((RpcAbstractQueryResolver) resolver).setMataData(metadata);
			((RpcAbstractQueryResolver) resolver).setClientLocale(theClientLocale);
		}
	}

	/**
	 * Nothing is undone; the resolver keeps these values until the next setCallContext overwrites
	 * them.
	 */
	public void clearCallContext() {
	}

	public void releaseResources() {
		if (resolver instanceof AbstractQueryResolver)
			((AbstractQueryResolver) resolver).releaseResources();
	}
}
