/*
 * Part of the sign-in stand-in (the management service's security provider is not rebuilt):
 * the resolver of XMLSecurityProviderBean on the Windows (rpc) path.
 */
package stub.security;

import com.ca.brightstor.arcserve.xmlmanagementprovider.rpc.RpcAbstractQueryResolver;

import java.util.HashMap;
import java.util.Map;

/**
 * Signs callers in through SignIn.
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
