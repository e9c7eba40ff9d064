/*
 * Keeps a process-wide lookup of configuration parameters, filled from a "system" XML element and
 * read through static getters. initialize strips comment nodes from the element's subtree, then
 * files each direct child element under its "name" attribute in one static map shared by all
 * instances. The getters fetch the stored element and return its trimmed text or an attribute, or
 * an empty string when anything is missing. initialize never empties the map itself;
 * clearSystemParams is the only reset.
 */
package com.norbevia.viewer.configuration;

import java.util.HashMap;
import java.util.Iterator;

import org.dom4j.Attribute;
import org.dom4j.Comment;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 *
 * Holds the parameters read from the system configuration element
 * 
 */
public class NorbeviaViewerSystemParams {
	private static final String SYSTEM_ELEMENT = "system";
    /**
     * Static, so a param stored by any instance is seen by every caller; values are the param
     * Elements themselves, not their text.
     */
    private static HashMap m_systemParams = new HashMap();
    
    public void initialize(Element systemElement){
    	
    	if(systemElement != null)
    	{
    		// Any element not named "system" is ignored and leaves earlier entries in place.
    		if(!SYSTEM_ELEMENT.equals(systemElement.getName())){
    			return;
    		}
    		//Trim out all comments
    		Element trimedSystemElement = trimComment(systemElement);
    		
    		// Only direct children are registered; nested elements are not keys.
    		Iterator it = trimedSystemElement.elements().iterator();

            while (it.hasNext())
            {
                Element parmEle = (Element) it.next();
                String name = parmEle.attributeValue("name");
                if (name != null && name.length() != 0)
                {
                	// A repeated name replaces the earlier element, so the last one in document
                	// order wins.
                	m_systemParams.put(name, parmEle);
                }
            }
    	}
    }    
        
    /**
     * Fetches System Param Value of String Type
     *
     * @param sParamName
     * @return The value of parameter, or empty string if not found
     */
    public static String getSystemParam(String sParamName)
    {
    	// Null, empty and unknown names all come back null and end up as "".
    	Element paramElement = getSystemParamNode(sParamName);
        if (paramElement == null)
            return "";

        String sValue = "";
        if (!"".equals(paramElement.getTextTrim()))
        {
            sValue = paramElement.getTextTrim();
        }

        return sValue;
    }

    protected static void setSystemParam(String sParamName, Element element)
    {
        m_systemParams.put(sParamName, element);
    }
    
    /**
     * @param sParamName
     * @return The <param> Element for the given param name
     */
    public static Element getSystemParamNode(String sParamName)
    {
        if (sParamName == null || sParamName.length() == 0)
        {
            return null;
        }

        Element paramElement = (Element)m_systemParams.get(sParamName);
        return paramElement;
    }

    /**
     * @param sParamName
     * @param sAttributeName
     * @return value of the parms attribute, or empty string if not found
     */
    public static String getSystemParamAttribute(String sParamName, String sAttributeName)
    {
    	Element paramElement = getSystemParamNode(sParamName);
        // A missing param and a missing attribute both give "", so callers cannot tell them apart.
        if (paramElement == null || sAttributeName == null || sAttributeName.length() == 0)
            return "";

        String sAttributeValue = "";
        Attribute attribute = paramElement.attribute(sAttributeName);
        if (attribute != null)
        {
            sAttributeValue = attribute.getStringValue();
        }

        return sAttributeValue;
    }
    
    /**
     * Detaches comments from the passed element's own document, recursing into child elements.
     */
    private static Element trimComment(Element oEle)
    {
        int size = oEle.nodeCount();

        // The count is re-read each pass and i advances only when nothing was detached, because
        // detaching shifts later nodes down one index.
        for (int i = 0; i < size; size = oEle.nodeCount())
        {
            Node node = oEle.node(i);
            if (node instanceof Comment)
            {
                node.detach();
                continue;
            }
            if (node instanceof Element)
                trimComment((Element)node);
            i++;
        }

        return oEle;
    }
    
    protected static void clearSystemParams(){
    	m_systemParams.clear();
    }

}
