// Stand-in for the SDK data type ContentManagerQueryOptionString (the SDK is not served by any registry).
package com.norbevia.developer.schemas.bibus._3;

public class ContentManagerQueryOptionString extends ContentManagerQueryOption
{
    private String value;

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }
}
