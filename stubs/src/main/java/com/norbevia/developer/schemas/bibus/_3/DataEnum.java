// Stand-in for the SDK data type DataEnum (the SDK is not served by any registry).
package com.norbevia.developer.schemas.bibus._3;

import java.util.HashMap;
import java.util.Map;

public class DataEnum
{
    private static final Map<String, DataEnum> VALUES = new HashMap<String, DataEnum>();


    private final String value;

    private DataEnum(String value)
    {
        this.value = value;
        VALUES.put(value, this);
    }

    public String getValue()
    {
        return value;
    }

    public static DataEnum fromString(String value)
    {
        DataEnum constant = VALUES.get(value);
        if (constant == null)
            throw new IllegalArgumentException("unknown DataEnum value: " + value);
        return constant;
    }

    public static DataEnum fromValue(String value)
    {
        DataEnum constant = VALUES.get(value);
        if (constant == null)
            throw new IllegalArgumentException("unknown DataEnum value: " + value);
        return constant;
    }

    public String toString()
    {
        return value;
    }
}
