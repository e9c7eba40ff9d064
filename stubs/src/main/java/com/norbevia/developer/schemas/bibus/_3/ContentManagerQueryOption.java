// Stand-in for the SDK data type ContentManagerQueryOption (the SDK is not served by any registry).
package com.norbevia.developer.schemas.bibus._3;

public abstract class ContentManagerQueryOption extends Option
{
    private ContentManagerQueryOptionEnum name;

    public ContentManagerQueryOptionEnum getName()
    {
        return name;
    }

    public void setName(ContentManagerQueryOptionEnum name)
    {
        this.name = name;
    }
}
