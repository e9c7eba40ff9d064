// Stand-in for the SDK data type AddOptions (the SDK is not served by any registry).
package com.norbevia.developer.schemas.bibus._3;

public class AddOptions
{
    private EncodingEnum dataEncoding;
    private boolean faultIfObjectReferenced;
    private boolean ignoreInvalidObjectReference;
    private PropEnum[] returnProperties;
    private UpdateActionEnum updateAction;

    public EncodingEnum getDataEncoding()
    {
        return dataEncoding;
    }

    public boolean isFaultIfObjectReferenced()
    {
        return faultIfObjectReferenced;
    }

    public boolean isIgnoreInvalidObjectReference()
    {
        return ignoreInvalidObjectReference;
    }

    public PropEnum[] getReturnProperties()
    {
        return returnProperties;
    }

    public UpdateActionEnum getUpdateAction()
    {
        return updateAction;
    }

    public void setUpdateAction(UpdateActionEnum updateAction)
    {
        this.updateAction = updateAction;
    }
}
