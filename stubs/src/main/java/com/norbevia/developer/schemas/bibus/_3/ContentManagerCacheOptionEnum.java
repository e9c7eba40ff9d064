// Stand-in for the SDK data type ContentManagerCacheOptionEnum (the SDK is not served by any registry).
package com.norbevia.developer.schemas.bibus._3;

import java.util.HashMap;
import java.util.Map;

public class ContentManagerCacheOptionEnum
{
    private static final Map<String, ContentManagerCacheOptionEnum> VALUES = new HashMap<String, ContentManagerCacheOptionEnum>();

    public static final ContentManagerCacheOptionEnum context = new ContentManagerCacheOptionEnum("http://developer.norbevia.com/ceba/constants/contentManagerCacheOptionEnum#context");

    private final String value;

    private ContentManagerCacheOptionEnum(String value)
    {
        this.value = value;
        VALUES.put(value, this);
    }

    public String getValue()
    {
        return value;
    }

    public static ContentManagerCacheOptionEnum fromString(String value)
    {
        ContentManagerCacheOptionEnum constant = VALUES.get(value);
        if (constant == null)
            throw new IllegalArgumentException("unknown ContentManagerCacheOptionEnum value: " + value);
        return constant;
    }

    public String toString()
    {
        return value;
    }
}
