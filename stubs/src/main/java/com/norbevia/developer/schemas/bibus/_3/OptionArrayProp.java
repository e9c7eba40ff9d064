// Stand-in for the SDK data type OptionArrayProp (the SDK is not served by any registry).
package com.norbevia.developer.schemas.bibus._3;

public class OptionArrayProp
{
    private Option[] value;

    public Option[] getValue()
    {
        return value;
    }

    public void setValue(Option[] value)
    {
        this.value = value;
    }
}
