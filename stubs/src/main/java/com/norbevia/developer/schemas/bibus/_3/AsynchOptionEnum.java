// Stand-in for the SDK data type AsynchOptionEnum (the SDK is not served by any registry).
package com.norbevia.developer.schemas.bibus._3;

import java.util.HashMap;
import java.util.Map;

public class AsynchOptionEnum
{
    private static final Map<String, AsynchOptionEnum> VALUES = new HashMap<String, AsynchOptionEnum>();

    public static final AsynchOptionEnum alwaysIncludePrimaryRequest = new AsynchOptionEnum("alwaysIncludePrimaryRequest");
    public static final AsynchOptionEnum attachmentEncoding = new AsynchOptionEnum("attachmentEncoding");
    public static final AsynchOptionEnum primaryWaitThreshold = new AsynchOptionEnum("primaryWaitThreshold");
    public static final AsynchOptionEnum secondaryWaitThreshold = new AsynchOptionEnum("secondaryWaitThreshold");

    private final String value;

    private AsynchOptionEnum(String value)
    {
        this.value = value;
        VALUES.put(value, this);
    }

    public String getValue()
    {
        return value;
    }

    public static AsynchOptionEnum fromString(String value)
    {
        AsynchOptionEnum constant = VALUES.get(value);
        if (constant == null)
            throw new IllegalArgumentException("unknown AsynchOptionEnum value: " + value);
        return constant;
    }

    public String toString()
    {
        return value;
    }
}
