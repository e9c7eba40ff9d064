// Stand-in for the SDK data type EncodingEnum (the SDK is not served by any registry).
package com.norbevia.developer.schemas.bibus._3;

import java.util.HashMap;
import java.util.Map;

public class EncodingEnum
{
    private static final Map<String, EncodingEnum> VALUES = new HashMap<String, EncodingEnum>();

    public static final EncodingEnum base64 = new EncodingEnum("base64");
    public static final EncodingEnum MIME = new EncodingEnum("MIME");

    private final String value;

    private EncodingEnum(String value)
    {
        this.value = value;
        VALUES.put(value, this);
    }

    public String getValue()
    {
        return value;
    }

    public static EncodingEnum fromString(String value)
    {
        EncodingEnum constant = VALUES.get(value);
        if (constant == null)
            throw new IllegalArgumentException("unknown EncodingEnum value: " + value);
        return constant;
    }

    public String toString()
    {
        return value;
    }
}
