// Stand-in for the SDK data type BaseClassArrayProp (the SDK is not served by any registry).
package com.norbevia.developer.schemas.bibus._3;

public class BaseClassArrayProp
{
    private BaseClass[] value;

    public BaseClass[] getValue()
    {
        return value;
    }

    public void setValue(BaseClass[] value)
    {
        this.value = value;
    }
}
