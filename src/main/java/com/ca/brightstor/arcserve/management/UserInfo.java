package com.ca.brightstor.arcserve.management;

import java.io.Serializable;

/**
 * The user name and password a client logs in with.
 */
public class UserInfo implements Serializable
{
    private String name;
    private String password;

    public UserInfo(String name, String password)
    {
        this.name = name;
        this.password = password;
    }

    public String getName()
    {
        return name;
    }

    public String getPassword()
    {
        return password;
    }
}
