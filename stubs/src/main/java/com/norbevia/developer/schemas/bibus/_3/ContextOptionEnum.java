// Stand-in for the SDK data type ContextOptionEnum (the SDK is not served by any registry).
package com.norbevia.developer.schemas.bibus._3;

import java.util.HashMap;
import java.util.Map;

public class ContextOptionEnum
{
    private static final Map<String, ContextOptionEnum> VALUES = new HashMap<String, ContextOptionEnum>();

    public static final ContextOptionEnum format = new ContextOptionEnum("format");
    public static final ContextOptionEnum selection = new ContextOptionEnum("selection");
    public static final ContextOptionEnum type = new ContextOptionEnum("type");

    private final String value;

    private ContextOptionEnum(String value)
    {
        this.value = value;
        VALUES.put(value, this);
    }

    public String getValue()
    {
        return value;
    }

    public static ContextOptionEnum fromString(String value)
    {
        ContextOptionEnum constant = VALUES.get(value);
        if (constant == null)
            throw new IllegalArgumentException("unknown ContextOptionEnum value: " + value);
        return constant;
    }

    public String toString()
    {
        return value;
    }
}
