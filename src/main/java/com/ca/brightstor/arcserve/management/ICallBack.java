package com.ca.brightstor.arcserve.management;

import com.ca.BrightStor.DataModel.SQLResult;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Exported by the client; the provider's callback controllers push data through it.
 */
public interface ICallBack extends Remote
{
    public void invoke(String header, SQLResult data) throws RemoteException;
}
