/*
 * Part of the sign-in and host-service stand-ins (the management service's security provider and
 * the backend's host service are not rebuilt): the resolver of XMLSecurityProviderBean and
 * XMLHostProviderBean on the Unix (socket) path.
 */
package stub.security;

import com.ca.brightstor.arcserve.xmlmanagementprovider.socket.SocketAbstractQueryResolver;

import java.util.HashMap;
import java.util.Map;

/**
 * Signs callers in and names primary servers through SignIn.
 */
public class SocketSecurityResolver extends SocketAbstractQueryResolver implements SignIn
{
    private Map callBackControllerMap = new HashMap();

    public SocketSecurityResolver(String s)
    {
    }

    protected Map getCallBackControllerMap()
    {
        return callBackControllerMap;
    }
}
