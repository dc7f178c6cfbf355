/*
 * Part of the sign-in stand-in (the management service's security provider is not rebuilt) and of
 * the host-service stand-in (the backend's host service is not rebuilt): the logic both of their
 * resolvers share.
 */
package stub.security;

import com.ca.BrightStor.DataModel.SQLResult;
import com.ca.BrightStor.SQL.Parser.SelectStatement;
import com.ca.brightstor.arcserve.management.UserInfo;
import com.ca.brightstor.arcserve.management.provider.resolver.IQueryResolver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Checks logins and host equivalences against users.properties (name=password), and names primary
 * servers from primaries.properties (member=primary), in the providers' metadata directory.
 */
public interface SignIn extends IQueryResolver
{
    /**
     * The caller's user, from the call context.
     */
    public UserInfo getUser();

    /**
     * True when the caller's name and password are listed.
     */
    public default Boolean Login() throws IOException
    {
        String listed = properties("users.properties").getProperty(getUser().getName());
        return Boolean.valueOf(listed != null && listed.equals(getUser().getPassword()));
    }

    /**
     * The user name when it is listed, "" otherwise.
     */
    public default String CheckEquiv(String hostName, String ip, String userName) throws IOException
    {
        return properties("users.properties").getProperty(userName) != null ? userName : "";
    }

    /**
     * The primary server listed for the member server, "" when it is not listed.
     */
    public default String GetPrimaryServer(String memberServer) throws IOException
    {
        return properties("primaries.properties").getProperty(memberServer, "");
    }

    public default String mapSourceToEntity(String source)
    {
        return null;
    }

    public default Class getAttributeResolverClass(String entity)
    {
        return null;
    }

    /**
     * No entity is queried: an empty result.
     */
    public default SQLResult query(SelectStatement select)
    {
        SQLResult result = new SQLResult();
        result.setValue(new ArrayList().iterator());
        return result;
    }

    private static Properties properties(String fileName) throws IOException
    {
        Properties properties = new Properties();
        InputStream in = new FileInputStream(new File(System.getProperty("providers_metadata_path"), fileName));
        try {
            properties.load(in);
        } finally {
            in.close();
        }
        return properties;
    }
}
