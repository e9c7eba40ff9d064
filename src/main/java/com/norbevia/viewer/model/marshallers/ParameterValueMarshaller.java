/*
 * Converts a ParameterValue to and from SOAP-encoded dom4j XML. On the write side, marshall adds
 * one item element holding a name and a value array. It sends each value item, keyed by its simple
 * class name, to a public marshall method that a static map looks up at class load. On the read
 * side, unmarshall takes each child's xsi:type, turns it into a method name of the form
 * "unmarshall" plus the capitalised type, and calls that method by reflection. Range and
 * hierarchical items reuse the simple-item writer and reader for their start, end and value nodes,
 * and hierarchical items recurse through subNodes. An instance holds only the value to write;
 * unmarshall ignores it and builds a new object.
 */
package com.norbevia.viewer.model.marshallers;

import com.norbevia.developer.schemas.bibus._3.BoundRangeParmValueItem;
import com.norbevia.developer.schemas.bibus._3.HierarchicalParmValueItem;
import com.norbevia.developer.schemas.bibus._3.ParameterValue;
import com.norbevia.developer.schemas.bibus._3.ParmValueItem;
import com.norbevia.developer.schemas.bibus._3.SimpleParmValueItem;
import com.norbevia.developer.schemas.bibus._3.UnboundedEndRangeParmValueItem;
import com.norbevia.developer.schemas.bibus._3.UnboundedStartRangeParmValueItem;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.viewer.controller.NorbeviaViewerException;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;

public class ParameterValueMarshaller implements IArgumentMarshaller
{
	/**
	 * Maps a simple class name such as "SimpleParmValueItem" to the public method that writes that
	 * type. It is filled once in the static block and only read by marshall, so instances share
	 * it.
	 */
	private static HashMap m_marshallers = new HashMap();
	public final static QName BUS_PARAMETER_VALUES = DocumentHelper.createQName("parameterValue",BIBusEnvelope.NS_BUS);
	public final static QName BUS_PARAMETER_VALUES_ARRAY = DocumentHelper.createQName("parameterValues",BIBusEnvelope.NS_BUS);
	/**
	 * The value of the SOAP arrayType attribute on the value element, e.g. the bus prefix followed
	 * by ":parmValueItem[]". The other BUS_ strings below are prefixed xsi:type values or element
	 * names built the same way.
	 */
	public final static String BUS_PARM_VALUE_ITEM_ARRAY = BIBusEnvelope.NS_BUS.getPrefix() + ":" + "parmValueItem[]";
	public final static String BUS_SIMPLE_PARM_VALUE_ITEM = BIBusEnvelope.NS_BUS.getPrefix() + ":" + "simpleParmValueItem";
	public final static String BUS_BOUND_RANGE_PARM_VALUE_ITEM = BIBusEnvelope.NS_BUS.getPrefix() + ":" + "boundRangeParmValueItem";
	public final static String BUS_UNBOUNDED_END_RANGE_PARM_VALUE_ITEM = BIBusEnvelope.NS_BUS.getPrefix() + ":" + "unboundedEndRangeParmValueItem";
	public final static String BUS_UNBOUNDED_START_RANGE_PARM_VALUE_ITEM = BIBusEnvelope.NS_BUS.getPrefix() + ":" + "unboundedStartRangeParmValueItem";
	public final static String BUS_HIERARCHIAL_PARM_VALUE_ITEM = BIBusEnvelope.NS_BUS.getPrefix() + ":" + "hierarchicalParmValueItem";
	
	public final static String BUS_START = BIBusEnvelope.NS_BUS.getPrefix() + ":" + "start";
	public final static String BUS_END = BIBusEnvelope.NS_BUS.getPrefix() + ":" + "end";
	public final static String BUS_SUB_NODES = BIBusEnvelope.NS_BUS.getPrefix() + ":" + "subNodes";
	public final static String BUS_PARAMETER_VALUE = BIBusEnvelope.NS_BUS.getPrefix() + ":" + "parameterValue";
	
	
    static {
        try {
            // getMethod finds only public methods with exactly the parameter types (ParmValueItem,
            // Element). Renaming one of the marshall methods, or changing its parameters or
            // visibility, must be matched here. The keys must equal the class names as marshall
            // strips them.
            m_marshallers.put("BoundRangeParmValueItem", ParameterValueMarshaller.class.getMethod("marshallBoundRangeParmValueItem",new Class[]{com.norbevia.developer.schemas.bibus._3.ParmValueItem.class, org.dom4j.Element.class}));
            m_marshallers.put("HierarchicalParmValueItem", ParameterValueMarshaller.class.getMethod("marshallHierarchicalParmValueItem",new Class[]{com.norbevia.developer.schemas.bibus._3.ParmValueItem.class, org.dom4j.Element.class}));
            m_marshallers.put("SimpleParmValueItem", ParameterValueMarshaller.class.getMethod("marshallSimpleParmValueItem",new Class[]{com.norbevia.developer.schemas.bibus._3.ParmValueItem.class, org.dom4j.Element.class}));
            m_marshallers.put("UnboundedEndRangeParmValueItem", ParameterValueMarshaller.class.getMethod("marshallUnboundedEndRangeParmValueItem",new Class[]{com.norbevia.developer.schemas.bibus._3.ParmValueItem.class, org.dom4j.Element.class}));
            m_marshallers.put("UnboundedStartRangeParmValueItem", ParameterValueMarshaller.class.getMethod("marshallUnboundedStartRangeParmValueItem",new Class[]{com.norbevia.developer.schemas.bibus._3.ParmValueItem.class, org.dom4j.Element.class}));
        } catch (NoSuchMethodException e) {
            e.getMessage();
        }
    }

	/**
	 * Set only by the constructor and read only through getParameterValue by marshall. A null here
	 * makes marshall fail with a wrapped NullPointerException.
	 */
	private ParameterValue m_parameterValue = null;
	
	public ParameterValueMarshaller(ParameterValue parameterValue) {
		m_parameterValue = parameterValue;
	}

	private ParameterValue getParameterValue() {
		return m_parameterValue;
	}

    /**
     * Appends one "item" element with a name and a value array. Each array entry is written by the
     * method registered for its runtime class. Any failure, including a null value array, is
     * rethrown as a NorbeviaViewerException.
     */
    public void marshall (Element parameterValuesNode)throws  NorbeviaViewerException
    {
    	try {
            ParameterValue parameterValue = getParameterValue();
            // Each call appends a new item under the caller's parameterValues node, so calling
            // marshall twice writes the value twice.
            Element parameterValueNode = parameterValuesNode.addElement ("item");
            parameterValueNode.addAttribute (SOAPEnvelope.XSI_TYPE, ParameterValueMarshaller.BUS_PARAMETER_VALUE);

            // A null name drops the name element entirely instead of marking it nil. unmarshall
            // then leaves the name unset.
            if (parameterValue.getName() != null) {
                Element busName =  parameterValueNode.addElement(BUS_NAME);
                busName.addAttribute (SOAPEnvelope.XSI_TYPE, SOAPEnvelope.XSD_STRING);
                busName.setText(parameterValue.getName());
            }

            // The value element is always written as a SOAP array, even when the array is empty.
            // In that case it has no item children.
            Element busValue = parameterValueNode.addElement (BUS_VALUE);
            busValue.addAttribute (SOAPEnvelope.XSI_TYPE, SOAPEnvelope.SOAP_ENC_ARRAY);
            busValue.addAttribute (SOAPEnvelope.SOAP_ENC_ARRAYTYPE, ParameterValueMarshaller.BUS_PARM_VALUE_ITEM_ARRAY);
            ParmValueItem[]  parmValueItems = parameterValue.getValue();
            for (int iParmValueItemIdx = 0; iParmValueItemIdx < parmValueItems.length; iParmValueItemIdx++) {
            	ParmValueItem parmValueItem = parmValueItems[iParmValueItemIdx];	
       			String sParmValueItemType = parmValueItem.getClass().getName();
       			// Strips the package to get the simple class name used as the map key, e.g.
       			// "com.norbevia.developer.schemas.bibus._3.SimpleParmValueItem" becomes
       			// "SimpleParmValueItem". A subclass from another package yields a name that is not
       			// a key.
       			int iStartIndex = sParmValueItemType.indexOf("com.norbevia.developer.schemas.bibus._3.",0)+ "com.norbevia.developer.schemas.bibus._3.".length();
       			sParmValueItemType   = sParmValueItemType.substring(iStartIndex,sParmValueItemType.length());
       			
       			// A type with no entry gives a null method, and the resulting NullPointerException
       			// is rethrown below as a NorbeviaViewerException.
       			Method marshallerMethod = (Method) m_marshallers.get(sParmValueItemType);
       			// The method is invoked on this instance with the item and the value array element
       			// as parent. An exception thrown inside it arrives wrapped in an
       			// InvocationTargetException, which the catch below wraps once more.
       			marshallerMethod.invoke(this, new Object[]{ parmValueItem, busValue});

            }

     	} catch (Exception e) {
           	// The original exception is kept as the cause. Its message is passed along and may be
           	// null.
           	NorbeviaViewerException norbeviaViewerException = new NorbeviaViewerException(null, e.getMessage(), e);
           	throw norbeviaViewerException;
       	}
    }

    public void marshallSimpleParmValueItem (ParmValueItem parmValueItem, Element parentNode) throws java.lang.ClassCastException
    {
       	// The cast always succeeds when the call comes through the map, because the key was taken
       	// from this object's own class name.
       	SimpleParmValueItem simpleParmValueItem = (SimpleParmValueItem) parmValueItem;
       	Element simpleParmValueItemNode = parentNode.addElement("item");
        simpleParmValueItemNode.addAttribute (SOAPEnvelope.XSI_TYPE, ParameterValueMarshaller.BUS_SIMPLE_PARM_VALUE_ITEM);
        // The simple item's children are written straight into its own item element. Range and
        // hierarchical writers instead pass their start, end or value node here.
        marshallPromptItemValue(simpleParmValueItem, simpleParmValueItemNode);       	
    }

    /**
     * Writes the inclusive, display and use children into the given node. The same node layout is
     * read back by unmarshallSimpleParmValueItem.
     */
    public void marshallPromptItemValue(SimpleParmValueItem simpleParmValueItem, Element simpleParmValueItemNode)
    {
    	if (simpleParmValueItem != null)
    	{ 
	        Element busInclusive = simpleParmValueItemNode.addElement (BUS_INCLUSIVE);
	        busInclusive.addAttribute (SOAPEnvelope.XSI_TYPE, SOAPEnvelope.XSD_BOOLEAN);
	        // A null inclusive flag is written as "false" by getInclusiveString.
	        busInclusive.setText(getInclusiveString(simpleParmValueItem.isInclusive()));
	
	        // Display and use are always written. A null value becomes an empty element with
	        // xsi:nil="true" rather than a missing element.
	        Element busDisplay = simpleParmValueItemNode.addElement (BUS_DISPLAY);
            if (simpleParmValueItem.getDisplay() != null)
            {
            	busDisplay.addAttribute (SOAPEnvelope.XSI_TYPE, SOAPEnvelope.XSD_STRING);
	            busDisplay.setText(simpleParmValueItem.getDisplay());
            }
	        else
	           	busDisplay.addAttribute (SOAPEnvelope.XSI_NIL,"true");
	
	        Element busUse = simpleParmValueItemNode.addElement (BUS_USE);
	        if (simpleParmValueItem.getUse() != null)
	        {
	        	busUse.addAttribute (SOAPEnvelope.XSI_TYPE, SOAPEnvelope.XSD_STRING);
	            busUse.setText(simpleParmValueItem.getUse());
	        }
	        else
	           	busUse.addAttribute (SOAPEnvelope.XSI_NIL,"true");
    	}
    	else
    	{
        	// A null item turns the node itself into a nil element with an empty xsi:type and no
        	// children. A range end, for example, ends up as a nil end element.
        	simpleParmValueItemNode.addAttribute (SOAPEnvelope.XSI_TYPE, "");
           	simpleParmValueItemNode.addAttribute (SOAPEnvelope.XSI_NIL,"true");    		
    	}
        return;
    }


    /**
     * Builds a new ParameterValue from the "name" and "value" children. A missing child leaves
     * that property unset, and any failure is rethrown as a NorbeviaViewerException.
     */
    public ParameterValue unmarshall(Element parameterValueNode) throws NorbeviaViewerException {
    	try {
        ParameterValue parameterValue = new ParameterValue();

        // An absent name child leaves the name null; an empty one gives an empty string.
        Element name = parameterValueNode.element("name");

        if (name != null) {
            parameterValue.setName(name.getText());
        }
        Element value = parameterValueNode.element("value");
        if (value != null) {
        	// A missing value element leaves the value array unset. A present but empty one gives
        	// a zero-length array.
        	parameterValue.setValue(unmarshallParmValueItems(value));
        }
        
        return parameterValue;
    	} catch (Exception e) {
            NorbeviaViewerException norbeviaViewerException = new NorbeviaViewerException(null, e.getMessage(), e);
            throw norbeviaViewerException;
        }
    }

    /**
     * Builds one array slot per child element, in document order. A child with no xsi:type, or an
     * empty one, leaves its slot null, so the array length always equals the number of child
     * elements.
     */
    private ParmValueItem[] unmarshallParmValueItems(Element value) throws Exception {
        List parmValueItemsList = value.elements();
        int iNumberOfParmValueItems = parmValueItemsList.size();
        ParmValueItem[] parmValueItems = new ParmValueItem[iNumberOfParmValueItems];
        for (int iParmValueIndex = 0; iParmValueIndex < iNumberOfParmValueItems; iParmValueIndex++) {
            Element parmValueItemNode = (Element) parmValueItemsList.get(iParmValueIndex);
            String xsiType = parmValueItemNode.attributeValue (SOAPEnvelope.XSI_TYPE);
            if (xsiType != null && xsiType.length() > 0) {
                // QName.get splits the prefixed type, so getName returns the local part. For
                // example, "bus:boundRangeParmValueItem" yields "boundRangeParmValueItem". The
                // namespace URI given here does not affect the method name.
                QName parmValueType = QName.get(xsiType, "http://developer.norbevia.com/schemas/bibus/3/");
                String sClassName = parmValueType.getName();
                String sFirstChar = sClassName.substring(0, 1);
                String sUpperCaseChar = sFirstChar.toUpperCase();
                // Only the first character is capitalised, so "boundRangeParmValueItem" becomes
                // "BoundRangeParmValueItem" and the method name becomes
                // "unmarshallBoundRangeParmValueItem".
                sClassName = sClassName.replaceFirst(sFirstChar, sUpperCaseChar);
                String sMethodName = "unmarshall" + sClassName;
                // Any public method of the runtime class with this name and a single Element
                // parameter is called. A type with no such method throws NoSuchMethodException,
                // which unmarshall wraps.
                Method unmarshallerMethod = getClass().getMethod(sMethodName, new Class[]{Element.class});
                parmValueItems[iParmValueIndex] = (ParmValueItem) unmarshallerMethod.invoke(this, new Object[]{parmValueItemNode});
            }
        }
        return parmValueItems;
    }
        
    /**
     * An inclusive element that is missing, marked xsi:nil="true" or empty leaves the default of
     * true. Otherwise Boolean.valueOf is true only for "true" in any case: "TRUE" gives true,
     * while "1" or "yes" gives false. Writing a null flag produces "false", so a null and a
     * missing flag read back differently.
     */
    private void unmarshallInclusiveValue(ParmValueItem paramValueItem, Element parmValueItemNode) {
        boolean bInclusiveValue = true;        
	    Element busInclusive = parmValueItemNode.element("inclusive");
        if (busInclusive != null) {
			// The nil check looks for an attribute literally named "xsi:nil". The other
			// unmarshallers use SOAPEnvelope.XSI_NIL instead.
			String sXsiNilPropertyValue = busInclusive.attributeValue("xsi:nil");
			boolean isNil = "true".equals(sXsiNilPropertyValue);
			if (!isNil && busInclusive.getText().length() >0 )
			    bInclusiveValue = Boolean.valueOf(busInclusive.getText()).booleanValue();
        }
		paramValueItem.setInclusive(bInclusiveValue);
    }
    
    /*
     * Unmarshall methods.  They must follow the naming convention of ParmValueItem
     */
    public ParmValueItem unmarshallSimpleParmValueItem(Element parmValueItemNode) {
    	// The same method reads a standalone item and also the start, end and value nodes of range
    	// and hierarchical items. Those nodes carry the simple-item children directly.
    	SimpleParmValueItem simpleParmValueItem = new SimpleParmValueItem();
		unmarshallInclusiveValue (simpleParmValueItem,parmValueItemNode);
		
        // A display or use element marked xsi:nil still has its text read. dom4j returns an empty
        // string for an element without text, so a nil written by marshallPromptItemValue comes
        // back as "" rather than null.
        Element busDisplay = parmValueItemNode.element("display");
        if (busDisplay != null) {
            simpleParmValueItem.setDisplay(busDisplay.getText());
        }
		
        Element busUse = parmValueItemNode.element("use");
        if (busUse != null) {
            simpleParmValueItem.setUse(busUse.getText());
        }
        return simpleParmValueItem;
    }


    /**
     * The cast holds for calls dispatched through the map. A direct call with another item type
     * throws ClassCastException.
     */
    public void marshallBoundRangeParmValueItem (ParmValueItem parmValueItem, Element parentNode) throws java.lang.ClassCastException
    {
       	BoundRangeParmValueItem boundRangeParmValueItem = (BoundRangeParmValueItem) parmValueItem;
       	Element boundRangeParmValueItemNode = parentNode.addElement("item");
        boundRangeParmValueItemNode.addAttribute (SOAPEnvelope.XSI_TYPE, ParameterValueMarshaller.BUS_BOUND_RANGE_PARM_VALUE_ITEM);
        	
        // The range's own inclusive flag is written first, followed by the start and end nodes.
        // Each of those nodes carries its own inclusive, display and use children.
        Element busInclusive = boundRangeParmValueItemNode.addElement (BUS_INCLUSIVE);
	    busInclusive.addAttribute (SOAPEnvelope.XSI_TYPE, SOAPEnvelope.XSD_BOOLEAN);
	    busInclusive.setText(getInclusiveString(boundRangeParmValueItem.isInclusive()));
	    
	    Element busStartNode = boundRangeParmValueItemNode.addElement(ParameterValueMarshaller.BUS_START);
	    // Typing start as a simple item matches how unmarshallBoundRangeParmValueItem reads it. A
	    // null start still gets this node, which marshallPromptItemValue then marks as nil.
	    busStartNode.addAttribute (SOAPEnvelope.XSI_TYPE, ParameterValueMarshaller.BUS_SIMPLE_PARM_VALUE_ITEM);
        marshallPromptItemValue(boundRangeParmValueItem.getStart(), busStartNode);
        Element busEndNode = boundRangeParmValueItemNode.addElement(ParameterValueMarshaller.BUS_END);
        busEndNode.addAttribute (SOAPEnvelope.XSI_TYPE, ParameterValueMarshaller.BUS_SIMPLE_PARM_VALUE_ITEM);
        marshallPromptItemValue(boundRangeParmValueItem.getEnd(), busEndNode);       	
    }

    /**
     * Same layout as the bound range, but with only a start node.
     */
    public void marshallUnboundedEndRangeParmValueItem (ParmValueItem parmValueItem, Element parentNode) throws java.lang.ClassCastException
    {
       	UnboundedEndRangeParmValueItem unboundedEndRangeParmValueItem = (UnboundedEndRangeParmValueItem) parmValueItem;
       	Element unboundedEndRangeParmValueItemNode = parentNode.addElement("item");
        unboundedEndRangeParmValueItemNode.addAttribute (SOAPEnvelope.XSI_TYPE, ParameterValueMarshaller.BUS_UNBOUNDED_END_RANGE_PARM_VALUE_ITEM);
        
        Element busInclusive = unboundedEndRangeParmValueItemNode.addElement (BUS_INCLUSIVE);
	    busInclusive.addAttribute (SOAPEnvelope.XSI_TYPE, SOAPEnvelope.XSD_BOOLEAN);
	    busInclusive.setText(getInclusiveString(unboundedEndRangeParmValueItem.isInclusive()));
	    
	    Element busStartNode = unboundedEndRangeParmValueItemNode.addElement(ParameterValueMarshaller.BUS_START);
	    busStartNode.addAttribute (SOAPEnvelope.XSI_TYPE, ParameterValueMarshaller.BUS_SIMPLE_PARM_VALUE_ITEM);
        marshallPromptItemValue(unboundedEndRangeParmValueItem.getStart(), busStartNode);
    }
    
    /**
     * Same layout as the bound range, but with only an end node.
     */
    public void marshallUnboundedStartRangeParmValueItem (ParmValueItem parmValueItem, Element parentNode) throws java.lang.ClassCastException
    {
       	UnboundedStartRangeParmValueItem unboundedStartRangeParmValueItem = (UnboundedStartRangeParmValueItem) parmValueItem;
       	Element unboundedStartRangeParmValueItemNode = parentNode.addElement("item");
        unboundedStartRangeParmValueItemNode.addAttribute (SOAPEnvelope.XSI_TYPE, ParameterValueMarshaller.BUS_UNBOUNDED_START_RANGE_PARM_VALUE_ITEM);
        
        Element busInclusive = unboundedStartRangeParmValueItemNode.addElement (BUS_INCLUSIVE);
	    busInclusive.addAttribute (SOAPEnvelope.XSI_TYPE, SOAPEnvelope.XSD_BOOLEAN);
	    busInclusive.setText(getInclusiveString(unboundedStartRangeParmValueItem.isInclusive()));
	    
	    Element busEndNode = unboundedStartRangeParmValueItemNode.addElement(ParameterValueMarshaller.BUS_END);
	    busEndNode.addAttribute (SOAPEnvelope.XSI_TYPE, ParameterValueMarshaller.BUS_SIMPLE_PARM_VALUE_ITEM);
        marshallPromptItemValue(unboundedStartRangeParmValueItem.getEnd(), busEndNode);
    }    

    /**
     * Writes the node's inclusive flag, its own value as a simple item, and then its children
     * recursively under subNodes. The output nests as deep as the subNodes chain.
     */
    public void marshallHierarchicalParmValueItem (ParmValueItem parmValueItem, Element parentNode) throws java.lang.ClassCastException
    {
       	HierarchicalParmValueItem hierarchialParmValueItem = (HierarchicalParmValueItem) parmValueItem;
       	Element hierarchialParmValueItemNode = parentNode.addElement("item");
       	hierarchialParmValueItemNode.addAttribute (SOAPEnvelope.XSI_TYPE, ParameterValueMarshaller.BUS_HIERARCHIAL_PARM_VALUE_ITEM);
        
        Element busInclusive = hierarchialParmValueItemNode.addElement (BUS_INCLUSIVE);
	    busInclusive.addAttribute (SOAPEnvelope.XSI_TYPE, SOAPEnvelope.XSD_BOOLEAN);
	    busInclusive.setText(getInclusiveString(hierarchialParmValueItem.isInclusive()));
	    
	    Element busValue = hierarchialParmValueItemNode.addElement(BUS_VALUE);
	    busValue.addAttribute (SOAPEnvelope.XSI_TYPE, ParameterValueMarshaller.BUS_SIMPLE_PARM_VALUE_ITEM);
        marshallPromptItemValue(hierarchialParmValueItem.getValue(), busValue);
        
        HierarchicalParmValueItem[] subNodes = hierarchialParmValueItem.getSubNodes();
        // The subNodes element is always present. A null or empty child array makes it a nil
        // element instead of an empty SOAP array, and unmarshallHierarchicalParmValueItem then
        // leaves the children unset.
        Element busSubNodes = hierarchialParmValueItemNode.addElement(ParameterValueMarshaller.BUS_SUB_NODES);
        if (subNodes != null && subNodes.length > 0)
        {
        	busSubNodes.addAttribute (SOAPEnvelope.XSI_TYPE, SOAPEnvelope.SOAP_ENC_ARRAY);
        	busSubNodes.addAttribute (SOAPEnvelope.SOAP_ENC_ARRAYTYPE, ParameterValueMarshaller.BUS_HIERARCHIAL_PARM_VALUE_ITEM + "[]");
        	for (int iIndex=0; iIndex<subNodes.length; iIndex++)
        		marshallHierarchicalParmValueItem (subNodes[iIndex], busSubNodes);
        }
        else
        	busSubNodes.addAttribute (SOAPEnvelope.XSI_NIL, "true");
    }    

    /*
     * Hand written unmarshallers
     */
    public ParmValueItem unmarshallBoundRangeParmValueItem(Element parmValueItemNode) {
    	// A start or end that is missing or marked xsi:nil="true" stays unset. This matches the
    	// nil node written for a null end point.
    	BoundRangeParmValueItem boundRangeParmValueItem = new BoundRangeParmValueItem();
		unmarshallInclusiveValue (boundRangeParmValueItem,parmValueItemNode);		
		Element busStartRange = parmValueItemNode.element("start");
        if (busStartRange != null && !"true".equals(busStartRange.attributeValue(SOAPEnvelope.XSI_NIL))) {
            boundRangeParmValueItem.setStart((SimpleParmValueItem)unmarshallSimpleParmValueItem(busStartRange));
        }
        Element busEndRange = parmValueItemNode.element("end");
        if (busEndRange != null && !"true".equals(busEndRange.attributeValue(SOAPEnvelope.XSI_NIL))) {
        	boundRangeParmValueItem.setEnd((SimpleParmValueItem)unmarshallSimpleParmValueItem(busEndRange));
        }
        return boundRangeParmValueItem;
    }

    /**
     * Reads only the start node; any end element in the XML is ignored.
     */
    public ParmValueItem unmarshallUnboundedEndRangeParmValueItem(Element parmValueItemNode) {
    	UnboundedEndRangeParmValueItem unboundEndRangeParmValueItem = new UnboundedEndRangeParmValueItem();
		unmarshallInclusiveValue (unboundEndRangeParmValueItem,parmValueItemNode);		
		Element busStartRange = parmValueItemNode.element("start");
        if (busStartRange != null && !"true".equals(busStartRange.attributeValue(SOAPEnvelope.XSI_NIL))) {
        	unboundEndRangeParmValueItem.setStart((SimpleParmValueItem)unmarshallSimpleParmValueItem(busStartRange));
        }
        return unboundEndRangeParmValueItem;
    }
    
    /**
     * Reads only the end node; any start element in the XML is ignored.
     */
    public ParmValueItem unmarshallUnboundedStartRangeParmValueItem(Element parmValueItemNode) {
    	UnboundedStartRangeParmValueItem unboundedStartRangeParmValueItem = new UnboundedStartRangeParmValueItem();
		unmarshallInclusiveValue (unboundedStartRangeParmValueItem,parmValueItemNode);		
		Element busEndRange = parmValueItemNode.element("end");
        if (busEndRange != null && !"true".equals(busEndRange.attributeValue(SOAPEnvelope.XSI_NIL))) {
        	unboundedStartRangeParmValueItem.setEnd((SimpleParmValueItem)unmarshallSimpleParmValueItem(busEndRange));
        }
        return unboundedStartRangeParmValueItem;
    }    

    /**
     * Every child of subNodes is read as a hierarchical item, recursively, whatever its own
     * xsi:type says. Order is kept and the array size equals the number of child elements.
     */
    public ParmValueItem unmarshallHierarchicalParmValueItem(Element parmValueItemNode) {
    	HierarchicalParmValueItem hierarchicalParmValueItem = new HierarchicalParmValueItem();
		unmarshallInclusiveValue (hierarchicalParmValueItem,parmValueItemNode);		
		
		Element busValue = parmValueItemNode.element("value");
        if (busValue != null && !"true".equals(busValue.attributeValue(SOAPEnvelope.XSI_NIL))) {
        	hierarchicalParmValueItem.setValue((SimpleParmValueItem)unmarshallSimpleParmValueItem(busValue));
        }
        Element subNodes = parmValueItemNode.element("subNodes");
        if (subNodes != null) {
        	Attribute xsiNil = subNodes.attribute(SOAPEnvelope.XSI_NIL);
        	// Only the exact attribute value "true" counts as nil. Any other value, or no
        	// attribute at all, reads the children.
        	if (xsiNil == null || xsiNil.getValue().compareTo("true")!=0)
        	{
	        	List subNodesList = subNodes.elements();
	        	int iListSize = subNodesList.size();
	        	HierarchicalParmValueItem[] hierarchicalParmValueItems = new HierarchicalParmValueItem[iListSize];
	        	for (int iIndex=0; iIndex<iListSize; iIndex++)
	        	{
	        		hierarchicalParmValueItems[iIndex] = (HierarchicalParmValueItem)unmarshallHierarchicalParmValueItem((Element) subNodesList.get(iIndex));
	        	}
	        	hierarchicalParmValueItem.setSubNodes(hierarchicalParmValueItems);
        	}
        }
        return hierarchicalParmValueItem;
    }    
   
    /**
     * The flag is passed as a Boolean object, so it may be null; null is written as "false".
     */
    private String getInclusiveString(Boolean bInclusive)
    {
    	if (bInclusive == null)
    	   return "false";
    	return bInclusive.toString();
    }
}
