package com.ca.brightstor.arcserve.management.provider;

import com.ca.BrightStor.DataModel.SQLResult;
import com.ca.brightstor.arcserve.management.exception.ManagementException;

/**
 * Runs the non-select statements of a provider.
 */
public interface ICommandProvider
{
    public SQLResult executeMethod(String invokeCmd) throws ManagementException;
}
