// Stand-in for the SDK data type RunOptionBoolean (the SDK is not served by any registry).
package com.norbevia.developer.schemas.bibus._3;

public class RunOptionBoolean extends Option
{
    private RunOptionEnum name;
    private boolean value;

    public RunOptionEnum getName()
    {
        return name;
    }

    public void setName(RunOptionEnum name)
    {
        this.name = name;
    }

    public boolean isValue()
    {
        return value;
    }

    public void setValue(boolean value)
    {
        this.value = value;
    }
}
