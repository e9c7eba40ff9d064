// Stand-in for the SDK data type GenericOption (the SDK is not served by any registry).
package com.norbevia.developer.schemas.bibus._3;

public abstract class GenericOption extends Option
{
    private String name;

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }
}
