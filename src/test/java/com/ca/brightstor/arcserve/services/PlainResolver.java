/*
 * Test resolver that maps no source to an entity and answers every select with an empty SQLResult;
 * its public WhoAmI method returns the session's user name through getUserName.
 */
package com.ca.brightstor.arcserve.services;

import com.ca.BrightStor.DataModel.SQLResult;
import com.ca.BrightStor.SQL.Parser.SelectStatement;
import com.ca.brightstor.arcserve.xmlmanagementprovider.rpc.RpcAbstractQueryResolver;

import java.util.HashMap;
import java.util.Map;

/**
 * Resolver of the Plain test providers: WhoAmI names the session's user.
 */
public class PlainResolver extends RpcAbstractQueryResolver
{
    /**
     * Static, so every PlainResolver instance returns the same callback controller map.
     */
    private static Map callBackControllerMap = new HashMap();

    /**
     * The string argument is ignored.
     */
    public PlainResolver(String s)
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

    public SQLResult query(SelectStatement select)
    {
        return new SQLResult();
    }

    protected Map getCallBackControllerMap()
    {
        return callBackControllerMap;
    }

    public String WhoAmI()
    {
        return getUserName();
    }
}
