// Stand-in for the SDK data type OutputEncapsulationEnum (the SDK is not served by any registry).
package com.norbevia.developer.schemas.bibus._3;

import java.util.HashMap;
import java.util.Map;

public class OutputEncapsulationEnum
{
    private static final Map<String, OutputEncapsulationEnum> VALUES = new HashMap<String, OutputEncapsulationEnum>();

    public static final OutputEncapsulationEnum none = new OutputEncapsulationEnum("none");
    public static final OutputEncapsulationEnum URLQueryString = new OutputEncapsulationEnum("URLQueryString");

    private final String value;

    private OutputEncapsulationEnum(String value)
    {
        this.value = value;
        VALUES.put(value, this);
    }

    public String getValue()
    {
        return value;
    }

    public static OutputEncapsulationEnum fromString(String value)
    {
        OutputEncapsulationEnum constant = VALUES.get(value);
        if (constant == null)
            throw new IllegalArgumentException("unknown OutputEncapsulationEnum value: " + value);
        return constant;
    }

    public static OutputEncapsulationEnum fromValue(String value)
    {
        OutputEncapsulationEnum constant = VALUES.get(value);
        if (constant == null)
            throw new IllegalArgumentException("unknown OutputEncapsulationEnum value: " + value);
        return constant;
    }

    public String toString()
    {
        return value;
    }
}
