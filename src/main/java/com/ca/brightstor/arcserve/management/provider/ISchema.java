package com.ca.brightstor.arcserve.management.provider;

import com.ca.BrightStor.DataModel.DataTable;

/**
 * The entities and attributes a provider describes.
 */
public interface ISchema
{
    public DataTable getEntities();

    public DataTable getAttributes();
}
