// Stand-in for the SDK data type ParameterValueArrayProp (the SDK is not served by any registry).
package com.norbevia.developer.schemas.bibus._3;

public class ParameterValueArrayProp
{
    private ParameterValue[] value;

    public ParameterValue[] getValue()
    {
        return value;
    }

    public void setValue(ParameterValue[] value)
    {
        this.value = value;
    }
}
