/*
 * Calls runImpl while holding the lock of the session from getClientSession, so deliveries on one
 * session never overlap. With no session, the call is dropped.
 */
package com.ca.brightstor.arcserve.xmlmanagementprovider.socket;

import cai.comm.CallBack;
import cai.comm.ClientComm;

public abstract class AbstractBackendCallBack
    implements CallBack
{

    public AbstractBackendCallBack()
    {
    }

    public void run(String header, Object data)
    {
        ClientComm sc = getClientSession();
        if(sc != null)
            synchronized(sc)
            {
                runImpl(header, data);
            }
    }

    public abstract ClientComm getClientSession();

    public abstract void runImpl(String header, Object data);
}
