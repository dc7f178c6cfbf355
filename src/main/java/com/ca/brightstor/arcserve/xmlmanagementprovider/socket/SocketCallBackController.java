package com.ca.brightstor.arcserve.xmlmanagementprovider.socket;

import cai.comm.CallBack;
import cai.comm.ClientComm;

import com.ca.brightstor.arcserve.management.ICallBack;
import com.ca.brightstor.arcserve.xmlmanagementprovider.CallBackController;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class SocketCallBackController extends CallBackController
{

    Integer callbackHandler;
    private CallBack backendCallBack;
    private ClientComm theClientComm;
    private static final Logger logger = Logger.getLogger("SocketCallBackController");

    /**
     * The controller starts out holding the initial callback.
     */
    public SocketCallBackController(String name, ICallBack iniCallback, ClientComm theClientComm)
    {
        super(name);
        this.theClientComm = theClientComm;
        addCallback(iniCallback);
    }

    public void setBackendCallBack(CallBack backendCallBack)
    {
        this.backendCallBack = backendCallBack;
    }

    public CallBack getBackendCallBack()
    {
        return backendCallBack;
    }

    public void setCallBackHandler(Integer callbackHandler)
    {
        this.callbackHandler = callbackHandler;
    }

    protected void stopCallBack()
        throws Exception
    {
        logger.log(Level.ALL, "Start to stop the shared callback handler at the backend server...");
        // Runs under the controller's lock (removeCallback, invoke), which already keeps it apart
        // from delivery through invoke; taking the session's lock too could deadlock with run.
        if(theClientComm != null && theClientComm.isConnected())
            stopCallBackInternal();
        logger.log(Level.ALL, "End of stoping the shared callback handler at the backend server!");
    }

    protected void stopCallBackInternal()
        throws Exception
    {
        // The handler is unregistered while the session is still open. The XDR sessions and the
        // socket are closed after that; the socket is closed even when those steps fail.
        try
        {
            theClientComm.getObjCBSessionComm().unregisterObject(callbackHandler);
            theClientComm.closeAllSessionXDR();
        }
        finally
        {
            try
            {
                // A failed close is only logged, so backendCallBack is still cleared.
                theClientComm.close();
            }
            catch(Throwable t)
            {
                logger.error("stop callback", t);
            }
            backendCallBack = null;
        }
    }

}
