/*
 * Contract for the shared pool that creates a provider bean for a session's request and later
 * frees it, with both calls keyed by the service named in the given ObjectName.
 */
package com.ca.brightstor.arcserve.services.impl;

import com.ca.brightstor.arcserve.management.EquivInfo;
import com.ca.brightstor.arcserve.management.UserInfo;
import com.ca.brightstor.arcserve.management.exception.ManagementException;
import com.ca.brightstor.arcserve.services.IRMIServiceMBean;
import com.ca.brightstor.arcserve.services.ObjectName;

import java.rmi.RemoteException;
import java.util.Locale;

/**
 * Interface to register a bean.
 */
public interface IBeanRegister
{
    /**
     * The locator passed in builds the bean itself; user, equiv and locale are handed straight
     * through to it.
     */
    public IRMIServiceMBean getServiceMBean(ServiceLocatorImpl serviceLocator, ObjectName instanceEntry, UserInfo user, EquivInfo equiv, Locale locale)
    throws ManagementException, RemoteException;
    public void releaseServiceMBean(ServiceLocatorImpl serviceLocator, ObjectName instanceEntry, IRMIServiceMBean bean)throws ManagementException, RemoteException;
}
