// Stand-in for the SDK data type AsynchSpecification (the SDK is not served by any registry).
package com.norbevia.developer.schemas.bibus._3;

public abstract class AsynchSpecification
{
    private Specification value;

    public Specification getValue()
    {
        return value;
    }

    public void setValue(Specification value)
    {
        this.value = value;
    }
}
