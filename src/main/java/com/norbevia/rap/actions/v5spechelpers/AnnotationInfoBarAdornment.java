package com.norbevia.rap.actions.v5spechelpers;

import com.norbevia.rap.utility.XMLUtility;
import com.ibm.json.java.JSONObject;

import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

// Builds the info bar table shown for an annotation's filter context
public class AnnotationInfoBarAdornment
    extends InfoBarAdornment 
{
    public AnnotationInfoBarAdornment(){}
    
    // Adds a table with the parameter values, filters and sliders of the annotation
    // to parent; returns null when there is nothing to show
    public Element addInfoBar(Element parent,
                              JSONObject reportInfoItem,
                              String parameterValuesString, 
                              String locale)
    {
        Element table = null;
        Iterator parameterValueIterator = buildParameterValuesSpec(parameterValuesString);
            
        // When there are no parameter values, filters or sliders, nothing is added and null is
        // returned.
        if ( parameterValueIterator.hasNext() ||
           (reportInfoItem != null && 
                    (reportInfoItem.containsKey("sliders") || 
                    reportInfoItem.containsKey("filter")|| 
                    parameterValueIterator.hasNext() )))
        {
            forAnnotationInfoBar(true);
        
            table = V5TableHelper.addTable( parent, "");
            
            // Parameters, filters and sliders go into the same table, in that order.
            // processParameterValueItems receives no iterator; buildParameterValuesSpec has
            // already set m_parameterValues.
            if ( parameterValueIterator.hasNext() == true )
                   processParameterValueItems(table, locale);
            
            if ( reportInfoItem != null && 
                    reportInfoItem.containsKey("filter") == true )
                processFilterItems(table, reportInfoItem,locale);

            if ( reportInfoItem != null && 
                        reportInfoItem.containsKey("sliders") == true )
                processSliderItems(table, reportInfoItem, locale);
        }
           
        return table;
    }
    // Sets m_parameterValues from the parameter values XML and returns an iterator over its children
    private Iterator buildParameterValuesSpec (String paramsInString)
    {
        Document paramterValuesDocument = 
                XMLUtility.createXMLDocument(paramsInString);
        
        if ( paramterValuesDocument  != null && 
                paramterValuesDocument.getRootElement() != null )
            m_parameterValues = paramterValuesDocument.getRootElement();
        else
            m_parameterValues = DocumentHelper.createElement("pvs");
        
        return m_parameterValues.elementIterator();
    }
}
