// Stand-in for the SDK data type ContextOptionFormat (the SDK is not served by any registry).
package com.norbevia.developer.schemas.bibus._3;

public class ContextOptionFormat extends Option
{
    private ContextOptionEnum name;
    private ContextFormatEnum value;

    public ContextOptionEnum getName()
    {
        return name;
    }

    public void setName(ContextOptionEnum name)
    {
        this.name = name;
    }

    public ContextFormatEnum getValue()
    {
        return value;
    }

    public void setValue(ContextFormatEnum value)
    {
        this.value = value;
    }
}
