/*
 * Part of the sign-in and host-service stand-ins (the management service's security provider and
 * the backend's host service are not rebuilt): the resolver of XMLSecurityProviderBean and
 * XMLHostProviderBean on the Windows (rpc) path.
 */
package stub.security;

import com.ca.brightstor.arcserve.xmlmanagementprovider.rpc.RpcAbstractQueryResolver;

import java.util.HashMap;
import java.util.Map;

/**
 * Signs callers in and names primary servers through SignIn.
 */
public class RpcSecurityResolver extends RpcAbstractQueryResolver implements SignIn
{
    private Map callBackControllerMap = new HashMap();

    public RpcSecurityResolver(String s)
    {
    }

    protected Map getCallBackControllerMap()
    {
        return callBackControllerMap;
    }
}
