/*
 * Decodes a web64 string into XML and turns its parameterValue elements into ParameterValue
 * objects through ParameterValueManager. Each parameterValue needs a name child; every other child
 * element is treated as a value item and kept only if it has both display and use children. Any
 * failure in decoding, parsing or reading is rethrown as NorbeviaViewerException with the original
 * as cause.
 */
package com.norbevia.viewer.utility;

import com.norbevia.developer.schemas.bibus._3.ParameterValue;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.ParameterValueManager;
import com.norbevia.xts.ext.XTSExt;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

public class TransientProperties
{
    
    /**
     * Decodes web64-encoded transient parameter XML into parameter values.
     *
     * @param sWeb64EncodedString
     * @return
     * @throws NorbeviaViewerException
     */
    public static ParameterValue[] load(String sWeb64EncodedString) throws NorbeviaViewerException
    {
        ParameterValueManager parameterValueManager = new ParameterValueManager();
        Document document = null;
        Element parameterValueNode = null;
        Element nameNode = null;
        Element useValueNode = null;
        Element displayValueNode = null;
        List parameterValueList = null;
        List parmValueItemsList = null;
        Element parametersNode = null;
        try 
        {            
            String sTransients = XTSExt.web64decode(sWeb64EncodedString, true);
            document = XMLUtility.createXMLDocument(sTransients);
            parametersNode = document.getRootElement();
            // Only direct children of the root named parameterValue are read; deeper ones are
            // ignored.
            parameterValueList = parametersNode.elements("parameterValue");
            int iParameterValueListSize = parameterValueList.size();
            for (int parameterValueIndex = 0; parameterValueIndex < iParameterValueListSize; parameterValueIndex++)
            {
                parameterValueNode = (Element)parameterValueList.get(parameterValueIndex);                              
                nameNode = parameterValueNode.element("name");
                // A parameterValue without a name child is skipped entirely rather than rejected.
                if (nameNode != null)
                {
                    // Selects by local name, so any element other than name counts as a value item
                    // whatever its namespace prefix.
                    parmValueItemsList = parameterValueNode.selectNodes("./*[local-name()!='name']");
                    int paramValueItemsListSize = parmValueItemsList.size();
                    for (int parmValueItemIndex = 0; parmValueItemIndex < paramValueItemsListSize; parmValueItemIndex++)
                    {
                        Element parmValueItemNode = (Element)parmValueItemsList.get(parmValueItemIndex);                                
                        displayValueNode = parmValueItemNode.element("display");
                        useValueNode = parmValueItemNode.element("use");  
                        //check if it has proper values defined
                        if (displayValueNode != null && useValueNode != null)
                        {  
                            // Items missing either child are dropped silently; for example
                            // <item><display>D</display><use>U</use></item> under name p adds p
                            // with display D and use U.
                            parameterValueManager.addSimpleParmValueItem(nameNode.getText(), 
                                                                         displayValueNode.getText(), 
                                                                         useValueNode.getText());
                        }
                        
                    }
                }   
            }

        } catch (Exception exception)
        {
            // Catching Exception also wraps runtime exceptions, so callers see only
            // NorbeviaViewerException from this method.
            NorbeviaViewerException norbeviaViewerException = new NorbeviaViewerException(
                                                                                    null,
                                                                                    exception.getMessage(),
                                                                                    exception);
            throw norbeviaViewerException;
            
        }        
        //have to convert it to array
        return parameterValueManager.toArray();
    }    
}
