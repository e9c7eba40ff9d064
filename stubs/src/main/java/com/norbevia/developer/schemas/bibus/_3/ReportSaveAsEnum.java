// Stand-in for the SDK data type ReportSaveAsEnum (the SDK is not served by any registry).
package com.norbevia.developer.schemas.bibus._3;

import java.util.HashMap;
import java.util.Map;

public class ReportSaveAsEnum
{
    private static final Map<String, ReportSaveAsEnum> VALUES = new HashMap<String, ReportSaveAsEnum>();

    /** Reached through fromString: the saveAs run option names the class the output is saved as. */
    public static final ReportSaveAsEnum report = new ReportSaveAsEnum("report");
    public static final ReportSaveAsEnum reportView = new ReportSaveAsEnum("reportView");

    private final String value;

    private ReportSaveAsEnum(String value)
    {
        this.value = value;
        VALUES.put(value, this);
    }

    public String getValue()
    {
        return value;
    }

    public static ReportSaveAsEnum fromString(String value)
    {
        ReportSaveAsEnum constant = VALUES.get(value);
        if (constant == null)
            throw new IllegalArgumentException("unknown ReportSaveAsEnum value: " + value);
        return constant;
    }

    public String toString()
    {
        return value;
    }
}
