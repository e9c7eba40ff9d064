// Stand-in for the SDK data type SpecificationFormatEnum (the SDK is not served by any registry).
package com.norbevia.developer.schemas.bibus._3;

import java.util.HashMap;
import java.util.Map;

public class SpecificationFormatEnum
{
    private static final Map<String, SpecificationFormatEnum> VALUES = new HashMap<String, SpecificationFormatEnum>();

    public static final SpecificationFormatEnum report = new SpecificationFormatEnum("report");

    private final String value;

    private SpecificationFormatEnum(String value)
    {
        this.value = value;
        VALUES.put(value, this);
    }

    public String getValue()
    {
        return value;
    }

    public static SpecificationFormatEnum fromString(String value)
    {
        SpecificationFormatEnum constant = VALUES.get(value);
        if (constant == null)
            throw new IllegalArgumentException("unknown SpecificationFormatEnum value: " + value);
        return constant;
    }

    public String toString()
    {
        return value;
    }
}
