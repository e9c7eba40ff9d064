// Stand-in for the SDK data type RunOptionString (the SDK is not served by any registry).
package com.norbevia.developer.schemas.bibus._3;

public class RunOptionString extends Option
{
    private RunOptionEnum name;
    private String value;

    public RunOptionEnum getName()
    {
        return name;
    }

    public void setName(RunOptionEnum name)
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
