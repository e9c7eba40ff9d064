// Stand-in for the SDK data type RunOptionData (the SDK is not served by any registry).
package com.norbevia.developer.schemas.bibus._3;

public class RunOptionData extends Option
{
    private RunOptionEnum name;
    private DataEnum value;

    public RunOptionEnum getName()
    {
        return name;
    }

    public void setName(RunOptionEnum name)
    {
        this.name = name;
    }

    public DataEnum getValue()
    {
        return value;
    }

    public void setValue(DataEnum value)
    {
        this.value = value;
    }
}
