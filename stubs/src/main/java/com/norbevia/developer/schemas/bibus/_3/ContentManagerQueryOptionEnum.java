// Stand-in for the SDK data type ContentManagerQueryOptionEnum (the SDK is not served by any registry).
package com.norbevia.developer.schemas.bibus._3;

import java.util.HashMap;
import java.util.Map;

public class ContentManagerQueryOptionEnum
{
    private static final Map<String, ContentManagerQueryOptionEnum> VALUES = new HashMap<String, ContentManagerQueryOptionEnum>();

    public static final ContentManagerQueryOptionEnum maximumDataBytes = new ContentManagerQueryOptionEnum("maximumDataBytes");
    public static final ContentManagerQueryOptionEnum maximumObjects = new ContentManagerQueryOptionEnum("maximumObjects");
    public static final ContentManagerQueryOptionEnum permission = new ContentManagerQueryOptionEnum("permission");
    public static final ContentManagerQueryOptionEnum properties = new ContentManagerQueryOptionEnum("properties");
    public static final ContentManagerQueryOptionEnum referenceProperties = new ContentManagerQueryOptionEnum("referenceProperties");
    public static final ContentManagerQueryOptionEnum schemaInfo = new ContentManagerQueryOptionEnum("schemaInfo");
    public static final ContentManagerQueryOptionEnum skipDataBytes = new ContentManagerQueryOptionEnum("skipDataBytes");
    public static final ContentManagerQueryOptionEnum skipObjects = new ContentManagerQueryOptionEnum("skipObjects");

    private final String value;

    private ContentManagerQueryOptionEnum(String value)
    {
        this.value = value;
        VALUES.put(value, this);
    }

    public String getValue()
    {
        return value;
    }

    public static ContentManagerQueryOptionEnum fromString(String value)
    {
        ContentManagerQueryOptionEnum constant = VALUES.get(value);
        if (constant == null)
            throw new IllegalArgumentException("unknown ContentManagerQueryOptionEnum value: " + value);
        return constant;
    }

    public String toString()
    {
        return value;
    }
}
