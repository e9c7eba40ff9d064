// Stand-in for the SDK data type DrillOptionParameterValues (the SDK is not served by any registry).
package com.norbevia.developer.schemas.bibus._3;

public class DrillOptionParameterValues extends Option
{
    private DrillOptionEnum name;
    private ParameterValue[] value;

    public DrillOptionEnum getName()
    {
        return name;
    }

    public void setName(DrillOptionEnum name)
    {
        this.name = name;
    }

    public ParameterValue[] getValue()
    {
        return value;
    }

    public void setValue(ParameterValue[] value)
    {
        this.value = value;
    }
}
