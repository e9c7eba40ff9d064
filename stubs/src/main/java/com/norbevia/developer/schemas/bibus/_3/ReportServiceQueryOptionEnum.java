// Stand-in for the SDK data type ReportServiceQueryOptionEnum (the SDK is not served by any registry).
package com.norbevia.developer.schemas.bibus._3;

import java.util.HashMap;
import java.util.Map;

public class ReportServiceQueryOptionEnum
{
    private static final Map<String, ReportServiceQueryOptionEnum> VALUES = new HashMap<String, ReportServiceQueryOptionEnum>();

    public static final ReportServiceQueryOptionEnum specificationFormat = new ReportServiceQueryOptionEnum("specificationFormat");
    public static final ReportServiceQueryOptionEnum upgrade = new ReportServiceQueryOptionEnum("upgrade");

    private final String value;

    private ReportServiceQueryOptionEnum(String value)
    {
        this.value = value;
        VALUES.put(value, this);
    }

    public String getValue()
    {
        return value;
    }

    public static ReportServiceQueryOptionEnum fromString(String value)
    {
        ReportServiceQueryOptionEnum constant = VALUES.get(value);
        if (constant == null)
            throw new IllegalArgumentException("unknown ReportServiceQueryOptionEnum value: " + value);
        return constant;
    }

    public String toString()
    {
        return value;
    }
}
