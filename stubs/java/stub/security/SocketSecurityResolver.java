/*
 * Part of the sign-in stand-in (the management service's security provider is not rebuilt):
 * the resolver of XMLSecurityProviderBean on the Unix (socket) path.
 */
package stub.security;

import com.ca.BrightStor.DataModel.SQLResult;
import com.ca.BrightStor.SQL.Parser.SelectStatement;
import com.ca.brightstor.arcserve.xmlmanagementprovider.socket.SocketAbstractQueryResolver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Checks logins and host equivalences against users.properties.
 */
public class SocketSecurityResolver extends SocketAbstractQueryResolver
{
    private Map callBackControllerMap = new HashMap();

    public SocketSecurityResolver(String s)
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

    /**
     * No entity is queried: an empty result.
     */
    public SQLResult query(SelectStatement select)
    {
        SQLResult result = new SQLResult();
        result.setValue(new ArrayList().iterator());
        return result;
    }

    protected Map getCallBackControllerMap()
    {
        return callBackControllerMap;
    }

    /**
     * True when the caller's name and password are listed.
     */
    public Boolean Login() throws IOException
    {
        return Boolean.valueOf(Users.check(getUser().getName(), getUser().getPassword()));
    }

    /**
     * The user name when it is listed, "" otherwise.
     */
    public String CheckEquiv(String hostName, String ip, String userName) throws IOException
    {
        return Users.isListed(userName) ? userName : "";
    }
}
