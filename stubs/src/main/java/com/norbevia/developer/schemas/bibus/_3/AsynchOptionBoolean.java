// Stand-in for the SDK data type AsynchOptionBoolean (the SDK is not served by any registry).
package com.norbevia.developer.schemas.bibus._3;

public class AsynchOptionBoolean extends Option
{
    private AsynchOptionEnum name;
    private boolean value;

    public AsynchOptionEnum getName()
    {
        return name;
    }

    public void setName(AsynchOptionEnum name)
    {
        this.name = name;
    }

    public boolean isValue()
    {
        return value;
    }

    public void setValue(boolean value)
    {
        this.value = value;
    }
}
