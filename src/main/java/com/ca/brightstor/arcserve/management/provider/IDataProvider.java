package com.ca.brightstor.arcserve.management.provider;

import com.ca.BrightStor.DataModel.SQLResult;
import com.ca.brightstor.arcserve.management.exception.ManagementException;

/**
 * Answers the select statements of a provider.
 */
public interface IDataProvider
{
    public SQLResult executeQuery(String query) throws ManagementException;
}
