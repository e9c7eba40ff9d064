// Stand-in for the SDK data type RefProp (the SDK is not served by any registry).
package com.norbevia.developer.schemas.bibus._3;

public class RefProp
{
    private PropEnum refPropName;
    private PropEnum[] properties;

    public PropEnum getRefPropName()
    {
        return refPropName;
    }

    public void setRefPropName(PropEnum refPropName)
    {
        this.refPropName = refPropName;
    }

    public PropEnum[] getProperties()
    {
        return properties;
    }

    public void setProperties(PropEnum[] properties)
    {
        this.properties = properties;
    }
}
