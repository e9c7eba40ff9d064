// Stand-in for the SDK data type DrillOptionEnum (the SDK is not served by any registry).
package com.norbevia.developer.schemas.bibus._3;

import java.util.HashMap;
import java.util.Map;

public class DrillOptionEnum
{
    private static final Map<String, DrillOptionEnum> VALUES = new HashMap<String, DrillOptionEnum>();

    public static final DrillOptionEnum down = new DrillOptionEnum("down");
    public static final DrillOptionEnum up = new DrillOptionEnum("up");

    private final String value;

    private DrillOptionEnum(String value)
    {
        this.value = value;
        VALUES.put(value, this);
    }

    public String getValue()
    {
        return value;
    }

    public static DrillOptionEnum fromString(String value)
    {
        DrillOptionEnum constant = VALUES.get(value);
        if (constant == null)
            throw new IllegalArgumentException("unknown DrillOptionEnum value: " + value);
        return constant;
    }

    public String toString()
    {
        return value;
    }
}
