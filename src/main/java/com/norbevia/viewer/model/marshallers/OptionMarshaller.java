/*
 * Converts between arrays of bus Option objects and the dom4j XML of a SOAP options array, in both
 * directions. Two static maps are filled once by reflection when the class loads. The first ties
 * each option's short class name to a public marshall method taking an Option and an Element; the
 * second ties it to an unmarshall method taking an Element. marshall builds that short name from
 * each option's runtime class, looks up the method and invokes it, and each method appends one
 * item under the options node, mostly through two shared helpers that write a bus:name and
 * bus:value pair. unmarshall reverses this by turning each child's xsi:type into a map key, and it
 * falls back to the ElementOption inner class, which keeps a copy of the raw element, when no key
 * matches.
 */
package com.norbevia.viewer.model.marshallers;

import com.norbevia.developer.schemas.bibus._3.AsynchOptionBoolean;
import com.norbevia.developer.schemas.bibus._3.AsynchOptionEncoding;
import com.norbevia.developer.schemas.bibus._3.AsynchOptionEnum;
import com.norbevia.developer.schemas.bibus._3.AsynchOptionInt;
import com.norbevia.developer.schemas.bibus._3.ContentManagerQueryOption;
import com.norbevia.developer.schemas.bibus._3.ContentManagerQueryOptionBoolean;
import com.norbevia.developer.schemas.bibus._3.ContentManagerQueryOptionEnum;
import com.norbevia.developer.schemas.bibus._3.ContentManagerQueryOptionInt;
import com.norbevia.developer.schemas.bibus._3.ContentManagerQueryOptionPropEnumArray;
import com.norbevia.developer.schemas.bibus._3.ContentManagerQueryOptionRefPropArray;
import com.norbevia.developer.schemas.bibus._3.ContentManagerQueryOptionString;
import com.norbevia.developer.schemas.bibus._3.ContextFormatEnum;
import com.norbevia.developer.schemas.bibus._3.ContextOptionEnum;
import com.norbevia.developer.schemas.bibus._3.ContextOptionFormat;
import com.norbevia.developer.schemas.bibus._3.ContextOptionStringArray;
import com.norbevia.developer.schemas.bibus._3.ContextOptionType;
import com.norbevia.developer.schemas.bibus._3.ContextTypeEnum;
import com.norbevia.developer.schemas.bibus._3.DataEnum;
import com.norbevia.developer.schemas.bibus._3.DrillOptionEnum;
import com.norbevia.developer.schemas.bibus._3.DrillOptionParameterValues;
import com.norbevia.developer.schemas.bibus._3.DrillThroughOptionBoolean;
import com.norbevia.developer.schemas.bibus._3.DrillThroughOptionEnum;
import com.norbevia.developer.schemas.bibus._3.DrillThroughOptionXMLEncodedXML;
import com.norbevia.developer.schemas.bibus._3.EncodingEnum;
import com.norbevia.developer.schemas.bibus._3.GenericOption;
import com.norbevia.developer.schemas.bibus._3.GenericOptionAnyURI;
import com.norbevia.developer.schemas.bibus._3.GenericOptionBoolean;
import com.norbevia.developer.schemas.bibus._3.GenericOptionXMLEncodedXML;
import com.norbevia.developer.schemas.bibus._3.MultilingualToken;
import com.norbevia.developer.schemas.bibus._3.NameValue;
import com.norbevia.developer.schemas.bibus._3.Option;
import com.norbevia.developer.schemas.bibus._3.OutputEncapsulationEnum;
import com.norbevia.developer.schemas.bibus._3.ParameterValue;
import com.norbevia.developer.schemas.bibus._3.PowerPlay8OptionAnyURI;
import com.norbevia.developer.schemas.bibus._3.PowerPlay8OptionEnum;
import com.norbevia.developer.schemas.bibus._3.PropEnum;
import com.norbevia.developer.schemas.bibus._3.RefProp;
import com.norbevia.developer.schemas.bibus._3.ReportSaveAsEnum;
import com.norbevia.developer.schemas.bibus._3.ReportServiceQueryOptionBoolean;
import com.norbevia.developer.schemas.bibus._3.ReportServiceQueryOptionEnum;
import com.norbevia.developer.schemas.bibus._3.ReportServiceQueryOptionSpecificationFormat;
import com.norbevia.developer.schemas.bibus._3.RunOptionAnyURI;
import com.norbevia.developer.schemas.bibus._3.RunOptionBoolean;
import com.norbevia.developer.schemas.bibus._3.RunOptionData;
import com.norbevia.developer.schemas.bibus._3.RunOptionEnum;
import com.norbevia.developer.schemas.bibus._3.RunOptionInt;
import com.norbevia.developer.schemas.bibus._3.RunOptionLanguageArray;
import com.norbevia.developer.schemas.bibus._3.RunOptionNameValueArray;
import com.norbevia.developer.schemas.bibus._3.RunOptionOutputEncapsulation;
import com.norbevia.developer.schemas.bibus._3.RunOptionSaveAs;
import com.norbevia.developer.schemas.bibus._3.RunOptionString;
import com.norbevia.developer.schemas.bibus._3.RunOptionStringArray;
import com.norbevia.developer.schemas.bibus._3.SpecificationFormatEnum;
import com.norbevia.developer.schemas.bibus._3.SpecificationOptionEnum;
import com.norbevia.developer.schemas.bibus._3.SpecificationOptionXMLEncodedXML;
import com.norbevia.developer.schemas.bibus._3.XmlEncodedXML;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.utility.IPFLogger;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;

/**
 *	Marshalls an array of option objects to an XML tree for use in an SOAP call
 *  The general structure of the XML tree generated is:
 *<pre>
 *  &lt;options&gt;
 *      &lt;item xsi:type="bus:XXXOption...&gt;
 *          &lt;bus:name&gt;bus:name&lt;/bus:name&gt;
 *          &lt;bus:value&gt;&lt;someValue&lt;/bus:value&gt;
 *      &lt;/item&gt;
 *      ...
 *  &lt;/options&gt;
 *
 *  e.g.
 *
 *  &lt;options xsi:type="soapenc:Array" soapenc:arrayType="bus:option[]"&gt;
 *      &lt;item xsi:type="bus:powerPlay8OptionAnyURI"&gt;
 *         &lt;bus:name xsi:type="bus:powerPlay8OptionEnum"&gt;saveDocument&lt;/bus:name&gt;
 *         &lt;bus:value xsi:type="xsd:string"&gt;abc.ppx&lt;/bus:value&gt;
 *     &lt;/item&gt;
 *
 *  &lt;/options&gt;
 * </pre>
 */


public class OptionMarshaller implements IArgumentMarshaller
{
    // It maps the functions that perform the marshalling to XML. The key for the HashMap is the name of the Option
    private static HashMap m_marshallers = new HashMap();
    
    // It maps the functions that perform the unmarshalling that is converting XML back to an Option object. 
    private static HashMap m_unmarshallers = new HashMap();

    static {
        // initialize the methods that do the actual marshalling
        try 
        {
            // Each registration finds a method with getMethod, by exact name and parameter types.
            // getMethod only finds public methods, so every marshaller and unmarshaller here must
            // stay public, with the signature (Option, Element) or (Element). The key must equal
            // the short class name that marshall derives: for example,
            // com.norbevia.developer.schemas.bibus._3.RunOptionBoolean gives RunOptionBoolean. All
            // registrations share one try block, so a single misspelled method name stops every
            // registration after it.
            m_marshallers.put("AsynchOptionBoolean", OptionMarshaller.class.getMethod( "marshallAsynchOptionBoolean", new Class[] {Option.class, Element.class}));
            m_marshallers.put("AsynchOptionInt", OptionMarshaller.class.getMethod( "marshallAsynchOptionInt", new Class[] {Option.class, Element.class}));
            m_marshallers.put("AsynchOptionEncoding", OptionMarshaller.class.getMethod( "marshallAsynchOptionEncoding", new Class[] {Option.class, Element.class}));
            m_marshallers.put("RunOptionBoolean", OptionMarshaller.class.getMethod( "marshallRunOptionBoolean", new Class[] {Option.class, Element.class}));
            m_marshallers.put("RunOptionAnyURI", OptionMarshaller.class.getMethod( "marshallRunOptionAnyURI", new Class[] {Option.class, Element.class}));
            m_marshallers.put("RunOptionData", OptionMarshaller.class.getMethod( "marshallRunOptionData", new Class[] {Option.class, Element.class}));
            m_marshallers.put("RunOptionInt", OptionMarshaller.class.getMethod( "marshallRunOptionInt", new Class[] {Option.class, Element.class}));
            m_marshallers.put("RunOptionString", OptionMarshaller.class.getMethod( "marshallRunOptionString", new Class[] {Option.class, Element.class}));
            m_marshallers.put("RunOptionStringArray", OptionMarshaller.class.getMethod( "marshallRunOptionStringArray", new Class[] {Option.class, Element.class}));
            m_marshallers.put("RunOptionSaveAs", OptionMarshaller.class.getMethod( "marshallRunOptionSaveAs", new Class[] {Option.class, Element.class}));
            m_marshallers.put("DrillOptionParameterValues", OptionMarshaller.class.getMethod( "marshallDrillOptionParameterValues", new Class[] {Option.class, Element.class}));
            m_marshallers.put("RunOptionNameValueArray", OptionMarshaller.class.getMethod( "marshallRunOptionNameValueArray", new Class[] {Option.class, Element.class}));            
            m_marshallers.put("RunOptionLanguageArray", OptionMarshaller.class.getMethod( "marshallRunOptionLanguageArray", new Class[] {Option.class, Element.class}));
            m_marshallers.put("RunOptionOutputEncapsulation", OptionMarshaller.class.getMethod( "marshallRunOptionOutputEncapsulation", new Class[] {Option.class, Element.class}));
            m_marshallers.put("ContextOptionType", OptionMarshaller.class.getMethod( "marshallContextOptionType", new Class[] {Option.class, Element.class}));
            m_marshallers.put("ContextOptionFormat", OptionMarshaller.class.getMethod( "marshallContextOptionFormat", new Class[] {Option.class, Element.class}));
            m_marshallers.put("ContextOptionStringArray", OptionMarshaller.class.getMethod( "marshallContextOptionStringArray", new Class[] {Option.class, Element.class}));
            m_marshallers.put("DrillThroughOptionXMLEncodedXML", OptionMarshaller.class.getMethod("marshallDrillThroughOptionXMLEncodedXML", new Class[] { Option.class, Element.class }));
            m_marshallers.put("SpecificationOptionXMLEncodedXML", OptionMarshaller.class.getMethod("marshallSpecificationOptionXMLEncodedXML", new Class[] { Option.class, Element.class }));
            m_marshallers.put("DrillThroughOptionBoolean", OptionMarshaller.class.getMethod( "marshallDrillThroughOptionBoolean", new Class[] {Option.class, Element.class}));
            m_marshallers.put("ReportServiceQueryOptionBoolean", OptionMarshaller.class.getMethod( "marshallReportServiceQueryOptionBoolean", new Class[] {Option.class, Element.class}));
            m_marshallers.put("ReportServiceQueryOptionSpecificationFormat", OptionMarshaller.class.getMethod( "marshallReportServiceQueryOptionSpecificationFormat", new Class[] {Option.class, Element.class}));
            m_marshallers.put("PowerPlay8OptionAnyURI", OptionMarshaller.class.getMethod( "marshallPowerPlay8OptionAnyURI", new Class[] {Option.class, Element.class}));
            m_marshallers.put("GenericOptionBoolean", OptionMarshaller.class.getMethod( "marshallGenericOptionBoolean", new Class[] {Option.class, Element.class}));
            m_marshallers.put("GenericOptionXMLEncodedXML", OptionMarshaller.class.getMethod( "marshallGenericOptionXMLEncodedXML", new Class[] {Option.class, Element.class}));
            m_marshallers.put("GenericOptionAnyURI", OptionMarshaller.class.getMethod( "marshallGenericOptionAnyURI", new Class[] {Option.class, Element.class}));
            // Registering GenericOptionAnyURI a second time stores the same Method under the same
            // key, so the map still holds one entry for it.
            m_marshallers.put("GenericOptionAnyURI", OptionMarshaller.class.getMethod( "marshallGenericOptionAnyURI", new Class[] {Option.class, Element.class}));
            m_marshallers.put("ContentManagerQueryOptionBoolean", OptionMarshaller.class.getMethod( "marshallContentManagerQueryOptionBoolean", new Class[] {Option.class, Element.class}));
            m_marshallers.put("ContentManagerQueryOptionInt", OptionMarshaller.class.getMethod( "marshallContentManagerQueryOptionInt", new Class[] {Option.class, Element.class}));
            m_marshallers.put("ContentManagerQueryOptionString", OptionMarshaller.class.getMethod( "marshallContentManagerQueryOptionString", new Class[] {Option.class, Element.class}));
            m_marshallers.put("ContentManagerQueryOptionPropEnumArray", OptionMarshaller.class.getMethod( "marshallContentManagerQueryOptionPropEnumArray", new Class[] {Option.class, Element.class}));
            m_marshallers.put("ContentManagerQueryOptionRefPropArray", OptionMarshaller.class.getMethod( "marshallContentManagerQueryOptionRefPropArray", new Class[] {Option.class, Element.class}));
            // ElementOption items are copied into the options node as they are, not wrapped in a
            // new item, so an element captured by unmarshall goes back out unchanged.
            m_marshallers.put("ElementOption", OptionMarshaller.class.getMethod( "marshallElementOption", new Class[] {Option.class, Element.class}));
            // The attachment variant writes the item type bus:genericOptionXMLEncodedXML. On the
            // way back, unmarshall therefore sends such an item to
            // unmarshallGenericOptionXMLEncodedXML, which reads the text of a bus:value element
            // that carries only an href attribute.
            m_marshallers.put("GenericOptionXMLEncodedXMLAsAttachment", OptionMarshaller.class.getMethod( "marshallGenericOptionXMLEncodedXMLAsAttachment", new Class[] {Option.class, Element.class}));

            // initialize the methods that do the actual unmarshalling (converting back to objects)
            m_unmarshallers.put("AsynchOptionBoolean", OptionMarshaller.class.getMethod( "unmarshallAsynchOptionBoolean", new Class[] {Element.class}));
            // Unmarshaller keys are matched against the xsi:type local name with its first letter
            // upper-cased. For example, bus:asynchOptionInt becomes AsynchOptionInt, so every key
            // here must be the type name in exactly that form.
            m_unmarshallers.put("AsynchOptionInt", OptionMarshaller.class.getMethod( "unmarshallAsynchOptionInt", new Class[] {Element.class}));
            m_unmarshallers.put("AsynchOptionEncoding", OptionMarshaller.class.getMethod( "unmarshallAsynchOptionEncoding", new Class[] {Element.class}));
            m_unmarshallers.put("RunOptionBoolean", OptionMarshaller.class.getMethod( "unmarshallRunOptionBoolean", new Class[] {Element.class}));
            m_unmarshallers.put("RunOptionAnyURI", OptionMarshaller.class.getMethod( "unmarshallRunOptionAnyURI", new Class[] {Element.class}));
            m_unmarshallers.put("RunOptionData", OptionMarshaller.class.getMethod( "unmarshallRunOptionData", new Class[] {Element.class}));
            m_unmarshallers.put("RunOptionInt", OptionMarshaller.class.getMethod( "unmarshallRunOptionInt", new Class[] {Element.class}));
            m_unmarshallers.put("RunOptionString", OptionMarshaller.class.getMethod( "unmarshallRunOptionString", new Class[] {Element.class}));
            m_unmarshallers.put("RunOptionStringArray", OptionMarshaller.class.getMethod( "unmarshallRunOptionStringArray", new Class[] {Element.class}));
            m_unmarshallers.put("RunOptionSaveAs", OptionMarshaller.class.getMethod( "unmarshallRunOptionSaveAs", new Class[] {Element.class}));
            m_unmarshallers.put("DrillOptionParameterValues", OptionMarshaller.class.getMethod( "unmarshallDrillOptionParameterValues", new Class[] {Element.class}));
            m_unmarshallers.put("RunOptionNameValueArray", OptionMarshaller.class.getMethod( "unmarshallRunOptionNameValueArray", new Class[] {Element.class}));            
            m_unmarshallers.put("RunOptionLanguageArray", OptionMarshaller.class.getMethod( "unmarshallRunOptionLanguageArray", new Class[] {Element.class}));
            m_unmarshallers.put("RunOptionOutputEncapsulation", OptionMarshaller.class.getMethod( "unmarshallRunOptionOutputEncapsulation", new Class[] {Element.class}));
            m_unmarshallers.put("ContextOptionType", OptionMarshaller.class.getMethod( "unmarshallContextOptionType", new Class[] {Element.class}));
            m_unmarshallers.put("ContextOptionFormat", OptionMarshaller.class.getMethod( "unmarshallContextOptionFormat", new Class[] {Element.class}));
            m_unmarshallers.put("ContextOptionStringArray", OptionMarshaller.class.getMethod( "unmarshallContextOptionStringArray", new Class[] {Element.class}));
            m_unmarshallers.put("DrillThroughOptionXMLEncodedXML", OptionMarshaller.class.getMethod("unmarshallDrillThroughOptionXMLEncodedXML", new Class[] { Element.class }));
            m_unmarshallers.put("SpecificationOptionXMLEncodedXML", OptionMarshaller.class.getMethod("unmarshallSpecificationOptionXMLEncodedXML", new Class[] { Element.class }));
            m_unmarshallers.put("DrillThroughOptionBoolean", OptionMarshaller.class.getMethod( "unmarshallDrillThroughOptionBoolean", new Class[] {Element.class}));
            m_unmarshallers.put("ReportServiceQueryOptionBoolean", OptionMarshaller.class.getMethod( "unmarshallReportServiceQueryOptionBoolean", new Class[] {Element.class}));
            m_unmarshallers.put("ReportServiceQueryOptionSpecificationFormat", OptionMarshaller.class.getMethod( "unmarshallReportServiceQueryOptionSpecificationFormat", new Class[] {Element.class}));
            m_unmarshallers.put("PowerPlay8OptionAnyURI", OptionMarshaller.class.getMethod( "unmarshallPowerPlay8OptionAnyURI", new Class[] {Element.class}));
            m_unmarshallers.put("GenericOptionBoolean", OptionMarshaller.class.getMethod( "unmarshallGenericOptionBoolean", new Class[] {Element.class}));
            m_unmarshallers.put("GenericOptionXMLEncodedXML", OptionMarshaller.class.getMethod( "unmarshallGenericOptionXMLEncodedXML", new Class[] {Element.class}));
            m_unmarshallers.put("GenericOptionAnyURI", OptionMarshaller.class.getMethod( "unmarshallGenericOptionAnyURI", new Class[] {Element.class}));
            m_unmarshallers.put("ContentManagerQueryOptionBoolean", OptionMarshaller.class.getMethod( "unmarshallContentManagerQueryOptionBoolean", new Class[] {Element.class}));
            m_unmarshallers.put("ContentManagerQueryOptionInt", OptionMarshaller.class.getMethod( "unmarshallContentManagerQueryOptionInt", new Class[] {Element.class}));
            m_unmarshallers.put("ContentManagerQueryOptionString", OptionMarshaller.class.getMethod( "unmarshallContentManagerQueryOptionString", new Class[] {Element.class}));
            m_unmarshallers.put("ContentManagerQueryOptionPropEnumArray", OptionMarshaller.class.getMethod( "unmarshallContentManagerQueryOptionPropEnumArray", new Class[] {Element.class}));
            m_unmarshallers.put("ContentManagerQueryOptionRefPropArray", OptionMarshaller.class.getMethod( "unmarshallContentManagerQueryOptionRefPropArray", new Class[] {Element.class}));
            // ElementOption is also the fallback that unmarshall uses for any xsi:type without its
            // own key here. This entry must stay registered, or items of unknown types cannot be
            // read at all.
            m_unmarshallers.put("ElementOption", OptionMarshaller.class.getMethod( "unmarshallElementOption", new Class[] {Element.class}));
        } catch (NoSuchMethodException exception) {
            // getMethod throws NoSuchMethodException for the first name without a matching public
            // method. The exception is only logged, so class loading still succeeds. The failure
            // then shows up later: as a null lookup in marshall, or as an unknown type falling
            // back to ElementOption in unmarshall.
            IPFLogger.getInstance().error("Caught NoSuchMethodException in OptionMarshaller initialization: " + exception.getMessage(), exception, OptionMarshaller.class.getName()); 
        }    
    }
    
    // It holds the TAGS used to generate the SOAP Message.
    public static final String BUS_OPTIONS = BIBusEnvelope.NS_BUS.getPrefix() + ":" + "options";
    /**
     * Each tag constant is the bus namespace prefix joined to a local name with a colon; with the
     * prefix bus this gives bus:asynchOptionEnum. These strings are written as xsi:type attribute
     * values, so each must spell a type name the receiver knows. This one types the bus:name of
     * every asynch option item.
     */
    public static final String BUS_ASYNCH_OPTION_ENUM = BIBusEnvelope.NS_BUS.getPrefix() + ":" + "asynchOptionEnum"; 
    public static final String BUS_ASYNCH_OPTION_BOOLEAN = BIBusEnvelope.NS_BUS.getPrefix() + ":" + "asynchOptionBoolean";
    public static final String BUS_ASYNCH_OPTION_INT = BIBusEnvelope.NS_BUS.getPrefix() + ":" + "asynchOptionInt";
    public static final String BUS_ASYNCH_OPTION_ENCODING = BIBusEnvelope.NS_BUS.getPrefix() + ":" + "asynchOptionEncoding";
    /**
     * Types the bus:name of every run option item, whatever type its value has, from booleans to
     * save-as and name/value arrays.
     */
    public static final String BUS_RUN_OPTION_ENUM = BIBusEnvelope.NS_BUS.getPrefix() + ":" + "runOptionEnum";
    /**
     * Written as the xsi:type of the bus:objectClass element in marshallRunOptionSaveAs.
     */
    public static final String BUS_REPORT_SAVE_AS_ENUM = BIBusEnvelope.NS_BUS.getPrefix() + ":" + "reportSaveAsEnum";
    public static final String BUS_RUN_OPTION_BOOLEAN = BIBusEnvelope.NS_BUS.getPrefix() + ":" + "runOptionBoolean";
    public static final String BUS_RUN_OPTION_INT = BIBusEnvelope.NS_BUS.getPrefix() + ":" + "runOptionInt";
    public static final String BUS_RUN_OPTION_STRING = BIBusEnvelope.NS_BUS.getPrefix() + ":" + "runOptionString";
    public static final String BUS_RUN_OPTION_ANY_URI = BIBusEnvelope.NS_BUS.getPrefix() + ":" + "runOptionAnyURI";
    public static final String BUS_RUN_OPTION_STRING_ARRAY = BIBusEnvelope.NS_BUS.getPrefix() + ":" + "runOptionStringArray";
    public static final String BUS_RUN_OPTION_LANGUAGE_ARRAY = BIBusEnvelope.NS_BUS.getPrefix() + ":" + "runOptionLanguageArray";
    /**
     * Item type for a run option whose value is a data enum. The value itself is typed with the
     * literal bus:dataEnum in marshallRunOptionData.
     */
    public static final String BUS_RUN_OPTION_DATA = BIBusEnvelope.NS_BUS.getPrefix() + ":" + "runOptionData";
    public static final String BUS_RUN_OPTION_OUTPUT_ENCAPSULATION = BIBusEnvelope.NS_BUS.getPrefix() + ":" + "runOptionOutputEncapsulation";
    public static final String BUS_RUN_OPTION_NAME_VALUE_ARRAY = BIBusEnvelope.NS_BUS.getPrefix() + ":" + "runOptionNameValueArray"; 
    /**
     * Item type for the save-as option, the only run option written with objectClass, objectName
     * and parentSearchPath children instead of a bus:value.
     */
    public static final String BUS_RUN_OPTION_SAVE_AS = BIBusEnvelope.NS_BUS.getPrefix() + ":" + "runOptionSaveAs";
  
    /**
     * These constants, unlike the string tags, are namespace-qualified QNames. addElement and
     * element therefore match them by namespace and local name, not by a prefixed string, both
     * when writing a save-as item and when reading it back.
     */
    final public static QName BUS_OBJECT_CLASS = DocumentHelper.createQName("objectClass", BIBusEnvelope.NS_BUS);
    final public static QName BUS_OBJECT_NAME = DocumentHelper.createQName("objectName", BIBusEnvelope.NS_BUS);
    final public static QName BUS_PARENT_SEARCH_PATH = DocumentHelper.createQName("parentSearchPath", BIBusEnvelope.NS_BUS);
    /**
     * Used as the xsi:type of each objectName item and, with [] appended, as the soapenc arrayType
     * of the bus:objectName element.
     */
    final public static String BUS_MULTILINGUAL_TOKEN = BIBusEnvelope.NS_BUS.getPrefix() + ":" + "multilingualToken";
    /**
     * Names the child holding each multilingual token's locale; unmarshallRunOptionSaveAs looks it
     * up by this same QName.
     */
    final public static QName BUS_LOCALE = DocumentHelper.createQName("locale", BIBusEnvelope.NS_BUS);
      
    public static final String BUS_DRILL_OPTION_ENUM = BIBusEnvelope.NS_BUS.getPrefix() + ":" + "drillOptionEnum";
    /**
     * Item type for a drill option whose value is an array of parameter values written by
     * ParameterValueMarshaller.
     */
    public static final String BUS_DRILL_OPTION_PARAMETER_VALUES = BIBusEnvelope.NS_BUS.getPrefix() + ":" + "drillOptionParameterValues";
   
    /**
     * Shared bus:name type of the drill-through XML option and the drill-through boolean option.
     */
    public static final String BUS_DRILL_THROUGH_OPTION_ENUM = BIBusEnvelope.NS_BUS.getPrefix() + ":" + "drillThroughOptionEnum";
    public static final String BUS_SPECIFICATION_OPTION_ENUM = BIBusEnvelope.NS_BUS.getPrefix() + ":" + "specificationOptionEnum";
    /**
     * Item types for the two options whose value is XML text: the drill-through one and the
     * specification one.
     */
    public static final String BUS_DRILL_THROUGH_OPTION_XML_ENCODED_XML = BIBusEnvelope.NS_BUS.getPrefix() + ":" + "drillThroughOptionXMLEncodedXML";
    public static final String BUS_SPECIFICATION_OPTION_XML_ENCODED_XML = BIBusEnvelope.NS_BUS.getPrefix() + ":" + "specificationOptionXMLEncodedXML";
    public static final String BUS_DRILL_THROUGH_OPTION_BOOLEAN = BIBusEnvelope.NS_BUS.getPrefix() + ":" + "drillThroughOptionBoolean";
    /**
     * This constant and BUS_GENERIC_OPTION_XML_ENCODED_XML both evaluate to bus:xmlEncodedXML.
     * This one types the value of drill-through and specification options; the other types the
     * value of the generic XML options.
     */
    public static final String BUS_XML_ENCODED_XML = BIBusEnvelope.NS_BUS.getPrefix() + ":" + "xmlEncodedXML";
    
    /**
     * Shared bus:name type for the context type, context format and context string array options.
     */
    public static final String BUS_CONTEXT_OPTION_ENUM = BIBusEnvelope.NS_BUS.getPrefix() + ":" + "contextOptionEnum";
    public static final String BUS_CONTEXT_OPTION_FORMAT = BIBusEnvelope.NS_BUS.getPrefix() + ":" + "contextOptionFormat";
    public static final String BUS_CONTEXT_OPTION_TYPE = BIBusEnvelope.NS_BUS.getPrefix() + ":" + "contextOptionType";
    public static final String BUS_CONTEXT_OPTION_SELECTION = BIBusEnvelope.NS_BUS.getPrefix() + ":" + "contextOptionSelection";
    
    /**
     * Types the bus:value text of a context format option; the next constant does the same for a
     * context type option.
     */
    public static final String BUS_CONTEXT_FORMAT_ENUM = BIBusEnvelope.NS_BUS.getPrefix() + ":" + "contextFormatEnum";
    public static final String BUS_CONTEXT_TYPE_ENUM = BIBusEnvelope.NS_BUS.getPrefix() + ":" + "contextTypeEnum";
    
    /**
     * Item type for a context option holding a string array written through the array helper.
     */
    public static final String BUS_CONTEXT_OPTION_STRING_ARRAY = BIBusEnvelope.NS_BUS.getPrefix() + ":" + "contextOptionStringArray";
    
    /**
     * Generic options type their bus:name as SOAPEnvelope.XSD_STRING instead of using an option
     * enum, because their name is a plain string.
     */
    public static final String BUS_GENERIC_OPTION_BOOLEAN = BIBusEnvelope.NS_BUS.getPrefix() + ":" + "genericOptionBoolean";
    /**
     * Holds bus:genericOptionXMLEncodedXML, the item type written for both the inline form and the
     * attachment form of a generic XML option.
     */
    public static final String BUS_GENERIC_OPTION_XML_ENCODED_STRING = BIBusEnvelope.NS_BUS.getPrefix() + ":" + "genericOptionXMLEncodedXML";
    public static final String BUS_GENERIC_OPTION_ANY_URI = BIBusEnvelope.NS_BUS.getPrefix() + ":" + "genericOptionAnyURI";
    public static final String BUS_GENERIC_OPTION_XML_ENCODED_XML = BIBusEnvelope.NS_BUS.getPrefix() + ":" + "xmlEncodedXML";
    public static final String BUS_CONTENT_MANAGER_CACHE_OPTION_ENUM = BIBusEnvelope.NS_BUS.getPrefix() + ":" + "contentManagerCacheOptionEnum";
    
    /**
     * Types the bus:name of every content manager query option, whether its value is a boolean,
     * int, string or array.
     */
    public static final String BUS_CONTENT_MANAGER_QUERY_OPTION_ENUM = BIBusEnvelope.NS_BUS.getPrefix() + ":" + "contentManagerQueryOptionEnum";
    
    public static final String BUS_CONTENT_MANAGER_QUERY_OPTION_BOOLEAN = BIBusEnvelope.NS_BUS.getPrefix() + ":" + "contentManagerQueryOptionBoolean";
    public static final String BUS_CONTENT_MANAGER_QUERY_OPTION_INT = BIBusEnvelope.NS_BUS.getPrefix() + ":" + "contentManagerQueryOptionInt";
    public static final String BUS_CONTENT_MANAGER_QUERY_OPTION_STRING = BIBusEnvelope.NS_BUS.getPrefix() + ":" + "contentManagerQueryOptionString";
    /**
     * Item types for the two array-valued query options. Their bus:value is built by
     * RefPropMarshaller and PropEnumMarshaller instead of the shared helpers.
     */
    public static final String BUS_CONTENT_MANAGER_QUERY_OPTION_REF_PROP_ARRAY = BIBusEnvelope.NS_BUS.getPrefix() + ":" + "contentManagerQueryOptionRefPropArray";
    public static final String BUS_CONTENT_MANAGER_QUERY_OPTION_PROP_ENUM_ARRAY = BIBusEnvelope.NS_BUS.getPrefix() + ":" + "contentManagerQueryOptionPropEnumArray";
    
    /**
     * Item and name types for report service query options; the boolean and specification format
     * variants share the enum name type.
     */
    public static final String BUS_REPORT_SERVICE_QUERY_OPTION_BOOLEAN = BIBusEnvelope.NS_BUS.getPrefix() + ":" + "reportServiceQueryOptionBoolean";
    public static final String BUS_REPORT_SERVICE_QUERY_OPTION_ENUM = BIBusEnvelope.NS_BUS.getPrefix() + ":" + "reportServiceQueryOptionEnum";
    public static final String BUS_REPORT_SERVICE_QUERY_OPTION_SPECIFICATION_FORMTAT = BIBusEnvelope.NS_BUS.getPrefix() + ":" + "reportServiceQueryOptionSpecificationFormat";
    /**
     * Types the bus:value of a report service specification format option, whose text is the
     * enum's value.
     */
    public static final String BUS_SPECIFICATION_FORMTAT_ENUM = BIBusEnvelope.NS_BUS.getPrefix() + ":" + "specificationFormatEnum";
  
    /**
     * These two constants are private, unlike the other tags; only marshallPowerPlay8OptionAnyURI
     * uses them, and the item it produces matches the example in the class comment.
     */
    private static final String BUS_POWERPLAY8_OPTION_ANY_URI = BIBusEnvelope.NS_BUS.getPrefix() + ":" + "powerPlay8OptionAnyURI";
    private static final String BUS_POWERPLAY8_OPTION_ENUM = BIBusEnvelope.NS_BUS.getPrefix() + ":" + "powerPlay8OptionEnum";
       
    // It keeps the list of options provided to class to marshall.
    private Option[] m_options = null;

    // The list of input stream attachments collected while marshalling options as attachments
    private List<InputStream> m_attachments = new ArrayList<InputStream>();
  
    /**
     * This method is used to save the options array to marshall.
     * @param  options  The array containing the options.
     */
    public OptionMarshaller(Option[] options) {
        // The array is stored as given, not copied, so changes to its entries before marshall is
        // called appear in the output. It may be null, in which case marshall writes an empty
        // options array.
        m_options = options;
    }
    
    /** 
     * Returns the Options array given when the Marshaller was instantiated
     * @return
     */
    private Option[] getOptions() {
        return m_options;
    }
    
    
    /**
     * This method is used to marshall the Options array provided as a parameter in the constructor 
     * and generate the equivalent XML tree.
     */
    public void marshall(Element parentNode) throws NorbeviaViewerException
    {
        // The options element is created before the try block. It therefore stays under
        // parentNode, with any items already written, even when a later marshaller fails and
        // marshall throws.
        Element optionsNode = parentNode.addElement("options");
        // Typing the element as a SOAP-encoded array of bus:option lets the receiver read each
        // child item by that item's own xsi:type.
        optionsNode.addAttribute( SOAPEnvelope.XSI_TYPE, SOAPEnvelope.SOAP_ENC_ARRAY);
        optionsNode.addAttribute( SOAPEnvelope.SOAP_ENC_ARRAYTYPE, "bus:option[]");
        
        try
        {
            // marshall all the RunOptions structures into the <options> XML node
            Option[] options = getOptions();
            // A null array and a zero-length array both leave an empty options element and no
            // error.
            if (options != null)
            {
                // Options are written in array order, so the order of items in the XML matches the
                // caller's array.
                for (int iIndex = 0; iIndex < options.length; iIndex++) 
                {
	                // A null entry in the array makes getClass throw NullPointerException, which
	                // the catch below turns into a NorbeviaViewerException.
	                Option currentOption = options[iIndex];
	                String sClass = currentOption.getClass().getName();

	                // Inner classes of this marshaller, such as ElementOption, have runtime names
	                // like "com.norbevia.viewer.model.marshallers.OptionMarshaller$ElementOption".
	                // Cutting off the outer-class prefix leaves "ElementOption", which is the key
	                // registered in m_marshallers.
	                if( sClass.indexOf("com.norbevia.viewer.model.marshallers.OptionMarshaller$") == 0)
	                {
	                	//set the key to the short name
	                	sClass = sClass.substring("com.norbevia.viewer.model.marshallers.OptionMarshaller$".length(), sClass.length());
	                }
	                else 
	                {
		                // For a bibus type,
		                // "com.norbevia.developer.schemas.bibus._3.RunOptionBoolean" becomes
		                // "RunOptionBoolean". indexOf is used, so the package only has to appear
		                // somewhere in the name, not at its start.
		                int idx = sClass.indexOf("com.norbevia.developer.schemas.bibus._3.", 0);
		                if ( idx != -1 ) 
		                {  
		                    // The prefix is 40 characters long. For
		                    // com.norbevia.developer.schemas.bibus._3.RunOptionBoolean, idx is 0,
		                    // the start index is 0 + 40, and substring returns RunOptionBoolean.
		                    int iStartIndex = idx + "com.norbevia.developer.schemas.bibus._3.".length();
		                    sClass = sClass.substring( iStartIndex, sClass.length());
		                } 
		                else 
		                {
		                	// Any other class keeps only the text after its last dot: a class
		                	// named p.q.MyOption gives MyOption. A name with no dot at all is used
		                	// whole as the key.
		                	idx = sClass.lastIndexOf('.');
		                	if (idx != -1)
		                	{
		                		sClass = sClass.substring(idx + 1);
		                	}
		                }
	                }
	                // Every option class passed to the constructor needs an entry in m_marshallers
	                // under the key built above. With no entry the lookup gives null, the invoke
	                // call fails, and the failure leaves marshall through the catch below as a
	                // NorbeviaViewerException. By then the earlier options have already been added
	                // to optionsNode.
	                Method marshallerMethod = (Method) m_marshallers.get( sClass);           
	                // The method is invoked on this instance because the marshallers are instance
	                // methods, and the attachment marshaller writes to this instance's
	                // m_attachments. When the target method throws, invoke wraps that exception in
	                // an InvocationTargetException before it reaches the catch.
	                marshallerMethod.invoke(this, new Object[] {currentOption, optionsNode});
                }
            }
        } 
        catch (Exception e) {
            // The new exception gets e as its cause. For a failure inside a marshaller, e is the
            // InvocationTargetException from invoke, so the original exception sits two levels
            // down the cause chain.
            NorbeviaViewerException norbeviaViewerException = new NorbeviaViewerException(null, e.getMessage(), e);
            throw norbeviaViewerException;
        }
    }
    
    /**
     * This method is used to unmarshall a XML tree an build the Option array. The XML tree provided 
     * must be the node that contains the options inside it (e.g. <options>...</options>).
     * @param optionsNode   The reference to the <options>...</options> node.
     * @return  The reference to a Options array built from the XML tree provided.
     * @throws NorbeviaViewerException 
     */
    public Option[] unmarshall(Element optionsNode) throws NorbeviaViewerException
    {
        Option[] options = null;
        try {

            // elements() lists only child elements, so text or comments between the items take no
            // slot in the result.
            List optionList = optionsNode.elements();
            int iNumberOfOptions = optionList.size();
            
            // The array has one slot per child element of optionsNode, whatever the child's name.
            // A child with no xsi:type, or an empty one, leaves its slot null, so callers must
            // expect null entries.
            options = new Option[iNumberOfOptions];

            for ( int iIndex = 0; iIndex < iNumberOfOptions; iIndex++ ) {
                
                Element currentOption = (Element) optionList.get( iIndex);
                // An item without this attribute gives null here; it is skipped and its slot keeps
                // null.
                String xsiType = currentOption.attributeValue( SOAPEnvelope.XSI_TYPE);

                if ( xsiType != null && xsiType.length() > 0 )
                {
                    // QName.get splits the prefixed type name at the colon, so
                    // bus:runOptionBoolean yields the local name runOptionBoolean. The namespace
                    // URI given here does not change that local name.
                    QName optionType = QName.get( xsiType, "http://developer.norbevia.com/schemas/bibus/3/");
                    String sClassName = optionType.getName();

                    // make the first letter upper case
                    String sFirstChar = sClassName.substring(0,1);
                    String sUpperCaseChar = sFirstChar.toUpperCase();
                    // Worked example: the local name runOptionBoolean has first character r, which
                    // becomes R, giving RunOptionBoolean, a key in m_unmarshallers. replaceFirst
                    // reads its first argument as a regular expression; a letter matches itself,
                    // and only its first occurrence, at position 0, is replaced.
                    sClassName = sClassName.replaceFirst(sFirstChar,sUpperCaseChar);
                    Method unmarshallerMethod = (Method) m_unmarshallers.get( sClassName);
                    
                    if (unmarshallerMethod != null)
                    {
                        // Each unmarshaller builds a new Option from the item element, and the
                        // result fills the slot that matches the child's position.
                        options[iIndex] = (Option) unmarshallerMethod.invoke( this, new Object[] {currentOption});                	
                    }
                    else
                    {
	                    // An xsi:type without a registered unmarshaller, such as an option type
	                    // this class does not model, is kept as an ElementOption holding a copy of
	                    // the whole item. marshall later writes that copy back unchanged.
	                    unmarshallerMethod = (Method) m_unmarshallers.get( "ElementOption");
	                    options[iIndex] = (Option) unmarshallerMethod.invoke( this, new Object[] {currentOption});       
                    }
                }
            }
        }
        catch (Exception e) {
            // As in marshall, e is the InvocationTargetException from invoke when an unmarshaller
            // throws, for instance NumberFormatException from Integer.parseInt on a non-numeric
            // bus:value. Any slots filled before the failure are discarded with the array.
            NorbeviaViewerException norbeviaViewerException = new NorbeviaViewerException(null, e.getMessage(), e);
            throw norbeviaViewerException;            
        }
        
        return options;
    }

    
   
    /**
     * Marshalls a simple name / string array option
     * @param optionNode The node to which we add the name/value pair values
     * @param sOptionType The option type (Run optiuon, Asynch option, etc.)
     * @param sNameType The name type (as specified as the bus:name xsi:type attribute)
     * @param sName The name of the option
     * @param saValue The string values of the option
     */
    private void marshallSimpleNameValueArrayOption(Element optionNode, 
                                                    String sOptionType,
                                                    String sNameType, String sName,
                                                    String[] saValue)
    {
        // Writes an item whose bus:value is a SOAP-encoded array of xsd:string. For example, the
        // value {"en", "fr"} gives two item children of bus:value, with text en and fr. The
        // children get no xsi:type of their own; the arrayType on bus:value declares them.
        final Element item = optionNode.addElement("item");
        item.addAttribute( SOAPEnvelope.XSI_TYPE, sOptionType);
        final Element busName = item.addElement( BUS_NAME);
        busName.addAttribute( SOAPEnvelope.XSI_TYPE, sNameType);
        busName.setText( sName);
        final Element busValue = item.addElement( BUS_VALUE);   
        busValue.addAttribute( SOAPEnvelope.XSI_TYPE, SOAPEnvelope.SOAP_ENC_ARRAY);
        busValue.addAttribute( SOAPEnvelope.SOAP_ENC_ARRAYTYPE, "xsd:string[]");
        // A zero-length array gives an empty bus:value that still declares xsd:string[]. A null
        // array throws NullPointerException on length, and marshall wraps that exception.
        for (int iIndex=0; iIndex < saValue.length; iIndex++)
        {
            final Element stringItem = busValue.addElement( "item");
            stringItem.setText( saValue[iIndex]);
        }
    }
    
    /**
     * Marshalls a simple name value pair option
     * @param optionNode The node to which we add the name/value pair values
     * @param sOptionType The option type (Run optiuon, Asynch option, etc.)
     * @param sNameType The name type (as specified as the bus:name xsi:type attribute)
     * @param sName The name of the option
     * @param sValueType The value type (as specified as the bus:value xsi:type attribute)
     * @param sValue The stringified value of the option (will be a string regardless sValue type.
     */
   private void marshallSimpleNameValueOption(Element optionNode, 
                                                String sOptionType,
                                                String sNameType, String sName,
                                                String sValueType, String sValue)
    {
        // For example, an AsynchOptionInt with value 30 produces an item typed
        // bus:asynchOptionInt, whose bus:name is typed bus:asynchOptionEnum and whose bus:value,
        // typed SOAPEnvelope.XSD_INT, has the text 30.
        final Element item = optionNode.addElement("item");
        item.addAttribute( SOAPEnvelope.XSI_TYPE, sOptionType);
        final Element busName = item.addElement( BUS_NAME);
        busName.addAttribute( SOAPEnvelope.XSI_TYPE, sNameType);
        busName.setText( sName);
        final Element busValue = item.addElement( BUS_VALUE);   
        busValue.addAttribute( SOAPEnvelope.XSI_TYPE, sValueType);
        // Each caller has already turned its value into text, for example with Integer.toString or
        // Boolean.toString. The value type attribute is therefore the only record in the XML of
        // what the value really is.
        busValue.setText( sValue);        
    }
    

    /**
     * Marshalls an AsynchOptionBoolean into as per IArgumentMarshaller
     * Throws ClassCastException if the passed in option is not an AsynchOptionBoolean
     * @param option
     * @param optionNode
     * @throws ClassCastException
     */
    public void marshallAsynchOptionBoolean(Option option, Element optionNode) throws ClassCastException
    {
        // Boolean.toString writes true or false, which unmarshallAsynchOptionBoolean reads back
        // with Boolean.parseBoolean.
        final AsynchOptionBoolean asynchOptionBoolean = (AsynchOptionBoolean) option;
        marshallSimpleNameValueOption(optionNode, 
                BUS_ASYNCH_OPTION_BOOLEAN,
                BUS_ASYNCH_OPTION_ENUM,
                asynchOptionBoolean.getName().getValue(),
                SOAPEnvelope.XSD_BOOLEAN, 
                Boolean.toString(asynchOptionBoolean.isValue()));
        
    }
    
    /**
     * Marshalls an AsynchOptionInt into an IArgumentMarshaller
     * Throws ClassCastException if the passed in option is not an AsynchOptionInt
     * @param option
     * @param optionNode
     * @throws ClassCastException
     */
    public void marshallAsynchOptionInt(Option option, Element optionNode) throws ClassCastException
    {
        // Integer.toString writes the plain decimal form, for example -5, which
        // unmarshallAsynchOptionInt parses back with Integer.parseInt.
        final AsynchOptionInt asynchOptionInt = (AsynchOptionInt) option;
        marshallSimpleNameValueOption(optionNode, 
                BUS_ASYNCH_OPTION_INT,
                BUS_ASYNCH_OPTION_ENUM,
                asynchOptionInt.getName().getValue(),
                SOAPEnvelope.XSD_INT, 
                Integer.toString(asynchOptionInt.getValue()));
    }

    /**
     * Marshalls an AsynchOptionEncoding into an IArgumentMarshaller
     * Throws ClassCastException if the passed in option is not an AsynchOptionEncoding
     * @param option
     * @param optionNode
     * @throws ClassCastException
     */
    public void marshallAsynchOptionEncoding(Option option, Element optionNode) throws ClassCastException
    {
        // The value text is the encoding enum's getValue string, typed with the literal
        // bus:encodingEnum. unmarshallAsynchOptionEncoding maps it back with
        // EncodingEnum.fromString.
        final AsynchOptionEncoding asynchOptionEncoding = (AsynchOptionEncoding) option;
        marshallSimpleNameValueOption(optionNode, 
                BUS_ASYNCH_OPTION_ENCODING,
                BUS_ASYNCH_OPTION_ENUM,
                asynchOptionEncoding.getName().getValue(),
                "bus:encodingEnum", 
                asynchOptionEncoding.getValue().getValue());
    }

    /**
     * Marshalls an RunOptionBoolean into an IArgumentMarshaller
     * Throws ClassCastException if the passed in option is not an RunOptionBoolean
     * @param option
     * @param optionNode
     * @throws ClassCastException
     */
    public void marshallRunOptionBoolean(Option option, Element optionNode) throws ClassCastException
    {
        // Run options differ from asynch options here only in the item type and the bus:name type;
        // the value is written the same way.
        final RunOptionBoolean runOptionBoolean = (RunOptionBoolean) option;
        marshallSimpleNameValueOption(optionNode, 
                BUS_RUN_OPTION_BOOLEAN,
                BUS_RUN_OPTION_ENUM,
                runOptionBoolean.getName().getValue(),
                SOAPEnvelope.XSD_BOOLEAN, 
                Boolean.toString(runOptionBoolean.isValue()));
    }

    /**
     * Marshalls an RunOptionAnyURI into an IArgumentMarshaller
     * Throws ClassCastException if the passed in option is not an RunOptionAnyURI
     * @param option
     * @param optionNode
     * @throws ClassCastException
     */
    public void marshallRunOptionAnyURI(Option option, Element optionNode) throws ClassCastException
    {
        // URI values are sent as plain text typed SOAPEnvelope.XSD_STRING, the same as string
        // options; only the item xsi:type tells the two kinds apart.
        final RunOptionAnyURI runOptionAnyURI = (RunOptionAnyURI) option;
        marshallSimpleNameValueOption(optionNode, 
                BUS_RUN_OPTION_ANY_URI,
                BUS_RUN_OPTION_ENUM,
                runOptionAnyURI.getName().getValue(),
                SOAPEnvelope.XSD_STRING, 
                runOptionAnyURI.getValue());        
    }
    /**
     * Marshalls an RunOptionData into an IArgumentMarshaller
     * Throws ClassCastException if the passed in option is not an RunOptionData
     * @param option
     * @param optionNode
     * @throws ClassCastException
     */
    public void marshallRunOptionData(Option option, Element optionNode) throws ClassCastException
    {
        // The text is the data enum's getValue string, typed bus:dataEnum. unmarshallRunOptionData
        // reads it back through DataEnum.fromValue.
        final RunOptionData runOptionData = (RunOptionData) option;
        marshallSimpleNameValueOption(optionNode, 
                BUS_RUN_OPTION_DATA,
                BUS_RUN_OPTION_ENUM,
                runOptionData.getName().getValue(),
                "bus:dataEnum",
                runOptionData.getValue().getValue());
    }

    /**
     * Marshalls an RunOptionInt into an IArgumentMarshaller
     * Throws ClassCastException if the passed in option is not an RunOptionInt
     * @param option
     * @param optionNode
     * @throws ClassCastException
     */
    public void marshallRunOptionInt(Option option, Element optionNode) throws ClassCastException
    {
        final RunOptionInt runOptionInt = (RunOptionInt) option;
        marshallSimpleNameValueOption(optionNode, 
                BUS_RUN_OPTION_INT,
                BUS_RUN_OPTION_ENUM,
                runOptionInt.getName().getValue(),
                SOAPEnvelope.XSD_INT, 
                Integer.toString(runOptionInt.getValue()));
    }

    /**
     * Marshalls an RunOptionString into an IArgumentMarshaller
     * Throws ClassCastException if the passed in option is not an RunOptionString
     * @param option
     * @param optionNode
     * @throws ClassCastException
     */
    public void marshallRunOptionString(Option option, Element optionNode) throws ClassCastException
    {
        final RunOptionString runOptionString = (RunOptionString) option;
        marshallSimpleNameValueOption(optionNode, 
                BUS_RUN_OPTION_STRING,
                BUS_RUN_OPTION_ENUM,
                runOptionString.getName().getValue(),
                SOAPEnvelope.XSD_STRING, 
                runOptionString.getValue());
    }

    /**
     * Marshalls an RunOptionStringArray into an IArgumentMarshaller
     * Throws ClassCastException if the passed in option is not an RunOptionStringArray
     * @param option
     * @param optionNode
     * @throws ClassCastException
     */
    public void marshallRunOptionStringArray(Option option, Element optionNode) throws ClassCastException
    {
        // Delegates to the array helper, so each string becomes an untyped item child of
        // bus:value, and a null value array fails there.
        final RunOptionStringArray runOptionStringArray = (RunOptionStringArray) option;
                marshallSimpleNameValueArrayOption(optionNode, 
                        BUS_RUN_OPTION_STRING_ARRAY,
                        BUS_RUN_OPTION_ENUM,
                        runOptionStringArray.getName().getValue(),
                        runOptionStringArray.getValue());
    }
    
    /**
     * Marshalls an RunOptionSaveAs into an IArgumentMarshaller
     * Throws ClassCastException if the passed in option is not an RunOptionSaveAs
     * @param option
     * @param parentNode
     * @throws ClassCastException
     */
    public void marshallRunOptionSaveAs(Option option, Element parentNode) throws ClassCastException
    {
    	// Unlike the name/value options, this item has no bus:value. It carries, in this order,
    	// bus:objectClass, a bus:objectName array and bus:parentSearchPath, and
    	// unmarshallRunOptionSaveAs looks each one up by its QName.
    	final RunOptionSaveAs runOptionSaveAs = (RunOptionSaveAs) option;
        final Element busItem = parentNode.addElement( "item" );
        busItem.addAttribute( SOAPEnvelope.XSI_TYPE, BUS_RUN_OPTION_SAVE_AS );
        
        final Element name = busItem.addElement( BUS_NAME );
	        name.addAttribute( SOAPEnvelope.XSI_TYPE, BUS_RUN_OPTION_ENUM);
	        name.setText( runOptionSaveAs.getName().getValue() ); 

	    // The object class text is the save-as enum's getValue string, read back with
	    // ReportSaveAsEnum.fromString.
	    final Element objectClass = busItem.addElement(BUS_OBJECT_CLASS);
	    	objectClass.addAttribute( SOAPEnvelope.XSI_TYPE, BUS_REPORT_SAVE_AS_ENUM);
	    	objectClass.setText( runOptionSaveAs.getObjectClass().getValue());

	    
	    // A null name array throws NullPointerException at the loop below. An empty array gives a
	    // bus:objectName array with no items, which unmarshallRunOptionSaveAs reads back as a
	    // zero-length array.
	    final MultilingualToken[] objectNameArray = runOptionSaveAs.getObjectName();
	    final Element objectName = busItem.addElement( BUS_OBJECT_NAME );
    	objectName.addAttribute( SOAPEnvelope.XSI_TYPE, SOAPEnvelope.SOAP_ENC_ARRAY);
    	objectName.addAttribute( SOAPEnvelope.SOAP_ENC_ARRAYTYPE, BUS_MULTILINGUAL_TOKEN + "[]");
    	
    	for (int index = 0; index < objectNameArray.length; index++) 
    	{
    		// Each token becomes its own item with a bus:locale child and a bus:value child, so a
    		// name given in two locales produces two items.
    		Element multiLingualItem = objectName.addElement( "item" );
    		multiLingualItem.addAttribute( SOAPEnvelope.XSI_TYPE, BUS_MULTILINGUAL_TOKEN );

    		Element locale = multiLingualItem.addElement( BUS_LOCALE );
    			locale.addAttribute( SOAPEnvelope.XSI_TYPE, SOAPEnvelope.XSD_STRING );
    			locale.setText( objectNameArray[index].getLocale() );
    		Element value = multiLingualItem.addElement( BUS_VALUE );
    			value.addAttribute( SOAPEnvelope.XSI_TYPE, SOAPEnvelope.XSD_STRING );
    			value.setText( objectNameArray[index].getValue() );
    	}
 
	    // unmarshallRunOptionSaveAs reads this element's text directly, so every save-as item
	    // written here must carry it.
	    final Element parentSearchPath = busItem.addElement( BUS_PARENT_SEARCH_PATH );
    		parentSearchPath.addAttribute( SOAPEnvelope.XSI_TYPE, SOAPEnvelope.XSD_STRING );
    		parentSearchPath.setText( runOptionSaveAs.getParentSearchPath() );
    }

    /**
     * Marshalls a DrillOptionParameterValues into an IArgumentMarshaller
     * Throws ClassCastException if the passed in option is not a DrillOptionParameterValues
     * @param option
     * @param parentNode
     * @throws ClassCastException
     */
    public void marshallDrillOptionParameterValues( Option option, Element parentNode)
        throws ClassCastException, NorbeviaViewerException
    {
        // The item's bus:value is typed as a SOAP array whose entries are
        // ParameterValueMarshaller.BUS_PARAMETER_VALUE, and a ParameterValueMarshaller fills in
        // each entry.
        final DrillOptionParameterValues drillOption = (DrillOptionParameterValues) option;
        final Element busItem = parentNode.addElement( "item" );
        busItem.addAttribute( SOAPEnvelope.XSI_TYPE, BUS_DRILL_OPTION_PARAMETER_VALUES);
        final Element busName = busItem.addElement( BUS_NAME );
        busName.addAttribute( SOAPEnvelope.XSI_TYPE, BUS_DRILL_OPTION_ENUM);
        busName.setText( drillOption.getName().getValue()); 
        final Element busValue = busItem.addElement( BUS_VALUE );
        busValue.addAttribute( SOAPEnvelope.XSI_TYPE, SOAPEnvelope.SOAP_ENC_ARRAY );
        busValue.addAttribute( SOAPEnvelope.SOAP_ENC_ARRAYTYPE, ParameterValueMarshaller.BUS_PARAMETER_VALUE + "[]");
        
        final ParameterValue[] parameterValues = drillOption.getValue();
        // A zero-length parameter array leaves bus:value with its array attributes and no entries.
        final int iArraySize = parameterValues.length;
        for (int iIndex = 0; iIndex < iArraySize; iIndex++) 
        {
            // Each value gets its own ParameterValueMarshaller, which is given busValue as its
            // parent node, so the entries appear in array order. An exception from it leaves
            // through invoke and is wrapped by marshall.
            final ParameterValueMarshaller parameterValueMarshaller = new ParameterValueMarshaller( parameterValues[iIndex]);
            parameterValueMarshaller.marshall( busValue);
        }
    }
    
    /**
     * Marshalls a SpecificationOptionXMLEncodedXML into an IArgumentMarshaller
     * It inserts the XML encoded value of the option into the SOAP message.
     * @param option
     * @param parentNode
     * @throws ClassCastException
     * @throws NorbeviaViewerException
     */
    public void marshallSpecificationOptionXMLEncodedXML( Option option, Element parentNode) throws ClassCastException, NorbeviaViewerException
    {
    	// get_value gives the XML as a string, which becomes the text of bus:value. dom4j escapes
    	// markup in element text when the tree is written, so the XML travels as escaped text;
    	// unmarshallSpecificationOptionXMLEncodedXML reads it back with getText.
    	final SpecificationOptionXMLEncodedXML specificationOptionXMLEncodedXML = (SpecificationOptionXMLEncodedXML) option;
    	
    	marshallSimpleNameValueOption(parentNode, 
    			BUS_SPECIFICATION_OPTION_XML_ENCODED_XML,
    			BUS_SPECIFICATION_OPTION_ENUM,
    			specificationOptionXMLEncodedXML.getName().getValue(),
    			BUS_XML_ENCODED_XML,
    			specificationOptionXMLEncodedXML.getValue().get_value());
    }
    
    /**
     * Writes a drill-through option whose value is XML: the get_value string goes into bus:value,
     * typed bus:xmlEncodedXML, and bus:name is typed with the drill-through option enum.
     */
    public void marshallDrillThroughOptionXMLEncodedXML( Option option, Element parentNode)
    		throws ClassCastException, NorbeviaViewerException
    {
    	final DrillThroughOptionXMLEncodedXML drillThroughSelectionContext = (DrillThroughOptionXMLEncodedXML) option;
    
    	marshallSimpleNameValueOption(parentNode, 
    			BUS_DRILL_THROUGH_OPTION_XML_ENCODED_XML,
    			BUS_DRILL_THROUGH_OPTION_ENUM,
    			drillThroughSelectionContext.getName().getValue(),
    			BUS_XML_ENCODED_XML,
    			drillThroughSelectionContext.getValue().get_value());
    }
    
    /**
     * Writes a drill-through boolean option. Its name type is the same drill-through enum as the
     * XML variant, and its value is true or false from Boolean.toString.
     */
    public void marshallDrillThroughOptionBoolean( Option option, Element parentNode)
    		throws ClassCastException, NorbeviaViewerException
    {
    	final DrillThroughOptionBoolean drillThroughOptionBoolean = (DrillThroughOptionBoolean) option;
    	marshallSimpleNameValueOption(parentNode, 
    			BUS_DRILL_THROUGH_OPTION_BOOLEAN,
    			BUS_DRILL_THROUGH_OPTION_ENUM,
    			drillThroughOptionBoolean.getName().getValue(),
    			SOAPEnvelope.XSD_BOOLEAN, 
    			Boolean.toString(drillThroughOptionBoolean.isValue()));
    }
    
    /**
     * Report service query booleans share BUS_REPORT_SERVICE_QUERY_OPTION_ENUM as their name type
     * with the specification format option that follows.
     */
    public void marshallReportServiceQueryOptionBoolean( Option option, Element parentNode)
    		throws ClassCastException, NorbeviaViewerException
   {
   	final ReportServiceQueryOptionBoolean reportServiceQueryOptionBoolean = (ReportServiceQueryOptionBoolean) option;
   	marshallSimpleNameValueOption(parentNode, 
   			BUS_REPORT_SERVICE_QUERY_OPTION_BOOLEAN,
   			BUS_REPORT_SERVICE_QUERY_OPTION_ENUM,
   			reportServiceQueryOptionBoolean.getName().getValue(),
   			SOAPEnvelope.XSD_BOOLEAN, 
   			Boolean.toString(reportServiceQueryOptionBoolean.isValue()));
   }
    
    /**
     * The value is the specification format enum's getValue string, typed
     * BUS_SPECIFICATION_FORMTAT_ENUM, and SpecificationFormatEnum.fromString reads it back.
     */
    public void marshallReportServiceQueryOptionSpecificationFormat( Option option, Element parentNode)
		throws ClassCastException, NorbeviaViewerException
	{
	final ReportServiceQueryOptionSpecificationFormat reportServiceQueryOptionSpecificationFormat = (ReportServiceQueryOptionSpecificationFormat) option;
	marshallSimpleNameValueOption(parentNode, 
			BUS_REPORT_SERVICE_QUERY_OPTION_SPECIFICATION_FORMTAT,
			BUS_REPORT_SERVICE_QUERY_OPTION_ENUM,
			reportServiceQueryOptionSpecificationFormat.getName().getValue(),
			BUS_SPECIFICATION_FORMTAT_ENUM,
			reportServiceQueryOptionSpecificationFormat.getValue().getValue());
	}
    
    /**
     * Marshalls an RunOptionNameValueArray into an IArgumentMarshaller
     * Throws ClassCastException if the passed in option is not an RunOptionNameValueArray
     * @param option
     * @param optionNode
     * @throws ClassCastException
     */
    public void marshallRunOptionNameValueArray( Option option, Element optionNode)
        throws ClassCastException
    {
        // This item is built inline, not through the helpers, because each array entry is itself a
        // pair: an untyped item holding a bus:name and a bus:value, both typed as strings.
        final RunOptionNameValueArray runOptionNameValueArray = (RunOptionNameValueArray) option;
        final Element item = optionNode.addElement("item");
        item.addAttribute(SOAPEnvelope.XSI_TYPE, BUS_RUN_OPTION_NAME_VALUE_ARRAY);
        final Element busName = item.addElement( BUS_NAME);
        busName.addAttribute( SOAPEnvelope.XSI_TYPE, BUS_RUN_OPTION_ENUM);
        busName.setText( runOptionNameValueArray.getName().getValue());
        final Element busValue = item.addElement( BUS_VALUE);   
        busValue.addAttribute( SOAPEnvelope.XSI_TYPE, SOAPEnvelope.SOAP_ENC_ARRAY);
        busValue.addAttribute( SOAPEnvelope.SOAP_ENC_ARRAYTYPE, "bus:nameValue[]");
        NameValue[] nameValueArray = runOptionNameValueArray.getValue();
        // Two pairs give two item children in array order. A null entry in the array throws
        // NullPointerException on getName, and marshall wraps that exception.
        for (int iIndex=0; iIndex < nameValueArray.length; iIndex++)
        {
            final Element busItem = busValue.addElement( "item");
            final Element busItemName = busItem.addElement( BUS_NAME);
            busItemName.addAttribute( SOAPEnvelope.XSI_TYPE, SOAPEnvelope.XSD_STRING);
            busItemName.setText( nameValueArray[iIndex].getName());
            final Element busItemValue = busItem.addElement( BUS_VALUE);
            busItemValue.addAttribute( SOAPEnvelope.XSI_TYPE, SOAPEnvelope.XSD_STRING);
            busItemValue.setText( nameValueArray[iIndex].getValue());
        }
    }

    /**
     * Marshalls an RunOptionLanguageArray into an IArgumentMarshaller
     * Throws ClassCastException if the passed in option is not an RunOptionLanguageArray
     * @param option
     * @param optionNode
     * @throws ClassCastException
     */
    public void marshallRunOptionLanguageArray(Option option, Element optionNode) throws ClassCastException
    {
        // Languages go through the same string-array helper as RunOptionStringArray; the two
        // differ only in the item xsi:type.
        final RunOptionLanguageArray runOptionLanguageArray = (RunOptionLanguageArray) option;
        marshallSimpleNameValueArrayOption(optionNode, 
                BUS_RUN_OPTION_LANGUAGE_ARRAY,
                BUS_RUN_OPTION_ENUM,
                runOptionLanguageArray.getName().getValue(),
                runOptionLanguageArray.getValue());    }

    /**
     * Marshalls an RunOptionOutputEncapsulation into an IArgumentMarshaller
     * Throws ClassCastException if the passed in option is not an RunOptionOutputEncapsulation
     * @param option
     * @param optionNode
     * @throws ClassCastException
     */
    public void marshallRunOptionOutputEncapsulation(Option option, Element optionNode) throws ClassCastException
    {
        // The value is typed with the literal bus:outputEncapsulationEnum;
        // unmarshallRunOptionOutputEncapsulation maps the text back with
        // OutputEncapsulationEnum.fromValue.
        final RunOptionOutputEncapsulation runOptionOutputEncapsulation = (RunOptionOutputEncapsulation) option;
        marshallSimpleNameValueOption(optionNode, 
                BUS_RUN_OPTION_OUTPUT_ENCAPSULATION,
                BUS_RUN_OPTION_ENUM,
                runOptionOutputEncapsulation.getName().getValue(),
                "bus:outputEncapsulationEnum", 
                runOptionOutputEncapsulation.getValue().getValue());
    }
    /**
     * Marshalls an ContextOptionType into an IArgumentMarshaller
     * Throws ClassCastException if the passed in option is not an ContextOptionType
     * @param option
     * @param optionNode
     * @throws ClassCastException
     */
    public void marshallContextOptionType(Option option, Element optionNode) throws ClassCastException
    {
        // The value text is the context type enum's getValue string, typed BUS_CONTEXT_TYPE_ENUM,
        // and read back with ContextTypeEnum.fromValue.
        final ContextOptionType contextOptionType = (ContextOptionType) option;
        marshallSimpleNameValueOption(optionNode, 
                BUS_CONTEXT_OPTION_TYPE,
                BUS_CONTEXT_OPTION_ENUM,
                contextOptionType.getName().getValue(),
                BUS_CONTEXT_TYPE_ENUM, 
                contextOptionType.getValue().getValue());
    }

    /**
     * Marshalls an ContextOptionFormat into an IArgumentMarshaller
     * Throws ClassCastException if the passed in option is not an ContextOptionFormat
     * @param option
     * @param optionNode
     * @throws ClassCastException
     */
    public void marshallContextOptionFormat(Option option, Element optionNode) throws ClassCastException
    {
        // Same shape as the context type option, but the value is typed BUS_CONTEXT_FORMAT_ENUM
        // and read back with ContextFormatEnum.fromValue.
        final ContextOptionFormat contextOptionFormat = (ContextOptionFormat) option;
        marshallSimpleNameValueOption(optionNode, 
                BUS_CONTEXT_OPTION_FORMAT,
                BUS_CONTEXT_OPTION_ENUM,
                contextOptionFormat.getName().getValue(),
                BUS_CONTEXT_FORMAT_ENUM, 
                contextOptionFormat.getValue().getValue());
    }

    /**
     * Marshalls an ContextOptionStringArray into an IArgumentMarshaller
     * Throws ClassCastException if the passed in option is not an ContextOptionStringArray
     * @param option
     * @param optionNode
     * @throws ClassCastException
     */
    public void marshallContextOptionStringArray(Option option, Element optionNode) throws ClassCastException
    {
        // Each string of the context option becomes an untyped item child through the array
        // helper.
        final ContextOptionStringArray contextOptionSelection = (ContextOptionStringArray) option;
        marshallSimpleNameValueArrayOption(optionNode, 
                BUS_CONTEXT_OPTION_STRING_ARRAY,
                BUS_CONTEXT_OPTION_ENUM,
                contextOptionSelection.getName().getValue(),
                contextOptionSelection.getValue());    
    }
    
    /**
     * Produces the item shown in the class comment: the option name typed bus:powerPlay8OptionEnum
     * and the URI as text typed SOAPEnvelope.XSD_STRING.
     */
    public void marshallPowerPlay8OptionAnyURI(Option option, Element optionNode) throws ClassCastException
    {
    	final PowerPlay8OptionAnyURI powerPlay8OptionAnyURI = (PowerPlay8OptionAnyURI) option;
    	marshallSimpleNameValueOption(optionNode,
    			BUS_POWERPLAY8_OPTION_ANY_URI,
    			BUS_POWERPLAY8_OPTION_ENUM,
    			powerPlay8OptionAnyURI.getName().getValue(),
    			SOAPEnvelope.XSD_STRING,
    			powerPlay8OptionAnyURI.getValue());
    	
    }

    
    /**
     * Marshalls an GenericOptionXMLEncodedXML into an IArgumentMarshaller
     * Throws ClassCastException if the passed in option is not an GenericOptionXMLEncodedXML
     * @param option
     * @param optionNode
     * @throws ClassCastException
     */
    public void marshallGenericOptionXMLEncodedXML(Option option, Element optionNode) throws ClassCastException
    {
        // Generic options carry a plain string name, not an enum. bus:name is therefore typed as a
        // string and getName is written directly, without the getValue step the other options use.
        final GenericOptionXMLEncodedXML genericOptionXML = (GenericOptionXMLEncodedXML) option;
        marshallSimpleNameValueOption(optionNode, 
                BUS_GENERIC_OPTION_XML_ENCODED_STRING,
                SOAPEnvelope.XSD_STRING,
                genericOptionXML.getName(), 
                BUS_GENERIC_OPTION_XML_ENCODED_XML, 
                genericOptionXML.getValue().get_value());    
    }
    
    /**
     * Marshalls an GenericOptionAnyURI into an IArgumentMarshaller
     * Throws ClassCastException if the passed in option is not an GenericOptionAnyURI
     * @param option
     * @param optionNode
     * @throws ClassCastException
     */
    public void marshallGenericOptionAnyURI(Option option, Element optionNode) throws ClassCastException
    {
        // The URI is written as plain string text, like the name, so both bus:name and bus:value
        // are typed SOAPEnvelope.XSD_STRING.
        final GenericOptionAnyURI genericOptionAnyURI = (GenericOptionAnyURI) option;
        marshallSimpleNameValueOption(optionNode, 
                BUS_GENERIC_OPTION_ANY_URI,
                SOAPEnvelope.XSD_STRING,
                genericOptionAnyURI.getName(), 
                SOAPEnvelope.XSD_STRING, 
                genericOptionAnyURI.getValue());    
    }
    /**
     * Marshalls an GenericOptionBoolean into an IArgumentMarshaller
     * Throws ClassCastException if the passed in option is not an GenericOptionBoolean
     * @param option
     * @param optionNode
     * @throws ClassCastException
     */
    public void marshallGenericOptionBoolean(Option option, Element optionNode) throws ClassCastException
    {
        // The value is written as true or false; unmarshallGenericOptionBoolean reads it back with
        // Boolean.parseBoolean.
        final GenericOptionBoolean genericOptionBoolean = (GenericOptionBoolean) option;
        marshallSimpleNameValueOption(optionNode, 
                BUS_GENERIC_OPTION_BOOLEAN,
                SOAPEnvelope.XSD_STRING,
                genericOptionBoolean.getName(), 
                SOAPEnvelope.XSD_BOOLEAN, 
                Boolean.toString(genericOptionBoolean.isValue()));    
    }
    
    
    /**
     * Every content manager query option names itself with BUS_CONTENT_MANAGER_QUERY_OPTION_ENUM;
     * this one writes its boolean as true or false.
     */
    public void marshallContentManagerQueryOptionBoolean(Option option, Element parentNode) throws ClassCastException
    {
        final ContentManagerQueryOptionBoolean contentManagerQueryOptionBoolean = (ContentManagerQueryOptionBoolean) option;
        marshallSimpleNameValueOption( parentNode,
                BUS_CONTENT_MANAGER_QUERY_OPTION_BOOLEAN,
                BUS_CONTENT_MANAGER_QUERY_OPTION_ENUM,
                contentManagerQueryOptionBoolean.getName().getValue(),
                SOAPEnvelope.XSD_BOOLEAN,
                Boolean.toString(contentManagerQueryOptionBoolean.isValue()));
    }
    
    public void marshallContentManagerQueryOptionString(Option option, Element parentNode) throws ClassCastException
    {
        final ContentManagerQueryOptionString contentManagerQueryOptionString = (ContentManagerQueryOptionString) option;
        marshallSimpleNameValueOption( parentNode,
                BUS_CONTENT_MANAGER_QUERY_OPTION_STRING,
                BUS_CONTENT_MANAGER_QUERY_OPTION_ENUM,
                contentManagerQueryOptionString.getName().getValue(),
                SOAPEnvelope.XSD_STRING,
                contentManagerQueryOptionString.getValue());
    }

    /**
     * The int is written in decimal and read back by unmarshallContentManagerQueryOptionInt with
     * Integer.parseInt.
     */
    public void marshallContentManagerQueryOptionInt(Option option, Element parentNode) throws ClassCastException
    {
        final ContentManagerQueryOptionInt contentManagerQueryOptionInt = (ContentManagerQueryOptionInt) option;
        marshallSimpleNameValueOption( parentNode,
                BUS_CONTENT_MANAGER_QUERY_OPTION_INT,
                BUS_CONTENT_MANAGER_QUERY_OPTION_ENUM,
                contentManagerQueryOptionInt.getName().getValue(),
                SOAPEnvelope.XSD_INT,
                Integer.toString(contentManagerQueryOptionInt.getValue()));
    }
    
    /**
     * Only the item and its bus:name are written here. PropEnumMarshaller is given item as the
     * parent together with the BUS_VALUE tag, and it writes the value array.
     */
    public void marshallContentManagerQueryOptionPropEnumArray(Option option, Element parentNode) throws ClassCastException, NorbeviaViewerException
    {
        final ContentManagerQueryOptionPropEnumArray contentManagerQueryOptionPropEnumArray = (ContentManagerQueryOptionPropEnumArray) option;
        final Element item = parentNode.addElement("item");
        item.addAttribute(SOAPEnvelope.XSI_TYPE, BUS_CONTENT_MANAGER_QUERY_OPTION_PROP_ENUM_ARRAY);
        final Element busName = item.addElement(BUS_NAME);
        busName.addAttribute(SOAPEnvelope.XSI_TYPE, BUS_CONTENT_MANAGER_QUERY_OPTION_ENUM);
        busName.setText(contentManagerQueryOptionPropEnumArray.getName().getValue());
        
        final PropEnumMarshaller propEnumMarshaller = new PropEnumMarshaller(contentManagerQueryOptionPropEnumArray.getValue());
        propEnumMarshaller.marshall(item, BUS_VALUE);        
    }

    /**
     * Mirrors the PropEnum variant, except that the value array is handed to RefPropMarshaller,
     * again with item as the parent and BUS_VALUE as the tag.
     */
    public void marshallContentManagerQueryOptionRefPropArray(Option option, Element parentNode) throws ClassCastException, NorbeviaViewerException
    {
        final ContentManagerQueryOptionRefPropArray contentManagerQueryOptionRefPropArray = (ContentManagerQueryOptionRefPropArray) option;
        
        final Element item = parentNode.addElement("item");
        item.addAttribute(SOAPEnvelope.XSI_TYPE, BUS_CONTENT_MANAGER_QUERY_OPTION_REF_PROP_ARRAY);
        final Element busName = item.addElement(BUS_NAME);
        busName.addAttribute(SOAPEnvelope.XSI_TYPE, BUS_CONTENT_MANAGER_QUERY_OPTION_ENUM);
        busName.setText(contentManagerQueryOptionRefPropArray.getName().getValue());
       
        final RefPropMarshaller refPropMarshaller = new RefPropMarshaller(contentManagerQueryOptionRefPropArray.getValue());
        refPropMarshaller.marshall(item, BUS_VALUE);
    }
    
    /**
     * Adds the held element itself under parentNode instead of wrapping it in a new item, so an
     * item kept by unmarshallElementOption goes back out with its own xsi:type and children.
     */
    public void marshallElementOption( Option option, Element parentNode) 
        throws ClassCastException
    {
        final ElementOption elementOption = (ElementOption) option;
        Element value = elementOption.getValue();
        if ( value != null) 
        {
            // createCopy adds a detached copy, because dom4j will not add a node that already has
            // a parent. Copying also lets the same ElementOption be marshalled more than once.
            // When no element is held, nothing is written.
            parentNode.add(value.createCopy());
        }
    }
    
    // Unmarshalls

    public Option unmarshallGenericOptionXMLEncodedXML( Element optionNode )
    {
        // Every unmarshaller follows this pattern: create a new option, then look up bus:name and
        // bus:value as direct children of the item. A missing child leaves that field at the
        // option's default.
        final GenericOptionXMLEncodedXML genericOptionXMLEncodedXML = new GenericOptionXMLEncodedXML();
        
        final Element busName = optionNode.element( BUS_NAME);
        if (busName != null) {
            // The generic name is kept as the raw text, with no enum lookup, matching how
            // marshallGenericOptionXMLEncodedXML writes it.
            genericOptionXMLEncodedXML.setName( busName.getText());
        }
        final Element busValue = optionNode.element( BUS_VALUE);
        if (busValue != null) {
            // The element's text becomes the XML string. An item written by the attachment
            // marshaller has only an href on bus:value, and getText does not fetch the referenced
            // attachment.
            genericOptionXMLEncodedXML.setValue( new XmlEncodedXML( busValue.getText()));
        }
        return genericOptionXMLEncodedXML;
    }    

    public Option unmarshallGenericOptionBoolean( Element optionNode )
    {
        final GenericOptionBoolean genericOptionBoolean = new GenericOptionBoolean();
        
        final Element busName = optionNode.element( BUS_NAME);
        if (busName != null) {
            genericOptionBoolean.setName( busName.getText());
        }
        final Element busValue = optionNode.element( BUS_VALUE);
        if (busValue != null) {
            // Boolean.parseBoolean gives true only for the text true, in any letter case; any
            // other text, including an empty element, gives false.
            genericOptionBoolean.setValue( Boolean.parseBoolean( busValue.getText()));
        }
        return genericOptionBoolean;
    }
    public Option unmarshallGenericOptionAnyURI( Element optionNode )
    {
        final GenericOptionAnyURI genericOptionAnyURI = new GenericOptionAnyURI();
        
        final Element busName = optionNode.element( BUS_NAME);
        if (busName != null) {
            // The generic name and URI are both kept as plain text, exactly as
            // marshallGenericOptionAnyURI writes them.
            genericOptionAnyURI.setName( busName.getText());
        }
        final Element busValue = optionNode.element( BUS_VALUE);
        if (busValue != null) {
            genericOptionAnyURI.setValue( busValue.getText());
        }
        return genericOptionAnyURI;
    }
    
    /**
     * Unmarshalls an AsynchOptionBoolean 
     * @param optionNode
     * @return
     */
    public Option unmarshallAsynchOptionBoolean( Element optionNode )
    {
        final AsynchOptionBoolean asynchOptionBoolean = new AsynchOptionBoolean();
        
        final Element busName = optionNode.element( BUS_NAME);
        if (busName != null) {
            // AsynchOptionEnum.fromString turns the bus:name text back into the enum constant
            // whose getValue string marshallAsynchOptionBoolean wrote.
            asynchOptionBoolean.setName( AsynchOptionEnum.fromString( busName.getText()));
        }
        final Element busValue = optionNode.element( BUS_VALUE);
        if (busValue != null) {
            asynchOptionBoolean.setValue( Boolean.parseBoolean( busValue.getText()));
        }
        return asynchOptionBoolean;
    }
    
    /**
     * Unmarshalls a AsynchOptionInt
     * @param optionNode
     * @return
     */
    public Option unmarshallAsynchOptionInt( Element optionNode )
    {
        final AsynchOptionInt asynchOptionInt = new AsynchOptionInt();
        
        final Element busName = optionNode.element( BUS_NAME);
        if (busName != null) {
            asynchOptionInt.setName( AsynchOptionEnum.fromString( busName.getText()));
        }
        final Element busValue = optionNode.element( BUS_VALUE);
        if (busValue != null) {
            // Integer.parseInt throws NumberFormatException on non-numeric text or on text out of
            // int range, such as 3000000000, which is above 2147483647. unmarshall wraps that
            // exception.
            asynchOptionInt.setValue( Integer.parseInt( busValue.getText()));
        }
        return asynchOptionInt;
    }
    
    public Option unmarshallAsynchOptionEncoding( Element optionNode )
    {
        final AsynchOptionEncoding asynchOptionEncoding = new AsynchOptionEncoding();
        
        final Element busName = optionNode.element( BUS_NAME);
        if (busName != null) {
            asynchOptionEncoding.setName( AsynchOptionEnum.fromString( busName.getText()));
        }
        final Element busValue = optionNode.element( BUS_VALUE);
        if (busValue != null) {
            // EncodingEnum.fromString reads back the text that marshallAsynchOptionEncoding wrote
            // from the enum's getValue.
            asynchOptionEncoding.setValue( EncodingEnum.fromString( busValue.getText()));
        }
        return asynchOptionEncoding;
    }

    /**
     * Unmarshalls to a RunOptionBoolean
     * @param optionNode
     * @return
     */
    public Option unmarshallRunOptionBoolean( Element optionNode )
    {
        final RunOptionBoolean runOptionBoolean = new RunOptionBoolean();
        
        final Element busName = optionNode.element( BUS_NAME);
        if (busName != null) {
            // Run option names go back through RunOptionEnum.fromString, as in every run option
            // unmarshaller below.
            runOptionBoolean.setName( RunOptionEnum.fromString( busName.getText()));
        }
        final Element busValue = optionNode.element( BUS_VALUE);
        if (busValue != null) {
            runOptionBoolean.setValue( Boolean.parseBoolean( busValue.getText()));
        }
        return runOptionBoolean;
    }

    /**
     * Unmarshalls to a RunOptionAnyURI
     * @param optionNode
     * @return
     */
    public Option unmarshallRunOptionAnyURI( Element optionNode )
    {
        final RunOptionAnyURI runOptionAnyURI = new RunOptionAnyURI();
        
        final Element busName = optionNode.element( BUS_NAME);
        if (busName != null) {
            runOptionAnyURI.setName( RunOptionEnum.fromString( busName.getText()));
        }
        final Element busValue = optionNode.element( BUS_VALUE);
        if (busValue != null) {
            // AnyURI values are kept as the raw text, with no parsing or checking of the URI.
            runOptionAnyURI.setValue( busValue.getText());
        }
        return runOptionAnyURI;
    }

    /**
     * Unmarshalls to a RunOptionData
     * @param optionNode
     * @return
     */
    public Option unmarshallRunOptionData( Element optionNode )
    {
        final RunOptionData runOptionData = new RunOptionData();
        
        final Element busName = optionNode.element( BUS_NAME);
        if (busName != null) {
            runOptionData.setName( RunOptionEnum.fromString( busName.getText()));
        }
        final Element busValue = optionNode.element( BUS_VALUE);
        if (busValue != null) {
            // DataEnum is converted with fromValue, not fromString, to turn the text back into the
            // enum.
            runOptionData.setValue( DataEnum.fromValue( busValue.getText()));
        }
        return runOptionData;
    }

    /**
     * Unmarshalls to a RunOptionInt
     * @param optionNode
     * @return
     */
    public Option unmarshallRunOptionInt( Element optionNode )
    {
        final RunOptionInt runOptionInt = new RunOptionInt();
        
        final Element busName = optionNode.element( BUS_NAME);
        if (busName != null) {
            runOptionInt.setName( RunOptionEnum.fromString( busName.getText()));
        }
        final Element busValue = optionNode.element( BUS_VALUE);
        if (busValue != null) {
            // Same parse as the asynch int: decimal text only, within int range.
            runOptionInt.setValue( Integer.parseInt( busValue.getText()));
        }
        return runOptionInt;
    }

    public Option unmarshallReportServiceQueryOptionBoolean( Element optionNode )
    {
    	final ReportServiceQueryOptionBoolean reportServiceQueryOptionBoolean = new ReportServiceQueryOptionBoolean();
    	final Element busName = optionNode.element( BUS_NAME);
    	if (busName != null) {
    		// ReportServiceQueryOptionEnum.fromString restores the name written by
    		// marshallReportServiceQueryOptionBoolean.
    		reportServiceQueryOptionBoolean.setName( ReportServiceQueryOptionEnum.fromString( busName.getText()));
    	}
    	final Element busValue = optionNode.element( BUS_VALUE);
    	if (busValue != null) {
    		reportServiceQueryOptionBoolean.setValue( Boolean.parseBoolean( busValue.getText()));
    	}
    	return reportServiceQueryOptionBoolean;
    }
    
    public Option unmarshallReportServiceQueryOptionSpecificationFormat( Element optionNode )
    {
    	final ReportServiceQueryOptionSpecificationFormat reportServiceQueryOptionSpecificationFormat = new ReportServiceQueryOptionSpecificationFormat();
    	final Element busName = optionNode.element( BUS_NAME);
    	if (busName != null) {
    		reportServiceQueryOptionSpecificationFormat.setName( ReportServiceQueryOptionEnum.fromString( busName.getText()));
    	}
    	final Element busValue = optionNode.element( BUS_VALUE);
    	if (busValue != null) {
    		// SpecificationFormatEnum.fromString reads back the format text written from getValue.
    		reportServiceQueryOptionSpecificationFormat.setValue( SpecificationFormatEnum.fromString( busValue.getText()));
    	}
    	return reportServiceQueryOptionSpecificationFormat;
    }

    public Option unmarshallDrillThroughOptionBoolean( Element optionNode )
    {
    	final DrillThroughOptionBoolean drillThroughOptionBoolean = new DrillThroughOptionBoolean();
    	final Element busName = optionNode.element( BUS_NAME);
    	if (busName != null) {
    		// Both drill-through unmarshallers restore the name through
    		// DrillThroughOptionEnum.fromString.
    		drillThroughOptionBoolean.setName( DrillThroughOptionEnum.fromString( busName.getText()));
    	}
    	final Element busValue = optionNode.element( BUS_VALUE);
    	if (busValue != null) {
    		drillThroughOptionBoolean.setValue( Boolean.parseBoolean( busValue.getText()));
    	}
    	return drillThroughOptionBoolean;
    }
    
    public Option unmarshallDrillThroughOptionXMLEncodedXML( Element optionNode )
    {
    	final DrillThroughOptionXMLEncodedXML drillThroughOptionXmlEncodedXML = new DrillThroughOptionXMLEncodedXML();
    	final Element busName = optionNode.element( BUS_NAME);
    	if (busName != null) {
    		drillThroughOptionXmlEncodedXML.setName( DrillThroughOptionEnum.fromString( busName.getText()));
    	}
    	final Element busValue = optionNode.element( BUS_VALUE);
    	if (busValue != null) {
    		// Wraps the text in a new XmlEncodedXML, the reverse of get_value in
    		// marshallDrillThroughOptionXMLEncodedXML.
    		drillThroughOptionXmlEncodedXML.setValue( new XmlEncodedXML( busValue.getText()));
    	}
    	return drillThroughOptionXmlEncodedXML;
    }
    
    public Option unmarshallSpecificationOptionXMLEncodedXML( Element optionNode )
    {
    	final SpecificationOptionXMLEncodedXML specificationOptionXMLEncodedXML = new SpecificationOptionXMLEncodedXML();
    	final Element busName = optionNode.element( BUS_NAME);
    	if (busName != null) {
    		// The name is restored through SpecificationOptionEnum.fromString, and the value below
    		// is wrapped in a new XmlEncodedXML, mirroring the drill-through XML option.
    		specificationOptionXMLEncodedXML.setName( SpecificationOptionEnum.fromString( busName.getText()));
    	}
    	final Element busValue = optionNode.element( BUS_VALUE);
    	if (busValue != null) {
    		specificationOptionXMLEncodedXML.setValue( new XmlEncodedXML( busValue.getText()));
    	}
    	return specificationOptionXMLEncodedXML;
    }
    
    /**
     * Unmarshalls to a RunOptionString
     * @param optionNode
     * @return
     */
    public Option unmarshallRunOptionString( Element optionNode )
    {
        final RunOptionString runOptionString = new RunOptionString();
        
        final Element busName = optionNode.element( BUS_NAME);
        if (busName != null) {
            runOptionString.setName( RunOptionEnum.fromString( busName.getText()));
        }
        final Element busValue = optionNode.element( BUS_VALUE);
        if (busValue != null) {
            runOptionString.setValue( busValue.getText());
        }
        return runOptionString;
    }

    /**
     * Unmarshalls to a RunOptionStringArray
     * @param optionNode
     * @return
     */
    public Option unmarshallRunOptionStringArray( Element optionNode )
    {
        final RunOptionStringArray runOptionStringArray = new RunOptionStringArray();
        
        final Element busName = optionNode.element( BUS_NAME);
        if (busName != null) {
            runOptionStringArray.setName( RunOptionEnum.fromString( busName.getText()));
        }
        final Element busValue = optionNode.element( BUS_VALUE);
        if (busValue != null) {
            // Every child element of bus:value counts as one entry, whatever its name, and its
            // text becomes one string: two item children with text a and b give {a, b}. A
            // bus:value with no children gives a zero-length array, not null.
            List stringList = busValue.elements();
            int iNumberOfStrings = stringList.size();
            String[] saStrings = new String[iNumberOfStrings];
            for (int iIndex =0 ; iIndex < iNumberOfStrings; iIndex++)
            {
                final Element item = (Element) stringList.get( iIndex);
                saStrings[iIndex] = item.getText();
            }
            runOptionStringArray.setValue( saStrings);
        }
        return runOptionStringArray;
    }

    /**
     * Unmarshalls to a RunOptionLanguageArray
     * @param optionNode
     * @return
     */
    public Option unmarshallRunOptionLanguageArray( Element optionNode )
    {
        final RunOptionLanguageArray runOptionLanguageArray = new RunOptionLanguageArray();
        
        final Element busName = optionNode.element( BUS_NAME);
        if (busName != null) {
            runOptionLanguageArray.setName( RunOptionEnum.fromString( busName.getText()));
        }
        final Element busValue = optionNode.element( BUS_VALUE);
        if (busValue != null) {
            // Read the same way as unmarshallRunOptionStringArray, keeping the children's order.
            List stringList = busValue.elements();
            int iNumberOfStrings = stringList.size();
            String[] saStrings = new String[iNumberOfStrings];
            for (int iIndex =0 ; iIndex < iNumberOfStrings; iIndex++)
            {
                final Element item = (Element) stringList.get( iIndex);
                saStrings[iIndex] = item.getText();
            }
            runOptionLanguageArray.setValue( saStrings);
        }
        return runOptionLanguageArray;
    }

    /**
     * Unmarshalls to a RunOptionNameValueArray
     * @param optionNode
     * @return
     */
    public Option unmarshallRunOptionNameValueArray( Element optionNode )
    {
        final RunOptionNameValueArray runOptionNameValueArray = new RunOptionNameValueArray();
        
        final Element busName = optionNode.element( BUS_NAME);
        if (busName != null) {
            runOptionNameValueArray.setName( RunOptionEnum.fromString( busName.getText()));
        }
        final Element busValue = optionNode.element( BUS_VALUE);
        if (busValue != null) {
            List nameValueList = busValue.elements();
            int iNumberOfEntries = nameValueList.size();
            // The array is sized by the number of child elements of bus:value, counting each child
            // once.
            NameValue[] aNameValue = new NameValue[iNumberOfEntries];
            for (int iIndex =0 ; iIndex < iNumberOfEntries; iIndex++)
            {
                final Element item = (Element) nameValueList.get( iIndex);
                final Element itemName = item.element( BUS_NAME);
                final Element itemValue = item.element( BUS_VALUE);
                // An entry lacking bus:name or bus:value is skipped but keeps its slot, so the
                // resulting array can contain null entries between filled ones.
                if (itemName != null && itemValue != null) {
                    aNameValue[iIndex] = new NameValue();
                    // Name and value are copied as plain text, matching
                    // marshallRunOptionNameValueArray, which writes both typed as strings.
                    aNameValue[iIndex].setName( itemName.getText());
                    aNameValue[iIndex].setValue( itemValue.getText());
                }
            }
            runOptionNameValueArray.setValue( aNameValue);
        }
        return runOptionNameValueArray;
    }

    /**
     * Unmarshalls an RunOptionOutputEncapsulation
     * @param optionNode
     * @return
     */
    public Option unmarshallRunOptionOutputEncapsulation( Element optionNode )
    {
        final RunOptionOutputEncapsulation runOptionOutputEncapsulation = new RunOptionOutputEncapsulation();
        
        final Element busName = optionNode.element( BUS_NAME);
        if (busName != null) {
            runOptionOutputEncapsulation.setName( RunOptionEnum.fromString( busName.getText()));
        }
        final Element busValue = optionNode.element( BUS_VALUE);
        if (busValue != null) {
            // OutputEncapsulationEnum.fromValue maps the value text back, the reverse of getValue
            // in marshallRunOptionOutputEncapsulation.
            runOptionOutputEncapsulation.setValue( OutputEncapsulationEnum.fromValue( busValue.getText()));
        }
        return runOptionOutputEncapsulation;
    }

    /**
     * Unmarshalls a DrillOptionParameterValues
     * @param optionNode
     * @return
     */
    public Option unmarshallDrillOptionParameterValues( Element optionNode ) throws NorbeviaViewerException
    {
        final DrillOptionParameterValues drillOption = new DrillOptionParameterValues();
        
        final Element busName = optionNode.element( BUS_NAME);
        if (busName != null) {
            drillOption.setName( DrillOptionEnum.fromString( busName.getText()));
        }
        final Element busValue = optionNode.element( BUS_VALUE);
        if (busValue != null) {
            // Constructed with null because only its unmarshall method is used here, to read the
            // parameter values out of bus:value.
            final ParameterValuesMarshaller parameterValuesMarshaller = new ParameterValuesMarshaller( null);
            try
            {
                drillOption.setValue( parameterValuesMarshaller.unmarshall( busValue));
            }
            catch (NorbeviaViewerException ex)
            {
                // The failure is rethrown as a new NorbeviaViewerException with the original as its
                // cause. unmarshall then wraps it once more.
                final NorbeviaViewerException norbeviaViewerException = new NorbeviaViewerException(null, ex.getMessage(), ex);
                throw norbeviaViewerException; 
            }
        }
        return drillOption;
    }
    

    /**
     * Unmarshalls a ContextOptionFormat
     * @param optionNode
     * @return
     */
    public Option unmarshallContextOptionFormat( Element optionNode )
    {
        final ContextOptionFormat contextOptionFormat = new ContextOptionFormat();
        
        final Element busName = optionNode.element( BUS_NAME);
        if (busName != null) {
            // Context option names go back through ContextOptionEnum.fromString in all three
            // context unmarshallers.
            contextOptionFormat.setName( ContextOptionEnum.fromString( busName.getText()));
        }
        final Element busValue = optionNode.element( BUS_VALUE);
        if (busValue != null) {
            contextOptionFormat.setValue( ContextFormatEnum.fromValue( busValue.getText()));
        }
        return contextOptionFormat;
    }
    

    /**
     * Unmarshalls a ContextOptionType
     * @param optionNode
     * @return
     */
    public Option unmarshallContextOptionType( Element optionNode )
    {
        final ContextOptionType contextOptionType = new ContextOptionType();
        
        final Element busName = optionNode.element( BUS_NAME);
        if (busName != null) {
            contextOptionType.setName( ContextOptionEnum.fromString( busName.getText()));
        }
        final Element busValue = optionNode.element( BUS_VALUE);
        if (busValue != null) {
            // ContextTypeEnum.fromValue reads back the text written from the context type enum's
            // getValue.
            contextOptionType.setValue( ContextTypeEnum.fromValue( busValue.getText()));
        }
        return contextOptionType;
    }

    /**
     * Unmarshalls a ContextOptionStringArray
     * @param optionNode
     * @return
     */
    public Option unmarshallContextOptionStringArray( Element optionNode )
    {
        final ContextOptionStringArray contextOptionStringArray = new ContextOptionStringArray();
        
        final Element busName = optionNode.element( BUS_NAME);
        if (busName != null) {
            contextOptionStringArray.setName( ContextOptionEnum.fromString( busName.getText()));
        }
        final Element busValue = optionNode.element( BUS_VALUE);
        if (busValue != null) {
            // Each child of bus:value becomes one string in order, as in the run option string
            // array; no children give a zero-length array.
            List stringList = busValue.elements();
            int iNumberOfStrings = stringList.size();
            String[] saStrings = new String[iNumberOfStrings];
            for (int iIndex =0 ; iIndex < iNumberOfStrings; iIndex++)
            {
                final Element item = (Element) stringList.get( iIndex);
                saStrings[iIndex] = item.getText();
            }
            contextOptionStringArray.setValue( saStrings);
        }
        return contextOptionStringArray;
    }
    
    /**
     * Unmarshalls a RunOptionSaveAs
     * @param optionNode
     * @return
     */
    public Option unmarshallRunOptionSaveAs( Element optionNode )
    {
    	RunOptionSaveAs runOptionSaveAs = new RunOptionSaveAs();
        
        final Element busName = optionNode.element( BUS_NAME);
        if (busName != null) {
        	runOptionSaveAs.setName( RunOptionEnum.fromString( busName.getText()));
        }      
        // The object class is optional here: when bus:objectClass is missing, the option's object
        // class is simply not set.
        final Element objectClass = optionNode.element( BUS_OBJECT_CLASS );
        if (objectClass != null) {
        	runOptionSaveAs.setObjectClass(ReportSaveAsEnum.fromString(objectClass.getText()));
        }
        final Element objectNames = optionNode.element( BUS_OBJECT_NAME );
        // bus:objectName must be present, because elements("item") is called on it directly; a
        // missing element throws NullPointerException, which unmarshall wraps. Only children named
        // item are read as tokens.
        List objectNamesList = objectNames.elements("item");
        final int listSize = objectNamesList.size();
        final MultilingualToken[] saveAsNames = new MultilingualToken[listSize];
        for (int index = 0; index < listSize; index++ ) 
        {
        	final Element objectName = (Element) objectNamesList.get(index);
        	final Element local = objectName.element( BUS_LOCALE );
        	final Element value = objectName.element( BUS_VALUE );
        	saveAsNames[index] = new MultilingualToken();
        	// Each token needs both bus:locale and bus:value, since getText is called on each
        	// without a check.
        	saveAsNames[index].setLocale(local.getText());
        	saveAsNames[index].setValue(value.getText());
        }
        runOptionSaveAs.setObjectName(saveAsNames);
        
        final Element parentSearchPath = optionNode.element(BUS_PARENT_SEARCH_PATH);
        // bus:parentSearchPath is also read without a check, so every save-as item must carry it.
        runOptionSaveAs.setParentSearchPath(parentSearchPath.getText());

        return runOptionSaveAs;
    }
    
    /**
     * Unmarshalls a PowerPlay8OptionAnyURI
     * @param optionNode
     * @return
     */
    
    
    public Option unmarshallPowerPlay8OptionAnyURI( Element optionNode )
    {
     	final PowerPlay8OptionAnyURI powerPlay8OptionAnyURI = new PowerPlay8OptionAnyURI();
     	final Element busName = optionNode.element( BUS_NAME );
     	if (busName != null) {
     		// PowerPlay8OptionEnum.fromString restores the name, and the URI below is kept as raw
     		// text.
     		powerPlay8OptionAnyURI.setName( PowerPlay8OptionEnum.fromString( busName.getText()));
     	}
     	final Element busValue = optionNode.element( BUS_VALUE);
     	if (busValue != null) {
     		powerPlay8OptionAnyURI.setValue( busValue.getText());
     	}
     	return powerPlay8OptionAnyURI;
    }
    
    /**
     * Unmarshalls an option that derives from ContentManagerQueryOption
     * @param contentManagerQueryOption
     * @param optionNode
     */
    private void unmarshallContentManagerQueryOption(ContentManagerQueryOption contentManagerQueryOption, Element optionNode)
    {
        // Shared by the content manager query unmarshallers: it fills only the name, through
        // ContentManagerQueryOptionEnum.fromString, and leaves the value to the caller.
        final Element busName = optionNode.element( BUS_NAME);
        if (busName != null) {
            contentManagerQueryOption.setName( ContentManagerQueryOptionEnum.fromString( busName.getText()));
        }
   }

    public Option unmarshallContentManagerQueryOptionBoolean( Element optionNode )
    {
        final ContentManagerQueryOptionBoolean contentManagerQueryOptionBoolean = new ContentManagerQueryOptionBoolean();
        // The name is filled first through the shared helper, then the value is parsed as a
        // boolean.
        unmarshallContentManagerQueryOption( contentManagerQueryOptionBoolean, optionNode);
        final Element busValue = optionNode.element( BUS_VALUE);
        if (busValue != null) {
            contentManagerQueryOptionBoolean.setValue( Boolean.parseBoolean( busValue.getText()));
        }
        return contentManagerQueryOptionBoolean;
    }
    
    public Option unmarshallContentManagerQueryOptionString( Element optionNode )
    {
        final ContentManagerQueryOptionString contentManagerQueryOptionString = new ContentManagerQueryOptionString();
        unmarshallContentManagerQueryOption( contentManagerQueryOptionString, optionNode);
        final Element busValue = optionNode.element( BUS_VALUE);
        if (busValue != null) {
            contentManagerQueryOptionString.setValue( busValue.getText());
        }
        return contentManagerQueryOptionString;
    }

    public Option unmarshallContentManagerQueryOptionInt( Element optionNode )
    {
        final ContentManagerQueryOptionInt contentManagerQueryOptionInt = new ContentManagerQueryOptionInt();
        unmarshallContentManagerQueryOption( contentManagerQueryOptionInt, optionNode);
        final Element busValue = optionNode.element( BUS_VALUE);
        if (busValue != null) {
            // Same decimal parse as the other int options; bad or out-of-range text throws
            // NumberFormatException.
            contentManagerQueryOptionInt.setValue( Integer.parseInt( busValue.getText()));
        }
        return contentManagerQueryOptionInt;
    }

    public Option unmarshallContentManagerQueryOptionPropEnumArray( Element optionNode )
    {
        final ContentManagerQueryOptionPropEnumArray contentManagerQueryOptionPropEnumArray = new ContentManagerQueryOptionPropEnumArray();
        unmarshallContentManagerQueryOption( contentManagerQueryOptionPropEnumArray, optionNode);
        final Element busValue = optionNode.element( BUS_VALUE);
        if (busValue != null) {
            // A PropEnumMarshaller built without arguments is used only for reading; it turns the
            // bus:value element back into the PropEnum array.
            final PropEnumMarshaller propEnumMarshaller = new PropEnumMarshaller();
            final PropEnum[] propEnum = propEnumMarshaller.unmarshall( busValue);
            contentManagerQueryOptionPropEnumArray.setValue( propEnum);
        }
        return contentManagerQueryOptionPropEnumArray;
    }

    public Option unmarshallContentManagerQueryOptionRefPropArray( Element optionNode )
    {
        final ContentManagerQueryOptionRefPropArray contentManagerQueryOptionRefPropArray = new ContentManagerQueryOptionRefPropArray();
        unmarshallContentManagerQueryOption( contentManagerQueryOptionRefPropArray, optionNode);
        final Element busValue = optionNode.element( BUS_VALUE);
        if (busValue != null) {
            final RefPropMarshaller refPropMarshaller = new RefPropMarshaller();
            // RefPropMarshaller reads the bus:value element back into RefProp entries, mirroring
            // marshallContentManagerQueryOptionRefPropArray.
            final RefProp[] refProps = refPropMarshaller.unmarshall( busValue);
            contentManagerQueryOptionRefPropArray.setValue( refProps);
        }
        return contentManagerQueryOptionRefPropArray;
    }

    public Option unmarshallElementOption( Element optionNode )
    {
        // ElementOption is a non-static inner class, so this creation binds the new object to this
        // marshaller instance.
        final ElementOption elementOption = new ElementOption();
        // The whole item element is stored, with its xsi:type and children, through setValue,
        // which keeps a copy and not the node itself.
        elementOption.setValue( optionNode );
        return elementOption;
    }

    /**
     * @return the attachments
     */
    public List<InputStream> getAttachments() {
        // Returns the live list, not a copy. It is filled only during marshall, in the order the
        // attachment options appear in the array. Nothing here clears it, so calling marshall
        // twice on one instance lists each stream twice.
        return m_attachments;
    }

    /**
     * Marshall an Xml Encoded Option object as an attachment referenced by its content id.
     * 
     * @param option
     * @param parentNode
     * @throws ClassCastException
     */
    public void marshallGenericOptionXMLEncodedXMLAsAttachment(Option option, Element parentNode) throws ClassCastException
    {
        // The option supplies three things used below: a plain string name, a content id and an
        // input stream.
        final GenericOptionXMLEncodedXMLAsAttachment optionAttachment = (GenericOptionXMLEncodedXMLAsAttachment) option;

        // <item xsi:type="bus:genericOptionXMLEncodedXML">
        Element item = parentNode.addElement("item");
        // Uses the same item type as the inline generic XML option, so the receiver sees a
        // genericOptionXMLEncodedXML whose value is given by reference.
        item.addAttribute(SOAPEnvelope.XSI_TYPE, BUS_GENERIC_OPTION_XML_ENCODED_STRING);

        // <bus:name xsi:type="xsd:string">
        Element busName = item.addElement(BUS_NAME);
        busName.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.XSD_STRING);
        busName.setText(optionAttachment.getName());

        // <bus:value xsi:type="bus:xmlEncodedXML" href="cid:xxx" />
        Element busValue = item.addElement(BUS_VALUE);
        busValue.addAttribute(SOAPEnvelope.XSI_TYPE, BUS_GENERIC_OPTION_XML_ENCODED_XML);
        // The value has no text. Its href is cid: followed by the option's content id, so a
        // content id of part1 gives cid:part1. The stream itself is appended to m_attachments
        // right after, in the same order as these items.
        busValue.addAttribute("href", "cid:" + optionAttachment.getCid());

        // add the attachment input stream
        m_attachments.add(optionAttachment.getAttachment());
    }

    /**
     * Special option class to insert elements directly into the options section
     * The Element is assigned in the ElementOption.setValue() method. 
     *  The passed Element is created as a deep copy.
     */
    public class ElementOption extends GenericOption
    {
        static final public long serialVersionUID = 1538200607134L;

        /**
         * Holds the detached copy made by setValue. It stays null until setValue is called, and
         * marshallElementOption then writes nothing.
         */
        private Element _node = null;
        
        public void setValue( Element node )
        {
            // createCopy makes a deep, detached copy, so later changes to the source tree do not
            // reach this option and the copy can be added elsewhere. A null node throws
            // NullPointerException.
            _node = node.createCopy();
            // Declares the xs prefix for the XML Schema namespace on the copy, so the copy carries
            // that prefix declaration wherever it is written.
            _node.addNamespace("xs", "http://www.w3.org/2001/XMLSchema"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        
        public org.dom4j.Element getValue()
        {
            // Returns the held copy itself, not a new one; marshallElementOption copies it again
            // before adding it to a tree.
            return _node;
        }
        
    }

 }
