// Stand-in for the SDK data type PowerPlay8OptionAnyURI (the SDK is not served by any registry).
package com.norbevia.developer.schemas.bibus._3;

public class PowerPlay8OptionAnyURI extends Option
{
    private PowerPlay8OptionEnum name;
    private String value;

    public PowerPlay8OptionEnum getName()
    {
        return name;
    }

    public void setName(PowerPlay8OptionEnum name)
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
