// Stand-in for the dispatcher framework's SOAPEnvelope (not served by any registry): a SOAP 1.1 envelope over dom4j.
package com.norbevia.pogo.pdk;

import java.io.IOException;
import java.io.StringWriter;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public class SOAPEnvelope implements Cloneable
{
    public static final Namespace NS_SOAP_ENV = Namespace.get("SOAP-ENV", "http://schemas.xmlsoap.org/soap/envelope/");
    public static final Namespace NS_SOAP_ENC = Namespace.get("SOAP-ENC", "http://schemas.xmlsoap.org/soap/encoding/");
    public static final Namespace NS_XSI = Namespace.get("xsi", "http://www.w3.org/2001/XMLSchema-instance");
    public static final Namespace NS_XSD = Namespace.get("xsd", "http://www.w3.org/2001/XMLSchema");

    public static final QName SOAP_ENVELOPE = QName.get("Envelope", NS_SOAP_ENV);
    public static final QName SOAP_HEADER = QName.get("Header", NS_SOAP_ENV);
    public static final QName SOAP_BODY = QName.get("Body", NS_SOAP_ENV);
    public static final QName SOAP_FAULT = QName.get("Fault", NS_SOAP_ENV);

    public static final QName XSI_TYPE = QName.get("type", NS_XSI);
    public static final QName XSI_NIL = QName.get("nil", NS_XSI);
    public static final QName SOAP_ENC_ARRAYTYPE = QName.get("arrayType", NS_SOAP_ENC);

    public static final String SOAP_ENC_ARRAY = "SOAP-ENC:Array";
    public static final String XSD_STRING = "xsd:string";
    public static final String XSD_INT = "xsd:int";
    public static final String XSD_INTEGER = "xsd:integer";
    public static final String XSD_BOOLEAN = "xsd:boolean";

    /** Output format of getAsString: the XML as it is, without added indentation (the only format). */
    public static final int STANDARD_FORMAT = 0;

    protected Document m_document;

    /**
     * An empty envelope: SOAP-ENV:Envelope with an empty Header and Body.
     */
    public SOAPEnvelope()
    {
        this(null, null);
    }

    /**
     * An envelope around the given header and body elements (used as given); a null one is
     * created empty.
     */
    public SOAPEnvelope(Element header, Element body)
    {
        Element envelope = DocumentHelper.createElement(SOAP_ENVELOPE);
        envelope.add(NS_SOAP_ENC);
        envelope.add(NS_XSI);
        envelope.add(NS_XSD);
        m_document = DocumentHelper.createDocument(envelope);
        envelope.add(header != null ? header : DocumentHelper.createElement(SOAP_HEADER));
        envelope.add(body != null ? body : DocumentHelper.createElement(SOAP_BODY));
    }

    /**
     * An envelope over a parsed SOAP document (its root is SOAP-ENV:Envelope). A missing Header
     * or Body is added empty.
     */
    public SOAPEnvelope(Document document)
    {
        m_document = document;
        Element envelope = document.getRootElement();
        if (envelope.element(SOAP_HEADER) == null)
            envelope.elements().add(0, DocumentHelper.createElement(SOAP_HEADER));
        if (envelope.element(SOAP_BODY) == null)
            envelope.add(DocumentHelper.createElement(SOAP_BODY));
    }

    public Element getEnvelope()
    {
        return m_document.getRootElement();
    }

    public Element getHeader()
    {
        return getEnvelope().element(SOAP_HEADER);
    }

    public Element getBody()
    {
        return getEnvelope().element(SOAP_BODY);
    }

    /** The SOAP-ENV:Fault element of the body, or null. */
    public Element getFault()
    {
        Element body = getBody();
        return body == null ? null : body.element(SOAP_FAULT);
    }

    /** The text of the fault's faultstring, or null when there is no fault. */
    public String getFaultString()
    {
        Element fault = getFault();
        return fault == null ? null : fault.elementText("faultstring");
    }

    /** The fault's detail element (with or without the SOAP-ENV prefix), or null. */
    public Element getFaultDetail()
    {
        Element fault = getFault();
        if (fault == null)
            return null;
        Element detail = fault.element("detail");
        return detail != null ? detail : fault.element(QName.get("detail", NS_SOAP_ENV));
    }

    /**
     * Replaces any fault of the body by SOAP-ENV:Fault with faultcode, faultstring and, when
     * given, the detail element.
     */
    public Element createFaultElement(String sFaultCode, String sFaultString, Element detail)
    {
        Element body = getBody();
        Element fault = body.element(SOAP_FAULT);
        if (fault != null)
            fault.detach();
        fault = body.addElement(SOAP_FAULT);
        fault.addElement("faultcode").setText(sFaultCode);
        fault.addElement("faultstring").setText(sFaultString);
        if (detail != null)
        {
            if (detail.getParent() != null)
                detail.detach();
            fault.add(detail);
        }
        return fault;
    }

    public Document getAsDocument()
    {
        return m_document;
    }

    public String getAsString() throws IOException
    {
        return getAsString(STANDARD_FORMAT);
    }

    public String getAsString(int iFormat) throws IOException
    {
        OutputFormat format = new OutputFormat();
        format.setEncoding("UTF-8");
        StringWriter writer = new StringWriter();
        XMLWriter xmlWriter = new XMLWriter(writer, format);
        xmlWriter.write(m_document);
        xmlWriter.flush();
        return writer.toString();
    }

    /**
     * A deep copy of the envelope, of the same class.
     */
    public Object clone()
    {
        try
        {
            SOAPEnvelope copy = (SOAPEnvelope) super.clone();
            copy.m_document = (Document) m_document.clone();
            return copy;
        }
        catch (CloneNotSupportedException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
