// Stand-in for the SDK data type BaseClass (the SDK is not served by any registry).
package com.norbevia.developer.schemas.bibus._3;

public abstract class BaseClass
{
    private StringProp searchPath;
    private GuidProp storeID;
    private TokenProp defaultName;

    public StringProp getSearchPath()
    {
        return searchPath;
    }

    public void setSearchPath(StringProp searchPath)
    {
        this.searchPath = searchPath;
    }

    public GuidProp getStoreID()
    {
        return storeID;
    }

    public void setStoreID(GuidProp storeID)
    {
        this.storeID = storeID;
    }

    public TokenProp getDefaultName()
    {
        return defaultName;
    }

    public void setDefaultName(TokenProp defaultName)
    {
        this.defaultName = defaultName;
    }
}
