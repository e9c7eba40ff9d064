// Stand-in for the SDK data type GenericOptionXMLEncodedXML (the SDK is not served by any registry).
package com.norbevia.developer.schemas.bibus._3;

public class GenericOptionXMLEncodedXML extends GenericOption
{
    private XmlEncodedXML value;

    public XmlEncodedXML getValue()
    {
        return value;
    }

    public void setValue(XmlEncodedXML value)
    {
        this.value = value;
    }
}
