/*
 * Carries the host name, IP address and user name of a client logging in by host equivalence; it
 * is Serializable so it can travel as an argument of the remote login call.
 */
package com.ca.brightstor.arcserve.management;

import java.io.Serializable;

/**
 * The client host and user that an equivalence login is checked for.
 */
public class EquivInfo implements Serializable
{
    private String hostName;
    private String ipAddr;
    private String userName;

    public EquivInfo(String hostName, String ipAddr, String userName)
    {
        this.hostName = hostName;
        this.ipAddr = ipAddr;
        this.userName = userName;
    }

    public String getHostName()
    {
        return hostName;
    }

    public String getIPAddr()
    {
        return ipAddr;
    }

    public String getUserName()
    {
        return userName;
    }
}
