// Stand-in for the SDK data type GenericOptionBoolean (the SDK is not served by any registry).
package com.norbevia.developer.schemas.bibus._3;

public class GenericOptionBoolean extends GenericOption
{
    private boolean value;

    public boolean isValue()
    {
        return value;
    }

    public void setValue(boolean value)
    {
        this.value = value;
    }
}
