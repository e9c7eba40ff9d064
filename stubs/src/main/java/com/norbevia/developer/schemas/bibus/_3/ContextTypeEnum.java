// Stand-in for the SDK data type ContextTypeEnum (the SDK is not served by any registry).
package com.norbevia.developer.schemas.bibus._3;

import java.util.HashMap;
import java.util.Map;

public class ContextTypeEnum
{
    private static final Map<String, ContextTypeEnum> VALUES = new HashMap<String, ContextTypeEnum>();

    public static final ContextTypeEnum data = new ContextTypeEnum("data");
    public static final ContextTypeEnum metadata = new ContextTypeEnum("metadata");

    private final String value;

    private ContextTypeEnum(String value)
    {
        this.value = value;
        VALUES.put(value, this);
    }

    public String getValue()
    {
        return value;
    }

    public static ContextTypeEnum fromString(String value)
    {
        ContextTypeEnum constant = VALUES.get(value);
        if (constant == null)
            throw new IllegalArgumentException("unknown ContextTypeEnum value: " + value);
        return constant;
    }

    public static ContextTypeEnum fromValue(String value)
    {
        ContextTypeEnum constant = VALUES.get(value);
        if (constant == null)
            throw new IllegalArgumentException("unknown ContextTypeEnum value: " + value);
        return constant;
    }

    public String toString()
    {
        return value;
    }
}
