package com.ca.brightstor.arcserve.xmlmanagementprovider;

import com.ca.BrightStor.DataModel.SQLResult;
import com.ca.brightstor.arcserve.management.ICallBack;
import com.ca.brightstor.arcserve.services.IRMIServiceMBean;

import java.rmi.RemoteException;
import java.util.Locale;

/**
 * The remote calls of an XML described provider.
 */
public interface IXMLManagementProvider extends IRMIServiceMBean
{
    /**
     * Runs a select or execute statement.
     */
    public SQLResult queryDT(String sql) throws RemoteException;

    /**
     * Runs an execute statement whose data is also pushed to the callback.
     */
    public SQLResult queryDT(String sql, ICallBack callBack) throws RemoteException;

    public void stopCallBack(ICallBack callback) throws RemoteException;

    public Locale getClientLocale() throws RemoteException;

    public void setClientLocale(Locale locale) throws RemoteException;
}
