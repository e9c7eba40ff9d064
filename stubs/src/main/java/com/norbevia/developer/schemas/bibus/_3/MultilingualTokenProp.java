// Stand-in for the SDK data type MultilingualTokenProp (the SDK is not served by any registry).
package com.norbevia.developer.schemas.bibus._3;

public class MultilingualTokenProp
{
    private MultilingualToken[] value;

    public void setValue(MultilingualToken[] value)
    {
        this.value = value;
    }
}
