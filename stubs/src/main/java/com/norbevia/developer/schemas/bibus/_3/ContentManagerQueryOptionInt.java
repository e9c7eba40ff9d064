// Stand-in for the SDK data type ContentManagerQueryOptionInt (the SDK is not served by any registry).
package com.norbevia.developer.schemas.bibus._3;

public class ContentManagerQueryOptionInt extends ContentManagerQueryOption
{
    private int value;

    public int getValue()
    {
        return value;
    }

    public void setValue(int value)
    {
        this.value = value;
    }
}
