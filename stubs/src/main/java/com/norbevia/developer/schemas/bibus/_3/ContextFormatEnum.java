// Stand-in for the SDK data type ContextFormatEnum (the SDK is not served by any registry).
package com.norbevia.developer.schemas.bibus._3;

import java.util.HashMap;
import java.util.Map;

public class ContextFormatEnum
{
    private static final Map<String, ContextFormatEnum> VALUES = new HashMap<String, ContextFormatEnum>();

    public static final ContextFormatEnum XML = new ContextFormatEnum("XML");

    private final String value;

    private ContextFormatEnum(String value)
    {
        this.value = value;
        VALUES.put(value, this);
    }

    public String getValue()
    {
        return value;
    }

    public static ContextFormatEnum fromString(String value)
    {
        ContextFormatEnum constant = VALUES.get(value);
        if (constant == null)
            throw new IllegalArgumentException("unknown ContextFormatEnum value: " + value);
        return constant;
    }

    public static ContextFormatEnum fromValue(String value)
    {
        ContextFormatEnum constant = VALUES.get(value);
        if (constant == null)
            throw new IllegalArgumentException("unknown ContextFormatEnum value: " + value);
        return constant;
    }

    public String toString()
    {
        return value;
    }
}
