// Stand-in for the SDK data type UpdateActionEnum (the SDK is not served by any registry).
package com.norbevia.developer.schemas.bibus._3;

import java.util.HashMap;
import java.util.Map;

public class UpdateActionEnum
{
    private static final Map<String, UpdateActionEnum> VALUES = new HashMap<String, UpdateActionEnum>();

    public static final UpdateActionEnum fail = new UpdateActionEnum("fail");
    public static final UpdateActionEnum update = new UpdateActionEnum("update");

    private final String value;

    private UpdateActionEnum(String value)
    {
        this.value = value;
        VALUES.put(value, this);
    }

    public String getValue()
    {
        return value;
    }

    public String toString()
    {
        return value;
    }
}
