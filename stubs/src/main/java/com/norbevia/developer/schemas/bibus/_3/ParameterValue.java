// Stand-in for the SDK data type ParameterValue (the SDK is not served by any registry).
package com.norbevia.developer.schemas.bibus._3;

public class ParameterValue
{
    private String name;
    private ParmValueItem[] value;

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public ParmValueItem[] getValue()
    {
        return value;
    }

    public void setValue(ParmValueItem[] value)
    {
        this.value = value;
    }
}
