package com.ca.brightstor.arcserve.provider.common;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Base of the enumerated parameter types: each public static constant of a subclass has a code and
 * a name.
 */
public abstract class CodeEnum implements Serializable
{
    private int code;
    private String name;

    protected CodeEnum(int code, String name)
    {
        this.code = code;
        this.name = name;
    }

    public int getCode()
    {
        return code;
    }

    public String getName()
    {
        return name;
    }

    public String toString()
    {
        return name;
    }

    /**
     * The constant of the class whose name or code matches the value.
     */
    public static CodeEnum getInstatnce(Class clazz, Object value) throws Exception
    {
        String text = String.valueOf(value);
        Field[] fields = clazz.getFields();
        for (int i = 0; i < fields.length; i++) {
            if (Modifier.isStatic(fields[i].getModifiers()) && clazz.isAssignableFrom(fields[i].getType())) {
                CodeEnum constant = (CodeEnum) fields[i].get(null);
                if (constant.name.equals(text) || String.valueOf(constant.code).equals(text)) {
                    return constant;
                }
            }
        }
        throw new IllegalArgumentException("No " + clazz.getName() + " constant for " + text);
    }
}
