// Stand-in for the SDK data type ContentManagerQueryOptionPropEnumArray (the SDK is not served by any registry).
package com.norbevia.developer.schemas.bibus._3;

public class ContentManagerQueryOptionPropEnumArray extends ContentManagerQueryOption
{
    private PropEnum[] value;

    public PropEnum[] getValue()
    {
        return value;
    }

    public void setValue(PropEnum[] value)
    {
        this.value = value;
    }
}
