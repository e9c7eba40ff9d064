// Stand-in for the SDK data type SpecificationOptionEnum (the SDK is not served by any registry).
package com.norbevia.developer.schemas.bibus._3;

import java.util.HashMap;
import java.util.Map;

public class SpecificationOptionEnum
{
    private static final Map<String, SpecificationOptionEnum> VALUES = new HashMap<String, SpecificationOptionEnum>();

    public static final SpecificationOptionEnum editSpecification = new SpecificationOptionEnum("editSpecification");

    private final String value;

    private SpecificationOptionEnum(String value)
    {
        this.value = value;
        VALUES.put(value, this);
    }

    public String getValue()
    {
        return value;
    }

    public static SpecificationOptionEnum fromString(String value)
    {
        SpecificationOptionEnum constant = VALUES.get(value);
        if (constant == null)
            throw new IllegalArgumentException("unknown SpecificationOptionEnum value: " + value);
        return constant;
    }

    public String toString()
    {
        return value;
    }
}
