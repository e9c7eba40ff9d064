package com.norbevia.viewer.utility;

import com.norbevia.developer.schemas.bibus._3.ParameterValue;
import com.norbevia.viewer.controller.NorbeviaViewerDispatcherHandler;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.INorbeviaViewerState;
import com.norbevia.viewer.model.ParameterValueManager;
import com.norbevia.xts.ext.XTSExt;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * TransientSpec
 * <p>
 * A helper class to help process the transients specification for a report
 * </p>
 */
public class TransientSpec
{
    /**
     * norbevia viewer state
     */
    private INorbeviaViewerState m_state = null;

    /**
     * transient object
     */
    private Element            m_transientNode = null;

    /**
     * report parameters
     */
    private Element            m_reportParameters = null;

    /**
     * burst items
     */
    private Element            m_burstItems = null;

    /**
     * Constructor
     *
     * @param s
     *           state object
     */
    public TransientSpec(INorbeviaViewerState s)
    {
        m_state = s;
    }

    /**
     * initialize the transients objects, performing a simple validation on the xml representation of the object
     *
     * @param sWeb64EncodedString
     *           transient spec to process
     */
    public void initialize(String sWeb64EncodedString) throws NorbeviaViewerException
    {
        // A null or empty spec leaves every element null, so the list getters return null,
        // hasBurstSpec is false and both hasAllNeeded checks return true.
        if (sWeb64EncodedString!=null && sWeb64EncodedString.length()!=0) {
            // Validation runs on the decoded text, so the rules see the XML rather than the
            // encoded form.
            String sTransients = XTSExt.web64decode(sWeb64EncodedString, true);

            // validate trans data
            validateTransientSpec(sTransients);

            // Validation sits outside this try, so its NorbeviaViewerException reaches the caller
            // unwrapped; only parse and lookup failures are rewrapped below.
            try{
                Document document = XMLUtility.createXMLDocument(sTransients);

                m_transientNode = document.getRootElement();

                // burst handling
                initBurstInfo(m_transientNode);
                // Stays null when the root has no direct reportParameters child, which
                // writeMetaTags and hasAllNeededParameters treat as "no parameters".
                m_reportParameters = m_transientNode.element("reportParameters");
            }
            catch (Exception ex){
                // No envelope is passed here; the message comes from the underlying exception.
                NorbeviaViewerException e = new NorbeviaViewerException(null, ex.getMessage(), ex);
                throw e;
            }
        }
    }

    /**
     * validate the decoded transient spec against the viewer validation rules, when validation is active
     *
     * @param sTransients
     *           decoded transient spec
     */
    private void validateTransientSpec(String sTransients) throws NorbeviaViewerException
    {
        // Validation is skipped entirely unless the dispatcher configuration has validationActive
        // set.
        if (NorbeviaViewerDispatcherHandler.getConfigValues().getBoolean("validationActive")) {
            URLValidator uv = new URLValidator();
            try {
                uv.buildInputData("globalViewerTransient", sTransients);
            }
            catch (Exception e) {
                // A failure while collecting input is only logged; validate still runs on whatever
                // was stored.
                m_state.getIPFLogger().error("Caught exception in validateParameters: " + e.getMessage(), e,getClass().getName());
            }
            // Throws NorbeviaViewerException when the spec breaks a rule, which aborts initialize
            // before any parsing.
            uv.validate(m_state.getBusEnvelope());
        }
    }


    /**
     * write out the mask meta tags
     * @param sbOutput
     */
    public void writeMetaTags(StringBuffer sbOutput)
    {
        // The result is used without a null check, so this field must come back non-null, possibly
        // empty.
        String sPromptChannel = m_state.getFormFieldAsString("fragment.promptChannel");

        // Only a non-empty channel adds a prefix: channel "abc" with parameter "Country" gives
        // name "p_PROMPTCHANNEL_abcCountry", an empty channel gives "p_Country".
        if (sPromptChannel.length() > 0) {
            sPromptChannel = "PROMPTCHANNEL_" + sPromptChannel;
        }

        // Parameter Values
        if (m_transientNode != null) {
            List parameterValueList = getReportParameterList();

            if (parameterValueList != null) {
                int iParameterValueListSize = parameterValueList.size();
                for (int parameterValueIndex =0; parameterValueIndex<iParameterValueListSize; parameterValueIndex++) {
                    Element reportParameter = (Element)parameterValueList.get(parameterValueIndex);
                    String sName = reportParameter.attributeValue("parameterName");
                    // Only the combined name is XML-encoded; the "p_" prefix is literal. A missing
                    // parameterName attribute concatenates as the text "null".
                    sbOutput.append("<transientProperties name=\"p_" + EncodingUtility.xmlencode(sPromptChannel + sName ) +"\">");
                    sbOutput.append("</transientProperties>");
                }
            }
        }

        // Burst Item Values
        if (m_burstItems != null) {
            List burstItemsList = getBurstItemList();

            if (burstItemsList != null) {
                for (int burstItemIndex=0; burstItemIndex<burstItemsList.size(); burstItemIndex++) {
                    Element burstItem = (Element)burstItemsList.get(burstItemIndex);
                    String sBurstName = burstItem.attributeValue("burstName");
                    sbOutput.append("<transientProperties name=\"p_" + EncodingUtility.xmlencode(sPromptChannel + sBurstName ) +"\">");
                    sbOutput.append("</transientProperties>");
                }
            }
        }
    }

    /**
     * get the report parameters
     * @return
     */
    public List getReportParameterList()
    {
        if (m_reportParameters != null) {
            // Only direct children named reportParameter are returned; a present but childless
            // element gives an empty list, not null.
            return m_reportParameters.elements("reportParameter");
        }
        return null;
    }


    /**
     * get the burst Items
     * @return
     */
    public List getBurstItemList()
    {
        if (m_burstItems != null) {
            return m_burstItems.elements("burstItem");
        }
        return null;
    }

    /**
     * initialize the burst spec
     *
     * @param rootElement
     */
    private void initBurstInfo(Element rootElement)
    {
        Element burstNode = rootElement.element("burst");
        if( burstNode != null){
            // Set only when a burst element exists, and only its direct burstItems child is used.
            m_burstItems = burstNode.element("burstItems");
        }
    }


    /**
     * True only when at least one burstItem child exists.
     */
    public boolean hasBurstSpec()
    {
        if (getBurstItemList()!= null) {
            return (getBurstItemList().size()>0);
        }
        return false;
    }

    /**
     * Does this request have all the needed parameter values specified in the transient spec
     *
     * @param parameterManager
     * @return
     */
    public boolean hasAllNeededParameters(ParameterValueManager parameterManager)
    {
        List parameterValueList = getReportParameterList();
        if (parameterValueList != null) {
            int iParameterValueListSize = parameterValueList.size();
            for (int parameterValueIndex =0; parameterValueIndex<iParameterValueListSize; parameterValueIndex++) {
                Element reportParameter = (Element)parameterValueList.get(parameterValueIndex);
                String sName = reportParameter.attributeValue("parameterName");

                ParameterValue paramValue = parameterManager.getParameterValue(sName);
                // A parameter counts as missing when the manager has no value for the name or the
                // value array is empty; the first missing one ends the check.
                if (paramValue == null || paramValue.getValue().length == 0) {
                    return false; // missing parameter
                }
            }
        }

        return true;
    }

    /**
     * Does this request have all the needed Burst parameter values specified in the transient spec
     *
     * @param parameterManager
     * @return
     */
    public boolean hasAllNeededBurstParameters(ParameterValueManager parameterManager)
    {
        List burstValueList = getBurstItemList();
        if(burstValueList != null ){
            for( int iBurstValueItem = 0; iBurstValueItem < burstValueList.size(); iBurstValueItem++ ){
               Element burstItem = (Element)burstValueList.get(iBurstValueItem);
               String sBurstName = burstItem.attributeValue("burstName");
               ParameterValue paramValue = parameterManager.getParameterValue(sBurstName);
               // Same rule as for report parameters, keyed by the burstName attribute.
               if (paramValue == null || paramValue.getValue().length == 0) {
                   return false;
               }
            }
        }
        return true;
    }

    /**
     * get the report parameter element
     * @return
     */
    public Element getReportParameters()
    {
        // Returns the element from the parsed document itself, null before initialize or when
        // absent.
        return m_reportParameters;
    }

    /**
     * get the burst parameter element
     * @return
     */
    public Element getBurstParameters()
    {
        return m_burstItems;
    }
}
