/*
 * Stand-in for the backend server's socket client library (outside code that can't be had):
 * the object-callback session of a connection.
 */
package cai.comm;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the handlers of the callbacks registered on a connection.
 */
public class ObjCBSessionComm
{
    private Set handlers = new HashSet();

    /**
     * Drops the handler.
     */
    public synchronized void unregisterObject(Integer handler)
    {
        handlers.remove(handler);
    }
}
