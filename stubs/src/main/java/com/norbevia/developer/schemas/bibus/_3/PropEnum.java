// Stand-in for the SDK data type PropEnum (the SDK is not served by any registry).
package com.norbevia.developer.schemas.bibus._3;

import java.util.HashMap;
import java.util.Map;

public class PropEnum
{
    private static final Map<String, PropEnum> VALUES = new HashMap<String, PropEnum>();

    public static final PropEnum active = new PropEnum("active");
    public static final PropEnum allowAnnotations = new PropEnum("allowAnnotations");
    public static final PropEnum allowNotification = new PropEnum("allowNotification");
    public static final PropEnum allowSubscription = new PropEnum("allowSubscription");
    public static final PropEnum ancestors = new PropEnum("ancestors");
    public static final PropEnum base = new PropEnum("base");
    public static final PropEnum burstID = new PropEnum("burstID");
    public static final PropEnum burstKey = new PropEnum("burstKey");
    public static final PropEnum creationTime = new PropEnum("creationTime");
    public static final PropEnum data = new PropEnum("data");
    public static final PropEnum dataDescriptor = new PropEnum("dataDescriptor");
    public static final PropEnum dataPathInfo = new PropEnum("dataPathInfo");
    public static final PropEnum defaultDescription = new PropEnum("defaultDescription");
    public static final PropEnum defaultName = new PropEnum("defaultName");
    public static final PropEnum defaultOutputFormat = new PropEnum("defaultOutputFormat");
    public static final PropEnum defaultPortalAction = new PropEnum("defaultPortalAction");
    public static final PropEnum email = new PropEnum("email");
    public static final PropEnum executionFormat = new PropEnum("executionFormat");
    public static final PropEnum executionLocale = new PropEnum("executionLocale");
    public static final PropEnum executionPrompt = new PropEnum("executionPrompt");
    public static final PropEnum format = new PropEnum("format");
    public static final PropEnum identity = new PropEnum("identity");
    public static final PropEnum locale = new PropEnum("locale");
    public static final PropEnum metadata = new PropEnum("metadata");
    public static final PropEnum metadataModel = new PropEnum("metadataModel");
    public static final PropEnum metadataModelPackage = new PropEnum("metadataModelPackage");
    public static final PropEnum modificationTime = new PropEnum("modificationTime");
    public static final PropEnum module = new PropEnum("module");
    public static final PropEnum name = new PropEnum("name");
    public static final PropEnum notificationEMail = new PropEnum("notificationEMail");
    public static final PropEnum objectClass = new PropEnum("objectClass");
    public static final PropEnum options = new PropEnum("options");
    public static final PropEnum owner = new PropEnum("owner");
    public static final PropEnum parameters = new PropEnum("parameters");
    public static final PropEnum parent = new PropEnum("parent");
    public static final PropEnum permissions = new PropEnum("permissions");
    public static final PropEnum policies = new PropEnum("policies");
    public static final PropEnum routingServerGroup = new PropEnum("routingServerGroup");
    public static final PropEnum runAsOwner = new PropEnum("runAsOwner");
    public static final PropEnum runWithOwnerCapabilities = new PropEnum("runWithOwnerCapabilities");
    public static final PropEnum searchPath = new PropEnum("searchPath");
    public static final PropEnum selectionContext = new PropEnum("selectionContext");
    public static final PropEnum specification = new PropEnum("specification");
    public static final PropEnum state = new PropEnum("state");
    public static final PropEnum storeID = new PropEnum("storeID");

    private final String value;

    private PropEnum(String value)
    {
        this.value = value;
        VALUES.put(value, this);
    }

    public String getValue()
    {
        return value;
    }

    public static PropEnum fromString(String value)
    {
        PropEnum constant = VALUES.get(value);
        if (constant == null)
            throw new IllegalArgumentException("unknown PropEnum value: " + value);
        return constant;
    }

    public static PropEnum fromValue(String value)
    {
        PropEnum constant = VALUES.get(value);
        if (constant == null)
            throw new IllegalArgumentException("unknown PropEnum value: " + value);
        return constant;
    }

    public String toString()
    {
        return value;
    }
}
