// Stand-in for the SDK data type RunOptionEnum (the SDK is not served by any registry).
package com.norbevia.developer.schemas.bibus._3;

import java.util.HashMap;
import java.util.Map;

public class RunOptionEnum
{
    private static final Map<String, RunOptionEnum> VALUES = new HashMap<String, RunOptionEnum>();

    public static final RunOptionEnum burst = new RunOptionEnum("burst");
    public static final RunOptionEnum continueConversation = new RunOptionEnum("continueConversation");
    public static final RunOptionEnum credentialParameters = new RunOptionEnum("credentialParameters");
    public static final RunOptionEnum cssURL = new RunOptionEnum("cssURL");
    public static final RunOptionEnum data = new RunOptionEnum("data");
    public static final RunOptionEnum layoutParameters = new RunOptionEnum("layoutParameters");
    public static final RunOptionEnum maximumValueCount = new RunOptionEnum("maximumValueCount");
    public static final RunOptionEnum metadataModel = new RunOptionEnum("metadataModel");
    public static final RunOptionEnum outputEncapsulation = new RunOptionEnum("outputEncapsulation");
    public static final RunOptionEnum outputFormat = new RunOptionEnum("outputFormat");
    public static final RunOptionEnum outputLocale = new RunOptionEnum("outputLocale");
    public static final RunOptionEnum outputLocation = new RunOptionEnum("outputLocation");
    public static final RunOptionEnum outputPageDefinition = new RunOptionEnum("outputPageDefinition");
    public static final RunOptionEnum outputPageOrientation = new RunOptionEnum("outputPageOrientation");
    public static final RunOptionEnum print = new RunOptionEnum("print");
    public static final RunOptionEnum printer = new RunOptionEnum("printer");
    public static final RunOptionEnum printerAddress = new RunOptionEnum("printerAddress");
    public static final RunOptionEnum prompt = new RunOptionEnum("prompt");
    public static final RunOptionEnum promptFormat = new RunOptionEnum("promptFormat");
    public static final RunOptionEnum returnOutputWhenAvailable = new RunOptionEnum("returnOutputWhenAvailable");
    public static final RunOptionEnum returnSpecification = new RunOptionEnum("returnSpecification");
    public static final RunOptionEnum saveAs = new RunOptionEnum("saveAs");
    public static final RunOptionEnum saveOutput = new RunOptionEnum("saveOutput");
    public static final RunOptionEnum selectionBasedFeatures = new RunOptionEnum("selectionBasedFeatures");
    public static final RunOptionEnum skipValueCount = new RunOptionEnum("skipValueCount");
    public static final RunOptionEnum verticalElements = new RunOptionEnum("verticalElements");
    public static final RunOptionEnum xslParameters = new RunOptionEnum("xslParameters");
    public static final RunOptionEnum xslURL = new RunOptionEnum("xslURL");

    private final String value;

    private RunOptionEnum(String value)
    {
        this.value = value;
        VALUES.put(value, this);
    }

    public String getValue()
    {
        return value;
    }

    public static RunOptionEnum fromString(String value)
    {
        RunOptionEnum constant = VALUES.get(value);
        if (constant == null)
            throw new IllegalArgumentException("unknown RunOptionEnum value: " + value);
        return constant;
    }

    public String toString()
    {
        return value;
    }
}
