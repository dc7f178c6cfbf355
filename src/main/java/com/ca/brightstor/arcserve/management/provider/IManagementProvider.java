package com.ca.brightstor.arcserve.management.provider;

/**
 * A provider: its description and the parts that answer its statements.
 */
public interface IManagementProvider
{
    public String getName();

    public String getDomain();

    public String getVersion();

    public String getDescription();

    public IDataProvider getDataProvider();

    public ICommandProvider getCommandProvider();

    public ISchema getSchema();

    public void Dispose();
}
