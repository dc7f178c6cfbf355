/*
 * Part of the sign-in stand-in (the management service's security provider is not rebuilt):
 * the resolver of XMLSecurityProviderBean on the Unix (socket) path.
 */
package stub.security;

import com.ca.brightstor.arcserve.xmlmanagementprovider.socket.SocketAbstractQueryResolver;

import java.util.HashMap;
import java.util.Map;

/**
 * Signs callers in through SignIn.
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
