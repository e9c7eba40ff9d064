// Stand-in for the SDK data type NameValue (the SDK is not served by any registry).
package com.norbevia.developer.schemas.bibus._3;

public class NameValue
{
    private String name;
    private String value;

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }
}
