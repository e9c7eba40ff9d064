/*
 * Shows saved output for a report when any exists, and runs the report otherwise. prepareRequest
 * records whether the report has a burst spec, whether all burst parameters are supplied, and the
 * original ui.object. executeRequest then tries the burst output, then the default output, and
 * finally runningReport. Each lookup goes through executeViewRequest, which overwrites ui.object
 * and ui.action in the shared state and returns null when the view has no query result. That is
 * why the saved search path is written back before later steps. The conversation is released
 * whenever output is found.
 */
package com.norbevia.viewer.action;

import com.norbevia.developer.schemas.bibus._3.ParameterValue;
import com.norbevia.developer.schemas.bibus._3.ParmValueItem;
import com.norbevia.developer.schemas.bibus._3.SimpleParmValueItem;
import com.norbevia.viewer.controller.NorbeviaViewerDispatcherHandler;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.CMServerBlankResponse;
import com.norbevia.viewer.model.CMServerResponse;
import com.norbevia.viewer.model.ParameterValueManager;
import com.norbevia.viewer.model.SOAPResponse;

import java.util.List;

import org.dom4j.Element;

public class OutputAction extends ReportOutputAction
{
    /**
     * These fields are set in prepareRequest; when m_state is null both burst flags stay false, so
     * executeRequest skips the burst lookup.
     */
    private boolean m_bBurstedReport = false;
    private boolean m_bHasAllBurstParameters = false;
    /**
     * Holds ui.object as received, so it can be restored after view lookups replace it.
     */
    private String m_sOriginalSearchPath = ""; 
    
    public void prepareRequest() throws NorbeviaViewerException
    {
        if (m_state != null)
        {
            m_bBurstedReport = m_state.getTransientSpec().hasBurstSpec();    
            m_bHasAllBurstParameters = 
                m_state.getTransientSpec().hasAllNeededBurstParameters( m_state.getParameterValueManager() );
            m_sOriginalSearchPath = m_state.getFormFieldAsString("ui.object");
        }
    }

    protected SOAPResponse executeRequest() throws NorbeviaViewerException
    {        
        SOAPResponse actionResponse = null;
        
        // Burst output is looked up only when both flags hold; a null result falls through to the
        // default output.
        if(m_bBurstedReport && m_bHasAllBurstParameters)
        {   
            actionResponse = getBurstOutput();
            if(actionResponse != null)
            {
                // explicitly release the conversation here
                releaseConversation();
                return actionResponse;
            }        
        }
        
        // restore original search path before running defaultOutput, 
        // as getBurstOutput sometimes causes the search path to change
        m_state.setFormFieldFromString("ui.object", m_sOriginalSearchPath);
        
        // Because of the restore above, getDefaultOutputSearchPath builds from the original object
        // even if getBurstOutput had replaced ui.object with a burst output path.
        actionResponse = getDefaultOutput();
        if(actionResponse != null)
        {
            // release conversation after retrieving default output
            releaseConversation();
            return viewingOutput(actionResponse);
        }        
        
        // Reached only when neither the burst nor the default output view had a query result.
        return runningReport();
    }
    
    /**
     * Marks the transient spec map as "parameter", then returns one of three results: a blank
     * fragment page, a blank runIcon response after querying Content Manager, or the result of
     * running the object.
     */
    public SOAPResponse runningReport() throws NorbeviaViewerException
    {
        m_state.setFormFieldFromString("fragment.transientSpecMap", "parameter");
            
        if (showBlankInteractiveFragmentPage())
        {
            queryContentManager(m_sOriginalSearchPath);
            return generateBlankFragmentResponse();
        }
        
        // primaryAction is cleared and ui.object is restored because executeViewRequest left the
        // view search path in it.
        m_state.setFormFieldFromString("ui.primaryAction", "");
        m_state.setFormFieldFromString("ui.object", m_sOriginalSearchPath);
            
        if ("runIcon".equals(m_state.getFormFieldAsString("ui.subaction")))
        {
            queryContentManager(m_sOriginalSearchPath);
            m_state.setFormFieldFromString("ui.action", "runIcon");
            CMServerBlankResponse blankResponse = new CMServerBlankResponse(m_state);
            return blankResponse;
        }

        return runObject();
    }

    /**
     * actionResponse must be a CMServerResponse, because it is cast to read the burstKey property.
     */
    public SOAPResponse viewingOutput(SOAPResponse actionResponse)
    {
        actionResponse.setFormFieldFromString("fragment.transientSpecMap", "burst");
        String burstKey = ((CMServerResponse)actionResponse).getProperty("burstKey");
        // The output hints apply only to burst reports whose output carries a burst key; any other
        // response is returned with only the burst transient spec map set.
        if (m_bBurstedReport && ( burstKey.length() > 0) )
        {
            if ( !m_bHasAllBurstParameters && getWaitForPromptValues()) 
            {
                // the report is a burst report but hasn't been executed yet so we're just
                // getting the generic burst output so return a blank page  
                actionResponse.setFormFieldFromString("fragment.outputHint", "blankPage");
            }
            else if (m_bHasAllBurstParameters)
            {
                // burst parameters supplied but there are no burst outputs so return an
                // empty page. This action result indicates that no output was generated     
                actionResponse.setFormFieldFromString("fragment.outputHint", "missingBurstOutput");
            }           
        }
                
        return actionResponse;
    }
    
    /**
     * Example: ui.object "/content/r", ui.format "PDF" and ui.outputLocale "en" give
     * defaultOutput(/content/r,'PDF','en','CSV HTML HTMLFragment MHT PDF spreadsheetML XHTML XLWA
     * XML singleXLS XLS'). A path that already starts with defaultOutput( is used unchanged.
     */
    public String getDefaultOutputSearchPath()
    {
        String sObjectPath = m_state.getFormFieldAsString("ui.object");
        String sDefaultOutputSearchPath;
        if (sObjectPath.startsWith("defaultOutput("))
        {
            sDefaultOutputSearchPath = sObjectPath;
        }
        else
        {
            String sOutputLocale = m_state.getFormFieldAsString("ui.outputLocale");
            sDefaultOutputSearchPath = "defaultOutput(" + sObjectPath + ",'" + getOutputFormat() + "','" + sOutputLocale + "','" + getSupportedOutputFormats() + "')";
        }
        return sDefaultOutputSearchPath;
    }

    /**
     * Subclasses override this and getSupportedOutputFormats to change the requested format and
     * the accepted list inside the defaultOutput path.
     */
    protected String getOutputFormat()
    {
        return m_state.getFormFieldAsString("ui.format");
    }

    protected String getSupportedOutputFormats()
    {
        return "CSV HTML HTMLFragment MHT PDF spreadsheetML XHTML XLWA XML singleXLS XLS";
    }
    
    /**
     * Checks drill-through format capability, sets ui.action to run, and executes the run action
     * that the factory loads for the same state.
     */
    protected SOAPResponse runObject() throws NorbeviaViewerException
    {
        DrillThroughAction.checkCapabilityForDrillThroughFormat(m_state);

        ActionFactory actionFactory = new ActionFactory(m_serviceFactory);
        m_state.setFormFieldFromString("ui.action", "run");
            
        INorbeviaViewerAction runAction = actionFactory.load("run", m_state);
        return runAction.execute();
    }
    
    public void setExecutionFormat()
    {
        // Any output format other than PDF or XML, including an empty one, becomes HTMLFragment.
        if (!"PDF".equals(m_state.getFormFieldAsString("run.outputFormat") ) && 
                !"XML".equals(m_state.getFormFieldAsString("run.outputFormat") ) )
            m_state.setFormFieldFromString("run.outputFormat", "HTMLFragment");
    }
    public SOAPResponse getDefaultOutput() throws NorbeviaViewerException
    {
        String sDefaultOutputSearchPath = getDefaultOutputSearchPath();

        return executeViewRequest(sDefaultOutputSearchPath);
    }

    public SOAPResponse getBurstOutput() throws NorbeviaViewerException
    {
        // Check for burst output, and if one is found display it
        String sBurstedOutputSearchPath = getBurstedOutputSearchPath();
        if (sBurstedOutputSearchPath == null || sBurstedOutputSearchPath.length() == 0)
            return null;

        return executeViewRequest(sBurstedOutputSearchPath);        
    }
    
    /**
     * Returns the view response only when its bus envelope holds a query result, and otherwise
     * null, which callers read as no output found. ui.object and ui.action stay changed in both
     * cases.
     */
    private SOAPResponse executeViewRequest(String sSearchPath) throws NorbeviaViewerException
    {
        m_state.setFormFieldFromString("ui.object", sSearchPath);
        m_state.setFormFieldFromString("ui.action", "view");

        ActionFactory actionFactory = new ActionFactory(m_serviceFactory);

        ViewAction viewAction = (ViewAction) actionFactory.load("view", m_state);

        SOAPResponse response = viewAction.execute();

        if ( response != null && ActionHelper.hasQueryResult(((SOAPResponse)response).getBusEnvelope()) == true )
        {
            return response;
        }

        return null;
    }

    public String getBurstedOutputSearchPath()
    {
        // Build the burst key from the burst parameters
        String sBurstKey = getBurstKey();
        if (sBurstKey.length() == 0)
            return "";

        // Create search path to output
        String sSearchPath = m_state.getFormFieldAsString("fragment.object") + "/reportVersion[@name=\""
            + m_state.getFormFieldAsString("ui.reportVersion") + "\"]" + "/output[";

        if ("true".equals(NorbeviaViewerDispatcherHandler.getConfigValues().get("matchOnBurstKey")))
        {
            sSearchPath += "@burstKey='";
        }
        else
        {
            sSearchPath += "@burstID='";
        }

        sSearchPath += sBurstKey + "']";
        
        return sSearchPath;
    }

    /**
     * Joins the use value of each burst parameter, in burst item order, with ":". Returns "" when
     * there are no burst items, or when any item lacks a burstName, has no parameter value, or has
     * other than exactly one simple value item. Example: values East and Retail give
     * "East:Retail".
     */
    public String getBurstKey()
    {
        StringBuilder sBurstKey = new StringBuilder("");

        ParameterValueManager parameterValueManager = m_state.getParameterValueManager();

        // Extract burst parameters from request state
        List burstItemsList = m_state.getTransientSpec().getBurstItemList();
        if (burstItemsList == null || burstItemsList.size() == 0)
            return "";

        // Construct burst key using burst parameters
        for (int iBurstIndex = 0; iBurstIndex < burstItemsList.size(); iBurstIndex++)
        {
            Element burstItem = (Element)burstItemsList.get(iBurstIndex);
            if (burstItem.attributeValue("burstName") == null)
            {
                return "";
            }
            ParameterValue parameterValue = parameterValueManager.getParameterValue(burstItem.attributeValue("burstName"));
            
            if (parameterValue == null)
                return "";
            
            ParmValueItem[] parmValueItems = parameterValue.getValue();
            
            if (parmValueItems == null || parmValueItems.length != 1 || !(parmValueItems[0] instanceof SimpleParmValueItem))
                return "";
                
            SimpleParmValueItem simpleParmValueItem = (SimpleParmValueItem)parmValueItems[0];
            
            if (sBurstKey.length() > 0)
            {
                sBurstKey.append(":");
            }
            sBurstKey.append(simpleParmValueItem.getUse());
        }

        return sBurstKey.toString();
    }
}
