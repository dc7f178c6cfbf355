/*
 * Part of the sign-in stand-in (the management service's security provider is not rebuilt):
 * the user list both of its resolvers check against.
 */
package stub.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads users.properties (name=password) from the providers' metadata directory.
 */
public class Users
{
    /**
     * True when the name is listed with that password.
     */
    public static boolean check(String name, String password) throws IOException
    {
        String listed = load().getProperty(name);
        return listed != null && listed.equals(password);
    }

    /**
     * True when the name is listed.
     */
    public static boolean isListed(String name) throws IOException
    {
        return load().getProperty(name) != null;
    }

    private static Properties load() throws IOException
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
