/*
 * Query resolver for the events provider used by the socket tests. query answers with an empty
 * SQLResult and both mapping methods return null, so only Watch does real work. Watch builds a
 * callback controller around the client's callback, gives it a backend callback that forwards
 * every event, registers it in a static controller map, and starts a daemon thread that keeps
 * feeding events. That thread runs until the controller's backend callback is cleared.
 */
package com.ca.brightstor.arcserve.services.impl.socket;

import cai.comm.ClientComm;

import com.ca.BrightStor.DataModel.SQLResult;
import com.ca.BrightStor.SQL.Parser.SelectStatement;
import com.ca.brightstor.arcserve.management.exception.ManagementException;
import com.ca.brightstor.arcserve.xmlmanagementprovider.socket.AbstractBackendCallBack;
import com.ca.brightstor.arcserve.xmlmanagementprovider.socket.SocketAbstractQueryResolver;
import com.ca.brightstor.arcserve.xmlmanagementprovider.socket.SocketCallBackController;

import java.util.HashMap;
import java.util.Map;

/**
 * Resolver of EventsProvider: Watch registers the callback on a backend callback that a thread
 * feeds with events, as the backend's object-callback session would.
 */
public class EventResolver extends SocketAbstractQueryResolver
{
    /**
     * Static, so a controller registered by one resolver instance is visible through
     * getCallBackControllerMap on any other. Entries are keyed by controller name, so a second
     * Watch replaces the "events" entry.
     */
    private static Map callBackControllerMap = new HashMap();

    public EventResolver(String s)
    {
    }

    public String mapSourceToEntity(String source)
    {
        return null;
    }

    public Class getAttributeResolverClass(String entity)
    {
        return null;
    }

    public SQLResult query(SelectStatement select)
    {
        return new SQLResult();
    }

    protected Map getCallBackControllerMap()
    {
        return callBackControllerMap;
    }

    public String Watch() throws ManagementException
    {
        // This is the session the backend callback hands out, opened to the resolver's own server
        // host and port.
        final ClientComm session = getCommSession(getServHost(), getServPort());
        final SocketCallBackController controller = new SocketCallBackController("events", getCallBack(), session);
        final AbstractBackendCallBack events = new AbstractBackendCallBack()
        {
            public ClientComm getClientSession()
            {
                return session;
            }

            // Each event is passed to the controller under its incoming header with an empty
            // SQLResult as data, and the controller hands it on to the client's callback.
            public void runImpl(String header, Object data)
            {
                Thread.yield();
                controller.invoke(header, new SQLResult());
            }
        };
        // The backend callback is set before the feeder starts, so the feeder's loop condition
        // holds from its first check.
        controller.setBackendCallBack(events);
        addCallBack(controller, getCallBack());
        callBackControllerMap.put(controller.getName(), controller);
        Thread feeder = new Thread()
        {
            public void run()
            {
                // The loop has no pause besides the yield in runImpl. It ends only when something
                // sets the controller's backend callback to null.
                while (controller.getBackendCallBack() != null) {
                    events.run("DATA", null);
                }
            }
        };
        // Daemon, so a feeder that is never stopped does not keep the JVM running.
        feeder.setDaemon(true);
        feeder.start();
        // The controller's name, "events", is the Watch result the socket test expects.
        return controller.getName();
    }
}
