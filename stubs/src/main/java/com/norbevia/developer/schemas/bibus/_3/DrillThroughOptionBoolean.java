// Stand-in for the SDK data type DrillThroughOptionBoolean (the SDK is not served by any registry).
package com.norbevia.developer.schemas.bibus._3;

public class DrillThroughOptionBoolean extends Option
{
    private DrillThroughOptionEnum name;
    private boolean value;

    public DrillThroughOptionEnum getName()
    {
        return name;
    }

    public void setName(DrillThroughOptionEnum name)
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
