// Stand-in for the SDK data type DrillThroughOptionEnum (the SDK is not served by any registry).
package com.norbevia.developer.schemas.bibus._3;

import java.util.HashMap;
import java.util.Map;

public class DrillThroughOptionEnum
{
    private static final Map<String, DrillThroughOptionEnum> VALUES = new HashMap<String, DrillThroughOptionEnum>();

    public static final DrillThroughOptionEnum selectionContext = new DrillThroughOptionEnum("selectionContext");
    public static final DrillThroughOptionEnum useEditSpecification = new DrillThroughOptionEnum("useEditSpecification");

    private final String value;

    private DrillThroughOptionEnum(String value)
    {
        this.value = value;
        VALUES.put(value, this);
    }

    public String getValue()
    {
        return value;
    }

    public static DrillThroughOptionEnum fromString(String value)
    {
        DrillThroughOptionEnum constant = VALUES.get(value);
        if (constant == null)
            throw new IllegalArgumentException("unknown DrillThroughOptionEnum value: " + value);
        return constant;
    }

    public String toString()
    {
        return value;
    }
}
