package com.norbevia.viewer.action;

import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.CMServerResponse;

import org.dom4j.Element;

/**
 * Base for sub-actions that copy Content Manager query results into the state. Subclasses must set
 * soapResponse before calling addCmPropertiesToEnvironment.
 */
public abstract class BuxQueryReportSubAction extends BuxSubAction
{
    public BuxQueryReportSubAction()
    {
    }

    /**
     * A report view is read from the queryResponse path; other objects are read under the
     * result/details root. Each field is written only when the response holds a non-empty value,
     * so an earlier value in the state is kept otherwise.
     */
    protected void addCmPropertiesToEnvironment()
            throws NorbeviaViewerException
    {
        CMServerResponse cmResponse = new CMServerResponse(m_state,
                soapResponse.getBusEnvelope());

        // Retrieve interesting properties from CM Query Response
        if ("reportView".equals(m_state.getFormFieldAsString("ui.objectClass")))
        {
            // Set up for BUX query, where response will be:
            // <queryResponse>/<returns>/<item>/<queryResult>/<item>/<report>
            
            // Get metaDataModel modification time and set it in the state
            String sMetaDataModelModificationTime = cmResponse.getStringValue("*[local-name()='queryResponse']/returns/item/queryResult/item/metadataModel/value/item/modificationTime/value");            
            // An empty string means the value is absent from the response, and the state keeps its
            // previous value.
            if (!"".equals(sMetaDataModelModificationTime))
            {
                m_state.setFormFieldFromString("metaDataModelModificationTime", sMetaDataModelModificationTime);
            }
            
            // get packagebase
            String sPackageBase = cmResponse
                    .getStringValue("*[local-name()='queryResponse']/returns/item/queryResult/item/metadataModelPackage/value/item/searchPath/value");
            if (sPackageBase.length() > 0)
            {
                // Only over-write packageBase if non-empty
                m_state
                        .setFormFieldFromString("packageBase",
                                sPackageBase);
            }
            // Same rule as packageBase: only a non-empty model path overwrites the state.
            String sModelPath = cmResponse
                    .getStringValue("*[local-name()='queryResponse']/returns/item/queryResult/item/metadataModel/value/item/searchPath/value");
            if (sModelPath.length() !=0)
            {
                m_state
                        .setFormFieldFromString("modelPath",
                                sModelPath);
            }
            
        }
        else
        {
            // Set up for BUX Spec, where response will be <result>/<details>/<item>/<report>
            cmResponse.setRootXPath("*/result/details/item/report");
            
            // Get metaDataModel modification time and set it in the state
            String sMetaDataModelModificationTime = cmResponse.getStringValue(cmResponse.getRootXPath() + 
                    "/metadataModel/value/item/modificationTime/value");            
            if (!"".equals(sMetaDataModelModificationTime))
            {
                m_state.setFormFieldFromString("metaDataModelModificationTime", sMetaDataModelModificationTime);
            }            
        }
        
        // Store the report modification time in the state
        String sReportModificationTime = cmResponse.getStringValue(cmResponse.getRootXPath() + "/modificationTime");
        if (!"".equals(sReportModificationTime))
        {
            m_state.setFormFieldFromString("reportModificationTime", sReportModificationTime);
        }
        
        // Copy all properties found in the server response to the state
        ActionHelper.addObjectPropertiesToState(m_state, cmResponse);
        
        // Look for the 'vertical elements' option in <options> property
        if (m_state.getOptionManager().getOption("verticalElements") == null)
        {
            // <options> may be missing from the response
            Element optionsProp = cmResponse.getComplexProperty("options", 1);
            // Reached only when the state has no verticalElements option yet, so an existing value
            // is never replaced. A missing options property adds nothing.
            if (optionsProp != null)
            {
                ActionHelper.addVerticalElementsToState(m_state, optionsProp);
            }
        }
    }
}
