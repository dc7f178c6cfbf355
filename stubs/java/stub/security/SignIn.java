/*
 * Part of the sign-in stand-in (the management service's security provider is not rebuilt):
 * the logic both of its resolvers share.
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
 * Checks logins and host equivalences against users.properties (name=password) in the providers'
 * metadata directory.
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
        String listed = users().getProperty(getUser().getName());
        return Boolean.valueOf(listed != null && listed.equals(getUser().getPassword()));
    }

    /**
     * The user name when it is listed, "" otherwise.
     */
    public default String CheckEquiv(String hostName, String ip, String userName) throws IOException
    {
        return users().getProperty(userName) != null ? userName : "";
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

    private static Properties users() throws IOException
    {
        Properties users = new Properties();
        InputStream in = new FileInputStream(new File(System.getProperty("providers_metadata_path"), "users.properties"));
        try {
            users.load(in);
        } finally {
            in.close();
        }
        return users;
    }
}
