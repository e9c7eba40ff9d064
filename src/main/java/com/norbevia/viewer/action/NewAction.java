/*
 * Builds and sends a request that opens a new query specification on the report service.
 * prepareRequest may first release the current conversation, then loads default options, parameter
 * values and the prompt option into the shared request state and builds a minimal CRQReport XML
 * document, which signSpecification decides whether to protect through getProtectedSpecification.
 * The resulting text is wrapped in a specification and packed with the action, parameter values
 * and options into four argument marshallers that executeRequest sends as editQuerySpecification,
 * so prepareRequest must run first. handleAsynchException turns certain faults from that call into
 * a blank response asking for a query update.
 */
package com.norbevia.viewer.action;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.accman.jcam.crypto.ReportSpecProtectionSession;
import com.norbevia.accman.jcam.crypto.SecureStateSession;
import com.norbevia.developer.schemas.bibus._3.CAMPassport;
import com.norbevia.developer.schemas.bibus._3.ReportServiceQuerySpecification;
import com.norbevia.developer.schemas.bibus._3.Specification;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.viewer.configuration.NorbeviaViewerSystemParams;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.CMServerBlankResponse;
import com.norbevia.viewer.model.NorbeviaViewerServiceFactory;
import com.norbevia.viewer.model.INorbeviaViewerRequest;
import com.norbevia.viewer.model.SOAPResponse;
import com.norbevia.viewer.model.marshallers.ActionMarshaller;
import com.norbevia.viewer.model.marshallers.AsynchSpecificationMarshaller;
import com.norbevia.viewer.model.marshallers.IArgumentMarshaller;
import com.norbevia.viewer.model.marshallers.OptionMarshaller;
import com.norbevia.viewer.model.marshallers.ParameterValuesMarshaller;
import com.norbevia.viewer.utility.CAMFactoryPool;
import com.norbevia.viewer.utility.EncodingUtility;

import java.io.UnsupportedEncodingException;

import org.dom4j.Element;

public class NewAction extends ReportOutputAction
{
    
    public void prepareRequest() throws NorbeviaViewerException
    {
        // Release the current conversation when asked to
        if (m_state.getFormFieldAsString("ui.conversation").length() > 0 && "true".equals(m_state.getFormFieldAsString("qs.dorelease")))
        {
            // A failed release is only logged at info level, so the new query is still built and
            // sent.
            try
            {
                releaseConversation();
            }
            catch (Exception e)
            {
                m_state.getIPFLogger().info("Caught exception when trying to release conversation: " + e.getMessage(), this.getClass().getName());
            }
        }

        // set the default options
        ActionHelper.setDefaultOptions(m_state);
        
        // add any in-scope parameter values
        ActionHelper.addParameterValues(m_state);
        
        // set the prompt option
        ActionHelper.setPromptOption(m_state);
       
        // only when requested by the form field
        if ("true".equals(m_state.getFormFieldAsString("qs.addParameterValues")))
        {
            ActionHelper.addParameterValuesFromConversation(m_state);
        }
        
        // The mini query is built from form fields, user preferences and system params before any
        // protection; see generateNewMiniQuery for its shape.
        StringBuffer sbNewMiniQuery = generateNewMiniQuery();
        String sCommand = "";

        boolean bSignSpecification = signSpecification();
        byte[] protectedSpec = null;
        // Protection is attempted only when the verified secure state asks for external requests;
        // otherwise protectedSpec stays null.
        if (bSignSpecification)
        {
            protectedSpec = getProtectedSpecification(sbNewMiniQuery);
        }
        
        ReportServiceQuerySpecification specification = new ReportServiceQuerySpecification();
        Specification spec = new Specification();
        String sMiniQuery = null;
        try
        {
            // A null here means either that signing was not asked for or that
            // getProtectedSpecification failed, and in both cases the plain mini query text is
            // sent instead.
            if (protectedSpec != null)
            {
                // The protected bytes are decoded as UTF-8, the same charset
                // getProtectedSpecification used to encode the query.
                sMiniQuery = new String(protectedSpec, "UTF-8"); 
            } 
            else
            {
                sMiniQuery = sbNewMiniQuery.toString();
            }
        }
        catch (UnsupportedEncodingException uee)
        {
            m_state.getIPFLogger().error(uee.getMessage(), uee, this.getClass().getName());
        }
        
        spec.set_value(sMiniQuery);
        specification.setValue(spec);

        // This order of the four marshallers is the argument order handed to the report service in
        // executeRequest; the parameter values and options come from the managers filled in the
        // steps above.
        m_arguments = new IArgumentMarshaller[4];
        m_arguments[0] = new AsynchSpecificationMarshaller( specification );
        m_arguments[1] = new ActionMarshaller( sCommand );
        m_arguments[2] = new ParameterValuesMarshaller(m_state.getParameterValueManager().toArray());
        m_arguments[3] = new OptionMarshaller(m_state.getOptionManager().toArray());
    }

    /* (non-Javadoc)
     * @see com.norbevia.viewer.action.ReportOutputAction#executeRequest()
     */
    protected SOAPResponse executeRequest() throws NorbeviaViewerException
    {
        INorbeviaViewerRequest rsRequest = m_serviceFactory.getService(NorbeviaViewerServiceFactory.REPORTSERVICEREQUEST);
        try
        {
            // Sends the marshallers built by prepareRequest, so m_arguments must already be set.
            return rsRequest.executeRequest("editQuerySpecification", m_state, m_arguments, "session");
        }
        catch (NorbeviaViewerException cve)
        {
            // log and let the asynch exception handling decide on the response
            m_state.getIPFLogger().error(cve.getMessage(), cve,this.getClass().getName());
            // This either returns a blank query-update response or rethrows cve.
            return handleAsynchException(cve);
        }
    }

    /**
     * Each of the three steps logs and returns null on any exception: creating the session,
     * setting the UTF-8 bytes of the query, and protecting them. Callers must therefore treat null
     * as send the query unprotected.
     */
    public byte[] getProtectedSpecification(StringBuffer sbNewMiniQuery)
    {
        ReportSpecProtectionSession rsps = null;
        try
        {
            rsps = CAMFactoryPool.createReportSpecProtectionSession();
        }
        catch (Exception e)
        {
            m_state.getIPFLogger().error(e.getMessage(), e, this.getClass().getName());
            return null;
        }
        
        byte[] protectedSpec;
        try
        {
            rsps.setSpec(sbNewMiniQuery.toString().getBytes("UTF-8"));
            protectedSpec = null;
        }
        catch (Exception e)
        {
            m_state.getIPFLogger().error(e.getMessage(), this.getClass().getName());
            return null;
        }
        
        try
        { 
            protectedSpec = rsps.protectData();
            return protectedSpec;
        }
        catch (Exception e)
        {
            m_state.getIPFLogger().error(e.getMessage(), this.getClass().getName());
            return null;
        }
    }

    /**
     * Verify that a valid secure state token is available for the current session and
     * that it was generated for the current session.  Verification is done using the 
     * CAM passport associated with this session and the secureState header 
     * value received in this request.  If verified, indicates whether requesting
     * external is desired.
     * 
     * */
    public boolean signSpecification()
    {
        boolean signSpecification = false;
        boolean validSecureState = false;
        SecureStateSession sss = null;
        
        try 
        {
            CAMPassport passport = m_state.getCAMPassport();
            
            BIBusEnvelope busResponse = m_state.getBusEnvelope();
            
            String secureState = "";

            if (busResponse != null)
            {
                Element soapHeader = busResponse.getHeader();
                
                if (soapHeader != null)
                {
                
                    // Matching on local-name() ignores the namespace prefixes of biBusHeader and
                    // CAF; the trimmed text is kept only when it is not blank, so secureState
                    // otherwise stays empty.
                    Element searchPathValue = (Element)soapHeader.selectSingleNode("./*[local-name()='biBusHeader']/*[local-name()='CAF']/secureState");
    
                    if ( (searchPathValue != null) && (!"".equals(searchPathValue.getText().trim())) )
                    {
                        secureState = searchPathValue.getText().trim();
                    }
                
                }
            }
            String passportId = null;
            if (passport != null)
            {
                passportId = passport.getId();
            }
            
            // Verification needs both a passport id and a non-empty secure state; without either,
            // validSecureState stays false and the method returns false.
            if ( (passportId != null) && (secureState != null) && !"".equals(secureState) )
            {
                // Both values are passed as UTF-8 bytes; a crypto or encoding failure is logged by
                // the catch blocks below and also leaves the result false.
                sss = CAMFactoryPool.createSecureStateSession(passportId.getBytes("UTF-8"), secureState.getBytes("UTF-8"));
                if (sss != null)
                {
                    validSecureState = sss.verifySecureStateToken();
                }
            }
        }
        catch (CAMCryptoException e)
        {
            m_state.getIPFLogger().error("CAM secure state verify failed - " + e.getMessage(), this.getClass().getName());
        }
        catch (UnsupportedEncodingException e)
        {
            m_state.getIPFLogger().error(e.getMessage(), this.getClass().getName());
        }
        // The request-external flag is read only from a session whose token verified, so an
        // unverified or missing token never turns signing on.
        if (validSecureState && sss != null)
        {
            try
            {
                signSpecification = sss.getRequestExternal();
            }
            catch (CAMCryptoException e)
            {
                m_state.getIPFLogger().error("CAM request external failed - " + e.getMessage(), this.getClass().getName());
            }
        }
        return signSpecification;
    }

    /**
     * Example: contentLocale "en", an empty cmLastModelSearchPath, qs.template "t1" and limited
     * data mode "nodata" give <CRQReport majorVersion="" minorVersion="" expressionLocale="en"
     * srcModel="(xml-encoded ui.object)" template="t1" limitData="none"></CRQReport>.
     */
    public StringBuffer generateNewMiniQuery()
    {
        StringBuffer sbNewMiniQuery = new StringBuffer();
        
        sbNewMiniQuery.append("<CRQReport majorVersion=\"\" minorVersion=\"\" expressionLocale=\"");
        
        String sContentLocale = m_state.getUserPreference("contentLocale");
        // A missing preference leaves expressionLocale as an empty attribute.
        if (sContentLocale != null)
            sbNewMiniQuery.append(sContentLocale);

        sbNewMiniQuery.append("\"");

        sbNewMiniQuery.append(" srcModel=\"");
        String sCmLastModelSearchPath = m_state.getFormFieldAsString("cmLastModelSearchPath");
        // A non-empty cmLastModelSearchPath takes priority over ui.object as the source model;
        // either value is xml-encoded before it is inserted.
        if ("".equals(sCmLastModelSearchPath))
        {
            String sUiObject = EncodingUtility.xmlencode(m_state.getFormFieldAsString("ui.object"));
            sbNewMiniQuery.append(sUiObject);
        }
        else
        {
            sbNewMiniQuery.append(EncodingUtility.xmlencode(sCmLastModelSearchPath));
        }
        sbNewMiniQuery.append("\"");

        String sQsTemplate = m_state.getFormFieldAsString("qs.template");

        // Both an empty value and the literal text "null" mean no template, so the attribute is
        // left out.
        if (!sQsTemplate.equals("") && !sQsTemplate.equals("null"))
        {
            sbNewMiniQuery.append(" template=\"");
            sbNewMiniQuery.append(EncodingUtility.xmlencode(sQsTemplate));
            sbNewMiniQuery.append("\"");
        }

        // Limited data mode comes from the system params, else from the form field
        String sLimitedDataMode = NorbeviaViewerSystemParams.getSystemParam("limitedDataMode");
        // The system parameter takes precedence, and the form field is read only when the
        // parameter is empty.
        if (sLimitedDataMode.equals(""))
            sLimitedDataMode = m_state.getFormFieldAsString("qs.limitedDataMode");
        if (!sLimitedDataMode.equals(""))
        {
            // "nodata" is an alias for "none"; after this mapping only "none" and "partial"
            // produce a limitData attribute, and any other value is dropped.
            if (sLimitedDataMode.equals("nodata"))
                sLimitedDataMode = "none";

            if (sLimitedDataMode.equals("none") || sLimitedDataMode.equals("partial"))
            {
                sbNewMiniQuery.append(" limitData=\"");
                sbNewMiniQuery.append(sLimitedDataMode);
                sbNewMiniQuery.append("\"");
            }
        }
        
        sbNewMiniQuery.append("></CRQReport>");
 
        return sbNewMiniQuery;
    }

    /**
     * Turns certain report service asynch faults (error code -901 or
     * -500104 to -500101) into a blank response that asks for a query update.
     * Any other fault is rethrown.
     */
    public SOAPResponse handleAsynchException(NorbeviaViewerException norbeviaViewerException)
        throws NorbeviaViewerException
    {
        m_state.getIPFLogger().enter("handleAsynchException", this.getClass().getName());
        CMServerBlankResponse exceptionSOAPResponse = null;
        Element faultBody = norbeviaViewerException.getFaultEnvelope().getBody();
        if (faultBody != null)
        {
            // The // path finds the first errorCode under an exception element anywhere in the
            // fault body.
            Element exceptionNumElement = (Element) faultBody.selectSingleNode("//*[local-name()='exception']/*[local-name()='errorCode']");
            if (exceptionNumElement != null)
            {
                try
                {
                    // A non-numeric code is logged and the original exception is rethrown. A
                    // numeric code outside the listed ones leaves exceptionSOAPResponse null.
                    // Example: -500102 lies in the range and gives the blank response, while
                    // -500100 does not.
                    Integer exceptionNum = new Integer(exceptionNumElement.getTextTrim());                        
                    if (exceptionNum.intValue() == -901 || (exceptionNum.intValue() >= -500104 && exceptionNum.intValue() <= -500101) )
                    {
                        // These form fields make the blank response render in qs format and flag
                        // that the query needs an update.
                        m_state.setFormFieldFromString("cv.responseFormat", "qs");
                        m_state.setFormFieldFromString("qs.needsUpdate", "true");                        
                        exceptionSOAPResponse = new CMServerBlankResponse(m_state);
                    }
                }
                catch (NumberFormatException nfe)
                {
                    m_state.getIPFLogger().error(nfe.getMessage(), nfe, this.getClass().getName());
                    throw norbeviaViewerException;
                }
            }
        }
        // Null here means the body, the errorCode element or a matching code was missing, so the
        // original fault propagates.
        if ( exceptionSOAPResponse == null )
        {
            m_state.getIPFLogger().debug("exceptionSOAPResponse is null !!!", this.getClass().getName());
            throw norbeviaViewerException;
        }
        m_state.getIPFLogger().exit("handleAsynchException", this.getClass().getName());
        return exceptionSOAPResponse;
    }

}
