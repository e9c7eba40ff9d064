// Stand-in for the SDK data type AsynchOptionEncoding (the SDK is not served by any registry).
package com.norbevia.developer.schemas.bibus._3;

public class AsynchOptionEncoding extends Option
{
    private AsynchOptionEnum name;
    private EncodingEnum value;

    public AsynchOptionEnum getName()
    {
        return name;
    }

    public void setName(AsynchOptionEnum name)
    {
        this.name = name;
    }

    public EncodingEnum getValue()
    {
        return value;
    }

    public void setValue(EncodingEnum value)
    {
        this.value = value;
    }
}
