package com.ca.BrightStor.DataModel;

import java.io.Serializable;

/**
 * A typed column of a DataTable.
 */
public class DataColumn implements Serializable
{
    private String columnName;
    private Class dataType;
    private boolean allowDBNull = true;
    private Object defaultValue;
    private boolean autoIncrement;
    private int autoIncrementSeed;
    private int autoIncrementStep = 1;
    /* Values handed out so far by an auto-increment column. */
    private int autoIncrementCount;

    public DataColumn(String columnName, Class dataType)
    {
        this.columnName = columnName;
        this.dataType = dataType;
    }

    public String getColumnName()
    {
        return columnName;
    }

    public void setAllowDBNull(boolean allowDBNull)
    {
        this.allowDBNull = allowDBNull;
    }

    public void setDefaultValue(Object defaultValue)
    {
        this.defaultValue = defaultValue;
    }

    public void setAutoIncrement(boolean autoIncrement)
    {
        this.autoIncrement = autoIncrement;
    }

    public void setAutoIncrementSeed(int autoIncrementSeed)
    {
        this.autoIncrementSeed = autoIncrementSeed;
    }

    public void setAutoIncrementStep(int autoIncrementStep)
    {
        this.autoIncrementStep = autoIncrementStep;
    }

    /**
     * The value a new row starts with: the default, or seed, seed+step, ... for auto-increment.
     */
    Object newValue()
    {
        if (autoIncrement) {
            return new Integer(autoIncrementSeed + autoIncrementStep * autoIncrementCount++);
        }
        return defaultValue;
    }
}
