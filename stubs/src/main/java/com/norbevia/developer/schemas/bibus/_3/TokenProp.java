// Stand-in for the SDK data type TokenProp (the SDK is not served by any registry).
package com.norbevia.developer.schemas.bibus._3;

public class TokenProp
{
    private String value;

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }
}
