/*
 * Stand-in for the backend server's socket client library (outside code that can't be had):
 * a TCP connection to the backend server.
 */
package cai.comm;

import java.io.IOException;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * One TCP connection to the backend server.
 */
public class ClientComm
{
    private static final Logger logger = Logger.getLogger(ClientComm.class);

    private Socket socket;
    private ObjCBSessionComm objCBSession = new ObjCBSessionComm();

    /**
     * Opens the connection; isConnected() tells whether it succeeded.
     */
    public ClientComm(String host, int port)
    {
        try {
            socket = new Socket(host, port);
        } catch (IOException ex) {
            logger.error("Could not connect to " + host + ":" + port, ex);
        }
    }

    public boolean isConnected()
    {
        return socket != null && socket.isConnected() && !socket.isClosed();
    }

    /**
     * Closes the connection.
     */
    public void close()
    {
        try {
            if (socket != null)
                socket.close();
        } catch (IOException ex) {
            logger.error("close", ex);
        }
    }

    /**
     * The stand-in holds no XDR sessions: nothing to close.
     */
    public void closeAllSessionXDR()
    {
    }

    /**
     * The object-callback session of this connection.
     */
    public ObjCBSessionComm getObjCBSessionComm()
    {
        return objCBSession;
    }
}
