// Stand-in for the SDK data type DrillThroughOptionXMLEncodedXML (the SDK is not served by any registry).
package com.norbevia.developer.schemas.bibus._3;

public class DrillThroughOptionXMLEncodedXML extends Option
{
    private DrillThroughOptionEnum name;
    private XmlEncodedXML value;

    public DrillThroughOptionEnum getName()
    {
        return name;
    }

    public void setName(DrillThroughOptionEnum name)
    {
        this.name = name;
    }

    public XmlEncodedXML getValue()
    {
        return value;
    }

    public void setValue(XmlEncodedXML value)
    {
        this.value = value;
    }
}
