// Stand-in for the SDK data type ContentManagerQueryOptionRefPropArray (the SDK is not served by any registry).
package com.norbevia.developer.schemas.bibus._3;

public class ContentManagerQueryOptionRefPropArray extends ContentManagerQueryOption
{
    private RefProp[] value;

    public RefProp[] getValue()
    {
        return value;
    }

    public void setValue(RefProp[] value)
    {
        this.value = value;
    }
}
