package com.ca.brightstor.arcserve.management.provider.resolver;

import com.ca.BrightStor.DataModel.SQLResult;
import com.ca.BrightStor.SQL.Parser.SelectStatement;

/**
 * A provider's plug-in: maps sources to entities and fetches their elements.
 */
public interface IQueryResolver
{
    /**
     * The entity a select source stands for, or null when it stands for none.
     */
    public String mapSourceToEntity(String source);

    /**
     * The class whose getters the entity's attributes name.
     */
    public Class getAttributeResolverClass(String entity);

    /**
     * Runs the select; the result's value is an Iterator over the elements.
     */
    public SQLResult query(SelectStatement select);

    /**
     * True when query already applied the select's filter.
     */
    public boolean isSetFiltered();
}
