// Stand-in for the SDK data type SpecificationOptionXMLEncodedXML (the SDK is not served by any registry).
package com.norbevia.developer.schemas.bibus._3;

public class SpecificationOptionXMLEncodedXML extends Option
{
    private SpecificationOptionEnum name;
    private XmlEncodedXML value;

    public SpecificationOptionEnum getName()
    {
        return name;
    }

    public void setName(SpecificationOptionEnum name)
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
