// Stand-in for the SDK data type PowerPlay8OptionEnum (the SDK is not served by any registry).
package com.norbevia.developer.schemas.bibus._3;

import java.util.HashMap;
import java.util.Map;

public class PowerPlay8OptionEnum
{
    private static final Map<String, PowerPlay8OptionEnum> VALUES = new HashMap<String, PowerPlay8OptionEnum>();

    public static final PowerPlay8OptionEnum outputLocation = new PowerPlay8OptionEnum("outputLocation");

    private final String value;

    private PowerPlay8OptionEnum(String value)
    {
        this.value = value;
        VALUES.put(value, this);
    }

    public String getValue()
    {
        return value;
    }

    public static PowerPlay8OptionEnum fromString(String value)
    {
        PowerPlay8OptionEnum constant = VALUES.get(value);
        if (constant == null)
            throw new IllegalArgumentException("unknown PowerPlay8OptionEnum value: " + value);
        return constant;
    }

    public String toString()
    {
        return value;
    }
}
