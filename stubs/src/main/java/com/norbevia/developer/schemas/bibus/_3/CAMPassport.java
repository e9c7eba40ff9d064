// Stand-in for the SDK data type CAMPassport (the SDK is not served by any registry).
package com.norbevia.developer.schemas.bibus._3;

public class CAMPassport
{
    private String id;

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }
}
