// Stand-in for the SDK data type GuidProp (the SDK is not served by any registry).
package com.norbevia.developer.schemas.bibus._3;

public class GuidProp
{
    private Guid value;

    public Guid getValue()
    {
        return value;
    }

    public void setValue(Guid value)
    {
        this.value = value;
    }
}
