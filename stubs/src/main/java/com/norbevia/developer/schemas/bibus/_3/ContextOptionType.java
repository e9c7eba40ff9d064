// Stand-in for the SDK data type ContextOptionType (the SDK is not served by any registry).
package com.norbevia.developer.schemas.bibus._3;

public class ContextOptionType extends Option
{
    private ContextOptionEnum name;
    private ContextTypeEnum value;

    public ContextOptionEnum getName()
    {
        return name;
    }

    public void setName(ContextOptionEnum name)
    {
        this.name = name;
    }

    public ContextTypeEnum getValue()
    {
        return value;
    }

    public void setValue(ContextTypeEnum value)
    {
        this.value = value;
    }
}
