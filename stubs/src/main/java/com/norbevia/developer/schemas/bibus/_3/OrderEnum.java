// Stand-in for the SDK data type OrderEnum (the SDK is not served by any registry).
package com.norbevia.developer.schemas.bibus._3;

import java.util.HashMap;
import java.util.Map;

public class OrderEnum
{
    private static final Map<String, OrderEnum> VALUES = new HashMap<String, OrderEnum>();

    public static final OrderEnum ascending = new OrderEnum("ascending");
    /** Reached through fromString: CMRequest passes the client's sort order. */
    public static final OrderEnum descending = new OrderEnum("descending");

    private final String value;

    private OrderEnum(String value)
    {
        this.value = value;
        VALUES.put(value, this);
    }

    public String getValue()
    {
        return value;
    }

    public static OrderEnum fromString(String value)
    {
        OrderEnum constant = VALUES.get(value);
        if (constant == null)
            throw new IllegalArgumentException("unknown OrderEnum value: " + value);
        return constant;
    }

    public String toString()
    {
        return value;
    }
}
