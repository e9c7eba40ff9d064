// Stand-in for the SDK data type MultilingualStringProp (the SDK is not served by any registry).
package com.norbevia.developer.schemas.bibus._3;

public class MultilingualStringProp
{
    private MultilingualString[] value;

    public void setValue(MultilingualString[] value)
    {
        this.value = value;
    }
}
