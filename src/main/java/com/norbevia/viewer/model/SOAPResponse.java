/*
 * Wraps a SOAP response envelope together with the viewer state of the request that produced it,
 * so callers can query the response body by XPath while state accessors are forwarded to the
 * wrapped state. The constructor writes the envelope to the debug log, adopts the state's
 * performance logger and copies cookies from the response into the state. Most forwarding methods
 * dereference m_state without a check, so they need a non-null state; apart from the constructor,
 * only getWebContentRoot, getDebugLogger and isDroppingReportBUXAction fall back when it is null.
 * Response-specific methods such as getStatus or getStateData return neutral defaults here.
 */
package com.norbevia.viewer.model;

import com.norbevia.developer.schemas.bibus._3.AsynchRequest;
import com.norbevia.developer.schemas.bibus._3.AsynchSpecification;
import com.norbevia.developer.schemas.bibus._3.CAMPassport;
import com.norbevia.developer.schemas.bibus._3.SearchPathSingleObject;
import com.norbevia.developer.schemas.bibus._3.Tracking;
import com.norbevia.pogo.http.ServerConnection;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.util.NameValuePair;
import com.norbevia.viewer.action.INorbeviaViewerActionResponse;
import com.norbevia.viewer.configuration.NorbeviaViewerBlacklist;
import com.norbevia.viewer.configuration.NorbeviaViewerSystemParams;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.fragments.FragmentState;
import com.norbevia.viewer.utility.DebugLogger;
import com.norbevia.viewer.utility.IPFLogger;
import com.norbevia.viewer.utility.TransientSpec;

import java.io.InputStream;
import java.util.List;

import org.dom4j.Element;

public class SOAPResponse implements INorbeviaViewerActionResponse
{
	/**
	 * Envelope returned by the server; may be null, in which case the XPath helpers return null,
	 * "" or 0.
	 */
	protected BIBusEnvelope m_responseEnvelope		= null;
	/**
	 * Request state that nearly every accessor forwards to; it can be replaced through setState.
	 */
	protected INorbeviaViewerState m_state;
	
	/**
	 * Stays null when the response is built without a state; getIPFLogger then fills it with the
	 * shared instance on first use.
	 */
	private IPFLogger m_ipfLogger					= null;
	
	public SOAPResponse(INorbeviaViewerState state, BIBusEnvelope responseEnvelope)
	{
		m_state = state;
		m_responseEnvelope = responseEnvelope;	
		// With a null state the constructor skips debug logging, logger adoption and cookie
		// handling entirely.
		if(state != null)
		{
			setLogger(state.getIPFLogger());
			state.getDebugLogger().log(m_responseEnvelope, "response.xml", false, null);
			
			if(responseEnvelope != null)
			{				
				// Cookies are copied only when an envelope exists, so a null response leaves the
				// state's cookies untouched.
				m_state.setSetCookiesFromSOAPResponse(responseEnvelope);
			}		
		}
	}
	
	public CAMPassport getCAMPassport()
	{
		return m_state.getCAMPassport();
	}

	public Tracking getTracking()
	{
		return m_state.getTracking();
	}

	public void clearConversation()
	{
		m_state.clearConversation();
	}

	public AsynchRequest getConversation()
	{
		return m_state.getConversation();
	}

	public SearchPathSingleObject getObjectPath()
	{
		return m_state.getObjectPath();
	}

	public void updateSpecificationContents(String updatedSpecification) throws NorbeviaViewerException
	{
		m_state.updateSpecificationContents(updatedSpecification);
	}

	public AsynchSpecification getSpecification()
	{
		return m_state.getSpecification();
	}
	
	public String getSpecificationType()
	{
		return m_state.getSpecificationType();
	}

	public ParameterValueManager getParameterValueManager() {
		return m_state.getParameterValueManager();
	}
	
	public void setParmaeterValueManager(ParameterValueManager paramManager) {
		m_state.setParmaeterValueManager(paramManager);
	}
	
	public OptionManager getOptionManager() {
		return m_state.getOptionManager();
	}

	public String getAction()
	{
		return m_state.getAction();
	}

	public String getActionSpecification()
	{
		return m_state.getActionSpecification();
	}

	public String getResponseFormat()
	{
		return m_state.getResponseFormat();
	}

	public String getFormFieldAsString(String sFormFieldName)
	{
		return m_state.getFormFieldAsString(sFormFieldName);
	}

	public void removeFormField(String sFormFieldName)
	{
		m_state.removeFormField(sFormFieldName);
	}

	public void setFormFieldFromString(String sFormFieldName, String sFormFieldValue)
	{
		m_state.setFormFieldFromString(sFormFieldName, sFormFieldValue);
	}
	
	public void setFormFieldFromString(String sFormFieldName, String sFormFieldValue, boolean bOverrideExisting)
	{
		m_state.setFormFieldFromString(sFormFieldName, sFormFieldValue, bOverrideExisting);
	}

	public Capabilities getCapabilities()
	{
		return m_state.getCapabilities();
	}

	public NorbeviaViewerBlacklist getUIBlacklist()
	{
		return m_state.getUIBlacklist();
	}

	public NorbeviaViewerSystemParams getSystemParams()
	{
		return m_state.getSystemParams();
	}

	public String getUserPreference(String sName)
	{
		return m_state.getUserPreference(sName);
	}

	public String getEnvironmentVariable(String sName)
	{
		return m_state.getEnvironmentVariable(sName);
	}

	public NameValuePair[] getFormFields()
	{
		return m_state.getFormFields();
	}
	
	/**
	 * Creates an empty builder and hands it to the overload below; since that overload appends
	 * nothing here, the result is empty unless an overriding class fills it.
	 */
	public StringBuilder getDetailOutput() throws NorbeviaViewerException {
		StringBuilder sbOutput = new StringBuilder();
		getDetailOutput(sbOutput);
		return sbOutput;
	}

	public void getDetailOutput(StringBuilder sbOutput) throws NorbeviaViewerException {
	}

	/**
	 * Reports true even though the base getDetailOutput produces no text.
	 */
	public boolean hasDetailOutput() throws NorbeviaViewerException {
		return true;
	}

	public String getStatus()
	{
		return "";
	}

	public boolean isConversationComplete()
	{
		return false;
	}

	public String[] getAvailableSecondaryRequests()
	{
		return new String[0];
	}

	public String getStateData()
	{
		return "";
	}

	public BIBusEnvelope getBusEnvelope()
	{
		return m_responseEnvelope;
	}
	
	/**
	 * Unlike getBusEnvelope, which returns the response envelope, this returns the envelope held
	 * by the wrapped state.
	 */
	public BIBusEnvelope getInitialBusEnvelope()
	{
		return m_state.getBusEnvelope();
	}

	public String getContentFormat()
	{
		// Falls back to "HTML" when the "format" user preference is null or empty; a preference of
		// "PDF" is returned unchanged.
		String sFormat = "";
		sFormat = m_state.getUserPreference("format");
		if (sFormat == null || sFormat.length() == 0) {
			sFormat = "HTML";
		}
		return sFormat;
	}

	public NorbeviaViewerSessionManager getSessionManager()
	{
		return m_state.getSessionManager();
	}

	public String getWebContentRoot()
	{
		// Without a state the web content root defaults to the relative path "..".
		if (m_state != null) {
			return m_state.getWebContentRoot();
		} else {
			return "..";
		}
	}

	/**
	 * The XPath is evaluated with the response body element as context. Returns null, not an empty
	 * list, when the envelope or its body is missing, so callers must check before iterating.
	 */
	public List getNodes(String sXpath)
	{
		List elementList = null;

		if ((m_responseEnvelope != null) && (m_responseEnvelope.getBody() != null))
		{
			elementList = m_responseEnvelope.getBody().selectNodes(sXpath);
		}

		return elementList;
	}

	public String getStringValue(String sXpath)
	{
		String sValue = "";

		if ((m_responseEnvelope != null) && (m_responseEnvelope.getBody() != null))
		{
			// Only the first match is used and it is cast to an element; a missing envelope, body
			// or match yields "".
			Element element = (Element) m_responseEnvelope.getBody().selectSingleNode(sXpath);
			if (element != null)
			{
				sValue = element.getText();    
			}
		}

		return sValue;
	}

	public int getCount(String sXpath)
	{
		int iCount = 0;

		// Counts all matches; 0 covers both no matches and a missing envelope or body.
		if ((m_responseEnvelope != null) && (m_responseEnvelope.getBody() != null))
		{
			List elementList = m_responseEnvelope.getBody().selectNodes(sXpath);
			if (elementList != null)
			{
				iCount = elementList.size();
			}
		}

		return iCount;
	}
	
	public DebugLogger getDebugLogger()
	{
		if (m_state != null) {
			return m_state.getDebugLogger();
		} else {
			return null;
		}
	}

	public boolean useAjax()
	{
		return m_state.useAjax();
	}
	
	public boolean isBUX()
	{
		return m_state.isBUX();
	}
	
	public TransientSpec getTransientSpec()
	{
		return m_state.getTransientSpec();
	}
	
	public String getReRunObj()
	{
		return "";
	}
	
	public String getReportVersion()
	{
		return "";
	}
	
	public List getCleanupList()
	{
		return m_state.getCleanupList();
	}
	
	public void addToCleanupList(ServerConnection connection)
	{
		m_state.addToCleanupList(connection);
	}
	
	public InputStream getAttachmentInputStream() 
	{
		return m_state.getAttachmentInputStream();
	}
	
	public void setAttachmentInputStream(InputStream stream) 
	{
		m_state.setAttachmentInputStream(stream);		
	}
	
	/**
	 * Later forwarding calls go to the new state, but the logger and cookies handled in the
	 * constructor came from the state passed there.
	 */
	public void setState(INorbeviaViewerState originalState) 
	{
		m_state = originalState;
	}

	/**
	 * The response itself acts as the current state, while getOriginalState exposes the wrapped
	 * request state.
	 */
	public INorbeviaViewerState getCurrentState()
	{
		return this;
	}

	public INorbeviaViewerState getOriginalState()
	{
		return m_state;
	}
	
	/**
	 * Get the logger handling the performance logging for this request
	 */
	public IPFLogger getIPFLogger()
	{
		// Takes the shared IPFLogger instance when none was adopted from a state, then keeps
		// returning that same logger.
		if(m_ipfLogger == null)
		{
			m_ipfLogger = IPFLogger.getInstance();		
		}
		
		return m_ipfLogger;
	}
	
	/**
	 * Stores whatever the state supplied; if that is null, getIPFLogger later falls back to the
	 * shared instance.
	 */
	private void setLogger(IPFLogger ipfLogger)
	{
		m_ipfLogger = ipfLogger;
	}
	
	public void addObject(String key, Object object)
	{
		m_state.addObject(key, object);
	}
	
	public Object getObject(String key)
	{
		return m_state.getObject(key);
	}
	
	public boolean isAccessibleMode()
	{
		return m_state.isAccessibleMode();
	}
	public boolean isFlashChartOptionDisabled()
	{
		return m_state.isFlashChartOptionDisabled();
	}
	
	public boolean getDefaultFlashChartOptionValue()
	{
		return m_state.getDefaultFlashChartOptionValue();
	}
	
	public int getVisCoachMode()
	{
		return m_state.getVisCoachMode();
	}
	
	public boolean doParametersNeedCafProtection()
	{
		return m_state.doParametersNeedCafProtection();
	}
	
	public void setReportSpecification(String spec) throws NorbeviaViewerException
	{
		m_state.setReportSpecification(spec);
	}
	
	/**
	 * Forwards to the state, the same step the constructor performs for the envelope it receives.
	 */
	public void setSetCookiesFromSOAPResponse(BIBusEnvelope responseEnvelope)
	{
		m_state.setSetCookiesFromSOAPResponse(responseEnvelope);
	}	
	
	public boolean isDroppingReportBUXAction()
	{
		boolean isDrop = false;
		// A null state yields false instead of an exception.
		if(null != m_state)
		{
			isDrop = m_state.isDroppingReportBUXAction();
		}
		return isDrop;
	}
	
	public FragmentState getFragmentState()
	{
		return m_state.getFragmentState();
	}
	
	public String getCookieValue(String name)
	{
		return m_state.getCookieValue(name);
	}
	
	public void initializeXslRunOptions()
	{
		m_state.initializeXslRunOptions();
	}
	
	public boolean getAllowSpecModification()
	{
		return m_state.getAllowSpecModification();
	}
	public void setAllowSpecModification(boolean bAllow)
	{
		m_state.setAllowSpecModification(bAllow);
	}
	
	/**
	 * Forwards to the wrapped state, the same object that received connections through
	 * addToCleanupList.
	 */
	public void releaseConnections()
	{
		m_state.releaseConnections();
	}
	
}
