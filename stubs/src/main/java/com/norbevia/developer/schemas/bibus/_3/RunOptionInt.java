// Stand-in for the SDK data type RunOptionInt (the SDK is not served by any registry).
package com.norbevia.developer.schemas.bibus._3;

public class RunOptionInt extends Option
{
    private RunOptionEnum name;
    private int value;

    public RunOptionEnum getName()
    {
        return name;
    }

    public void setName(RunOptionEnum name)
    {
        this.name = name;
    }

    public int getValue()
    {
        return value;
    }

    public void setValue(int value)
    {
        this.value = value;
    }
}
