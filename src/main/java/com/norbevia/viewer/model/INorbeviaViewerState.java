package com.norbevia.viewer.model;

import com.norbevia.developer.schemas.bibus._3.AsynchRequest;
import com.norbevia.developer.schemas.bibus._3.AsynchSpecification;
import com.norbevia.developer.schemas.bibus._3.CAMPassport;
import com.norbevia.developer.schemas.bibus._3.SearchPathSingleObject;
import com.norbevia.developer.schemas.bibus._3.Tracking;
import com.norbevia.pogo.http.ServerConnection;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.util.NameValuePair;
import com.norbevia.viewer.configuration.NorbeviaViewerBlacklist;
import com.norbevia.viewer.configuration.NorbeviaViewerSystemParams;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.fragments.FragmentState;
import com.norbevia.viewer.utility.DebugLogger;
import com.norbevia.viewer.utility.IPFLogger;
import com.norbevia.viewer.utility.TransientSpec;

import java.io.InputStream;
import java.util.List;

/**
 * This interface defines an object to maintain the state of viewer requests
 * 
 * 
 */
public interface INorbeviaViewerState
{
	/**
	 * Returns the passport for the current connection
	 * 
	 * @return CAMPassport
	 */
	public CAMPassport getCAMPassport();
	
	/**
	 * getCookieValue
	 * 
	 * @param String name
	 * @return String value
	 */
	public String getCookieValue(String name);
	
	
	/**
	 * Get the tracking information for the current request
	 * 
	 * @return Tracking
	 */
	public Tracking getTracking();
	
	/**
	 * Returns the conversation information for the current request
	 * 
	 * @return AsynchRequest
	 */
	public AsynchRequest getConversation();
	
	/**
	 * removes conversation information from the current state
	 */
	public void clearConversation();
	
	/**
	 * Returns the search path/object id combo.
	 * 
	 * @return SearchPathSingleObject
	 */
	public SearchPathSingleObject getObjectPath();
	
	/**
	 * Returns the specification for the current request
	 * 
	 * @return AsynchSpecification
	 */
	public AsynchSpecification getSpecification();
	
	/**
	 * Updates the specification of the current request
	 * 
	 * @param String specContents
	 * @exception NorbeviaViewerException 
	 */
	public void updateSpecificationContents(String specContents) throws NorbeviaViewerException;
	
	/**
	 * Return the specification type for the current request
	 * 
	 * @return String
	 */
	public String getSpecificationType();
	
	/**
	 * Returns the parameter value manager which handles prompting.
	 * 
	 * @return ParameterValueManager
	 */
	public ParameterValueManager getParameterValueManager();
	
	/**
	 * Returns the option manager.
	 * 
	 * @return OptionManager
	 */
	public OptionManager getOptionManager();
	
	/**
	 * Returns the action requested by the client
	 * 
	 * @return String
	 */
	public String getAction();	
	
	/**
	 * Returns the action specification.
	 * 
	 * @return String
	 */
	public String getActionSpecification();
	
	/**
	 * Returns the response format.
	 * 
	 * @return String
	 */
	public String getResponseFormat();
	
	/**
	 * Retrieves the value of a form field by its name
	 * 
	 * @param String formFieldName
	 * @return String formFieldValue
	 */
	public String getFormFieldAsString(String formFieldName);
	
	/**
	 * removeFormField
	 * 
	 * @param String name
	 */
	public void removeFormField(String name);
	
	/**
	 * Parse the passed in value, then set the form field to the value given the name
	 * 
	 * @param String strValue
	 * @param String formFieldName
	 */
	public void setFormFieldFromString(String strValue, String formFieldName);
	
	/**
	 * Parse the passed in value, then set the form field to the value given the name
	 * the boolean determines if we need to override it from the server
	 * 
	 * @param String strValue
	 * @param String formFieldName
	 * @param boolean overrideServerSetting
	 */
	public void setFormFieldFromString(String strValue, String formFieldName, boolean overrideServerSetting);
	
	/**
	 * Returns the capabilities
	 * 
	 * @return Capabilities
	 */
	public Capabilities getCapabilities();
	
	/**
	 * Returns the blacklist of UI elements to be hidden from the user.
	 * 
	 * @return NorbeviaViewerBlacklist
	 */
	public NorbeviaViewerBlacklist getUIBlacklist();
	
	/**
	 * Returns the system parameters
	 * 
	 * @return NorbeviaViewerSystemParams
	 */
	public NorbeviaViewerSystemParams getSystemParams();
	
	/**
	 * Returns a user preference of the given name.
	 * 
	 * @param String prefName
	 * @return String prefValue
	 */
	public String getUserPreference(String prefName);
	
	/**
	 * Returns the value of an environment variable.
	 * 
	 * @param String varName
	 * @return String varValue
	 */
	public String getEnvironmentVariable(String varName);
	
	/**
	 * Returns all the form fields of the http request
	 * 
	 * @return NameValuePair[]
	 */
	public NameValuePair[] getFormFields();
	
	/**
	 * Gets the bus envelope from the SDK
	 *
	 * @return BIBusEnvelope
	 */
	public BIBusEnvelope getBusEnvelope();
	
	/**
	 * Returns the current session manager to deal with running report sessions.
	 * 
	 * @return NorbeviaViewerSessionManager
	 */
	public NorbeviaViewerSessionManager getSessionManager();

	/**
	 * Returns the root of the web content directory
	 * 
	 * @return String
	 */
	public String getWebContentRoot();
	
	/**
	 * Returns the debug logger
	 * 
	 * @return DebugLogger
	 */
	public DebugLogger getDebugLogger();

	/**
	 * Returns true if viewer is being used in ajax mode
	 * 
	 * @return boolean
	 */
	public boolean useAjax();
	
	/**
	 * Returns true if viewer is being used in BUX
	 * 
	 * @return boolean
	 */
	public boolean isBUX();
	
	/**
	 * Gets the transient spec for the current state.
	 * 
	 * @return TransientSpec
	 */
	public TransientSpec getTransientSpec();
	
	/**
	 * Gets the cleanup list
	 * 
	 * @return List<ServerConnection>
	 */
	public List getCleanupList();
	
	/**
	 * addToCleanupList
	 * 
	 * @param connection
	 */
	public void addToCleanupList(ServerConnection connection);
	
	/**
	 * getAttachmentInputStream
	 * @return InputStream
	 */
	public InputStream getAttachmentInputStream();
	
	/**
	 * setAttachmentInputStream
	 * @param strm
	 */
	public void setAttachmentInputStream(InputStream strm);
	
	/**
	 * getIPFLogger
	 * 
	 * @return IPFLogger
	 */
	public IPFLogger getIPFLogger();
	
	/**
	 * addObject
	 * 
	 * @param key
	 * @param obj
	 */
	public void addObject(String key, Object obj);
	
	/**
	 * getObject
	 * 
	 * @param key
	 * @return Object
	 */
	public Object getObject(String key);
	
	/**
	 * @return true if the current mode is accessible mode
	 */
	public boolean isAccessibleMode();
	
	/**
	 * @return true if the Flash chart option is disabled.
	 */
	public boolean isFlashChartOptionDisabled();
	
	/**
	 * Returns the default value of the Flash chart option.
	 */
	public boolean getDefaultFlashChartOptionValue();
	
	/**
	 * Returns the VisCoach mode
	 * 
	 * @return int
	 * 
	 */
	public int getVisCoachMode();

	/**
	 * @return true if parameters need CAF protection.
	 * 
	 */
	public boolean doParametersNeedCafProtection();	

	/**
	 * Like updateSpecificationContents, this declares NorbeviaViewerException, which callers must
	 * catch or declare.
	 */
	public void setReportSpecification(String spec) throws NorbeviaViewerException; 
	/**
	 * This is a query with no arguments, and the interface declares no matching setter.
	 */
	public boolean isDroppingReportBUXAction();
	
	/**
	 * It receives the whole response envelope rather than individual cookie names or values.
	 */
	public void setSetCookiesFromSOAPResponse(BIBusEnvelope busResponse);
	public FragmentState getFragmentState();

	/**
	 * It takes no arguments and returns nothing, so any effect stays within the state object.
	 */
	public void initializeXslRunOptions();
	
	/**
	 * It is paired with setAllowSpecModification below, which takes the same boolean.
	 */
	public boolean getAllowSpecModification();
	public void setAllowSpecModification(boolean modify);
	/**
	 * Implementations must declare this method with exactly this spelling to satisfy the
	 * interface.
	 */
	public void setParmaeterValueManager(ParameterValueManager paramManager);
	
	/**
	 * There is no throws clause, so implementations cannot throw checked exceptions from it.
	 */
	public void releaseConnections();
	
}
