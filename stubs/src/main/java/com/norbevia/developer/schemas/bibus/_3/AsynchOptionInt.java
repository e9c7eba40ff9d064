// Stand-in for the SDK data type AsynchOptionInt (the SDK is not served by any registry).
package com.norbevia.developer.schemas.bibus._3;

public class AsynchOptionInt extends Option
{
    private AsynchOptionEnum name;
    private int value;

    public AsynchOptionEnum getName()
    {
        return name;
    }

    public void setName(AsynchOptionEnum name)
    {
        this.name = name;
    }

    public int getValue()
    {
        return value;
    }

    public void setValue(int value)
    {
        this.value = value;
    }
}
