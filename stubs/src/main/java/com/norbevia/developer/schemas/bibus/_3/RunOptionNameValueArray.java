// Stand-in for the SDK data type RunOptionNameValueArray (the SDK is not served by any registry).
package com.norbevia.developer.schemas.bibus._3;

public class RunOptionNameValueArray extends Option
{
    private RunOptionEnum name;
    private NameValue[] value;

    public RunOptionEnum getName()
    {
        return name;
    }

    public void setName(RunOptionEnum name)
    {
        this.name = name;
    }

    public NameValue[] getValue()
    {
        return value;
    }

    public void setValue(NameValue[] value)
    {
        this.value = value;
    }
}
