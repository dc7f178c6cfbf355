/*
 * Base for pooled provider beans: it keeps the pool ID and the owning session locator, through
 * which the pool releases the bean and the bean pauses or resumes that session's idle timer.
 */
package com.ca.brightstor.arcserve.services.impl;

import com.ca.brightstor.arcserve.services.IRMIServiceMBean;

public abstract class InvokableService implements IRMIServiceMBean
{
    ServiceLocatorImpl serviceLocator;
    public void startTimeoutThread()
    {
        serviceLocator.startTimeoutThread();
    }

    public void stopTimeoutThread()
    {
        serviceLocator.stopTimeoutThread();
    }
    String id;
    public void setServID(String in)
    {
        id = in;
    }

    public String getServID()
    {
        return id;
    }

    public abstract void releaseResources();

    /**
     * Must be set before either timer method is called, since both use this reference directly.
     */
    public void setContainer(ServiceLocatorImpl serviceLocator)
    {
        this.serviceLocator = serviceLocator;
    }
}
