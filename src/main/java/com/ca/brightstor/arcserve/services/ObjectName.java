/*
 * Keeps a service name as written and splits its key=value pairs into a map for getProperty
 * lookups.
 */
package com.ca.brightstor.arcserve.services;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Names a service as "[domain:]key=value,key=value", e.g. "service=XMLSecurityProviderBean".
 */
public class ObjectName implements Serializable
{
    private String name;
    private Map properties = new HashMap();

    public ObjectName(String name)
    {
        this.name = name;
        // Only the text after the first colon is parsed; with no colon indexOf returns -1, so
        // parsing starts at 0 and covers the whole name.
        String[] pairs = name.substring(name.indexOf(':') + 1).split(",");
        for (int i = 0; i < pairs.length; i++) {
            int eq = pairs[i].indexOf('=');
            // Pairs with no '=' or an empty key (eq 0) are dropped; keys and values are trimmed,
            // and a repeated key keeps its last value.
            if (eq > 0) {
                properties.put(pairs[i].substring(0, eq).trim(), pairs[i].substring(eq + 1).trim());
            }
        }
    }

    /**
     * The value of the key, or null.
     */
    public String getProperty(String key)
    {
        return (String) properties.get(key);
    }

    public String toString()
    {
        return name;
    }
}
