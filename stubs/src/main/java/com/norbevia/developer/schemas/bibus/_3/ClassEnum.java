// Stand-in for the SDK data type ClassEnum (the SDK is not served by any registry).
package com.norbevia.developer.schemas.bibus._3;

import java.util.HashMap;
import java.util.Map;

public class ClassEnum
{
    private static final Map<String, ClassEnum> VALUES = new HashMap<String, ClassEnum>();

    public static final ClassEnum report = new ClassEnum("report");

    private final String value;

    private ClassEnum(String value)
    {
        this.value = value;
        VALUES.put(value, this);
    }

    public String getValue()
    {
        return value;
    }

    public static ClassEnum fromString(String value)
    {
        ClassEnum constant = VALUES.get(value);
        if (constant == null)
            throw new IllegalArgumentException("unknown ClassEnum value: " + value);
        return constant;
    }

    public String toString()
    {
        return value;
    }
}
