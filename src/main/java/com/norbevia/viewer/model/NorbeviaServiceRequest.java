package com.norbevia.viewer.model;

import com.norbevia.developer.schemas.bibus._3.AsynchSpecification;
import com.norbevia.developer.schemas.bibus._3.CAMPassport;
import com.norbevia.developer.schemas.bibus._3.NameValue;
import com.norbevia.developer.schemas.bibus._3.Option;
import com.norbevia.developer.schemas.bibus._3.ParameterValue;
import com.norbevia.developer.schemas.bibus._3.RunOptionEnum;
import com.norbevia.developer.schemas.bibus._3.Specification;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.rap.controller.NorbeviaServiceOptions;
import com.norbevia.rap.controller.NorbeviaServiceResponse;
import com.norbevia.rap.controller.INorbeviaServiceRequest;
import com.norbevia.rap.exceptions.NorbeviaServiceRequestAuthException;
import com.norbevia.rap.exceptions.NorbeviaServiceRequestException;
import com.norbevia.rap.exceptions.NorbeviaServiceRequestWorkingStatusException;
import com.norbevia.rap.utility.XMLUtility;
import com.norbevia.viewer.action.ActionHelper;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.marshallers.AsynchSpecificationMarshaller;
import com.norbevia.viewer.model.marshallers.ConversationMarshaller;
import com.norbevia.viewer.model.marshallers.IArgumentMarshaller;
import com.norbevia.viewer.model.marshallers.OptionMarshaller;
import com.norbevia.viewer.model.marshallers.ParameterValuesMarshaller;
import com.norbevia.viewer.utility.Protect;
import com.norbevia.xts.ext.XTSExt;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * This class provides methods for performing a Norbevia service request. It is responsible for handling the RAP request cache and the RAP continue (rapWait) logic. <br/>
 * 
 * RAP Continue Logic: 
 * <ul> 
 * <li>Before a request, the current tracking is remembered and replaced by the RAP tracking stored in the state (or removed if there is none).</li>
 * <li>Runs the appropriate request, returning a NorbeviaServiceResponse if successful, or throwing a NorbeviaServiceRequestWorkingStatusException if the request is still working or prompting. All responses from a
 * request are cached in a form field.</li>
 * <li>If the request is not complete and rapWait is not disabled, the rapWait form field is set to true (unless prompting) and the current tracking and conversation are stored as mainTracking and
 * mainConversation. Then the NorbeviaServiceRequestWorkingStatusException is thrown.</li>
 * <li>When rapWait is set, the next request continues the conversation with a wait request and, once complete, runs getOutput if the response processor needs it.</li>
 * <li>After the request, the mainTracking and mainConversation are restored to the state.</li>
 * </ul>
 */
public class NorbeviaServiceRequest implements INorbeviaServiceRequest {
	/**
	 * form field that marks a RAP request which is still waiting and must be continued
	 */
	public final static String RAP_WAIT = "rapWait";
	/**
	 * form field holding the cached RAP responses, keyed by specification
	 */
	public final static String RAP_REQUEST_CACHE = "rapRequestCache";
	/**
	 * RAP timing event key
	 */
	public final static String RAP_TIMING_KEY = "RAP";

	/**
	 * cache entry property that contains the entry type
	 */
	private final static String CACHE_ENTRY_TYPE_PROPERTY = "type";
	/**
	 * cache entry property that contains the entry value
	 */
	private final static String CACHE_ENTRY_VALUE_PROPERTY = "value";

	/**
	 * cache entry type for a successful response entry
	 */
	private final static String CACHE_ENTRY_TYPE_RESPONSE = "response";

	/**
	 * cache entry type for an exception response entry
	 */
	private final static String CACHE_ENTRY_TYPE_EXCEPTION = "exception";

	private final static String RAP_TRACKING = "RAP_TRACKING";
	private final static String RAP_PARAMETER_MANAGER = "RAP_PARAMETER_MANAGER";

	private INorbeviaViewerState state = null;
	private NorbeviaViewerServiceFactory serviceFactory = null;

	private String mainTracking = "";

	private ParameterValueManager parameterValueManager = null;

	/**
	 * Constructs a NorbeviaServiceRequest object.
	 * 
	 * @param state
	 *            the working state for this request and successive requests of this object.
	 * @param serviceFactory
	 *            the NorbeviaViewerServiceFactory that provides the service from which this object will perform requests.
	 */
	public NorbeviaServiceRequest(INorbeviaViewerState state, NorbeviaViewerServiceFactory serviceFactory) {
		this.state = state;
		this.serviceFactory = serviceFactory;
		// There are three sources for the parameter values. The first is the manager already
		// stored in the state by an earlier request. The second is a new manager seeded from the
		// conversation's parameters and stored for later requests; this is used only when
		// ui.conversation is non-empty and cv.reUseConversationParameterValues is not "false".
		// Otherwise the state's own manager is used directly.
		if (state.getObject(RAP_PARAMETER_MANAGER) != null) {
			this.parameterValueManager = (ParameterValueManager) state.getObject(RAP_PARAMETER_MANAGER);
		} else if (state.getFormFieldAsString("ui.conversation").length() > 0 && !"false".equals(state.getFormFieldAsString("cv.reUseConversationParameterValues"))) {
			this.parameterValueManager = new ParameterValueManager();
			ParameterValue[] convParameters = state.getConversation().getParameters();
			ActionHelper.addMissingParameterValuesToParameterManager(convParameters, this.parameterValueManager);

			state.addObject(RAP_PARAMETER_MANAGER, this.parameterValueManager);
		} else {
			this.parameterValueManager = state.getParameterValueManager();
		}
	}

	/**
	 * Executes the provided specification using getparameters in the Norbevia Service layer.
	 * 
	 * @param reportSpecification
	 *            the specification to be run.
	 * @param options
	 *            the option objects to be used to run the specification. See {@link NorbeviaServiceOptions}.
	 * @return a {@link NorbeviaServiceResponse} object if request is completed successfully.
	 * @throws NorbeviaServiceRequestException
	 *             if the response could not be processed.
	 */
	public NorbeviaServiceResponse runGetParametersSpecification(String reportSpecification, NorbeviaServiceOptions options) throws NorbeviaServiceRequestException {
		// These public entry points wrap one request: prepare the tracking, run, then restore the
		// tracking and conversation. If a wait or error exception is thrown, the restore step is
		// skipped.
		prepareForRAPRequest();
		NorbeviaServiceResponse response = runGetParametersSpecification(reportSpecification, options, ResponseProcessor.getparameters);
		rapRequestFinished();
		return response;
	}

	/**
	 * Executes the provided specification using Metadata in the Norbevia Service layer.
	 * 
	 * @param metadataSpecification
	 *            the specification to be run.
	 * @param options
	 *            the option objects to be used to run the specification. See {@link NorbeviaServiceOptions}.
	 * @return a {@link NorbeviaServiceResponse} object if request is completed successfully.
	 * @throws NorbeviaServiceRequestException
	 *             if the response could not be processed.
	 */
	public NorbeviaServiceResponse runMetadataSpecification(String metadataSpecification, NorbeviaServiceOptions options) throws NorbeviaServiceRequestException {
		prepareForRAPRequest();
		NorbeviaServiceResponse response = runReportSpecification(metadataSpecification, options, ResponseProcessor.metadata);
		rapRequestFinished();
		return response;
	}

	/**
	 * Executes the provided specification in the Norbevia Service layer.
	 * 
	 * @param reportSpecification
	 *            the specification to be run.
	 * @param options
	 *            the option objects to be used to run the specification. See {@link NorbeviaServiceOptions}.
	 * @return a {@link NorbeviaServiceResponse} object if request is completed successfully.
	 * @throws NorbeviaServiceRequestException
	 *             if the response could not be processed.
	 */
	public NorbeviaServiceResponse runReportSpecification(String reportSpecification, NorbeviaServiceOptions options) throws NorbeviaServiceRequestException {
		prepareForRAPRequest();
		NorbeviaServiceResponse response = runReportSpecification(reportSpecification, options, ResponseProcessor.specification);
		rapRequestFinished();
		return response;
	}

	/**
	 * Prepares the state and environment to be suitable for execution by a NorbeviaServiceRequest or subclass.
	 */
	private void prepareForRAPRequest() {
		if (state.getDebugLogger() != null) {
			// The RAP timed event is ended for the length of the request and restarted in
			// rapRequestFinished.
			state.getDebugLogger().endTimedEvent(RAP_TIMING_KEY);
		}

		// During a wait continuation, m_tracking is left as it is because it belongs to the
		// conversation being continued. Only a fresh request saves the caller's tracking in
		// mainTracking and swaps in the RAP tracking, or removes m_tracking so the request starts
		// without one.
		if (state.getFormFieldAsString(RAP_WAIT).length() == 0) {
			if (this.state.getBusEnvelope().getFormValue("m_tracking") != null) {
				mainTracking = this.state.getBusEnvelope().getFormValue("m_tracking");
			}
			if (state.getObject(RAP_TRACKING) != null) {
				state.setFormFieldFromString("m_tracking", (String) state.getObject(RAP_TRACKING));
			} else {
				state.removeFormField("m_tracking");
			}
		}
	}

	/**
	 * Finishes the executed rap request by returning the state and environment to what it was before the NorbeviaService request by cleaning up form fields and ensuring the appropriate tracking is set and a timer event
	 * is running.
	 * 
	 */
	private void rapRequestFinished() {
		// The mainTracking form field is written by setWaitState on an earlier wait round and
		// takes precedence over this object's mainTracking. The form fields survive between
		// requests, while this object's value is only set by prepareForRAPRequest on a fresh
		// request.
		if (state.getFormFieldAsString("mainTracking").length() > 0) {
			state.setFormFieldFromString("m_tracking", state.getFormFieldAsString("mainTracking"));
			state.removeFormField("mainTracking");
		} else if (mainTracking != null && mainTracking.length() > 0) {
			state.setFormFieldFromString("m_tracking", mainTracking);
		}

		// The caller's conversation saved before the first wait round is put back. Removing the
		// field lets the next wait sequence save its own.
		if (state.getFormFieldAsString("mainConversation").length() > 0) {
			state.setFormFieldFromString("ui.conversation", state.getFormFieldAsString("mainConversation"));
			state.removeFormField("mainConversation");
		}

		if (state.getDebugLogger() != null) {
			state.getDebugLogger().startTimedEvent(RAP_TIMING_KEY, RAP_TIMING_KEY, RAP_TIMING_KEY);
		}
	}

	/**
	 * Initializes the state to facilitate being in a wait state, which involves storing the tracking and conversation until we are no longer waiting. Nothing is stored while prompting.
	 * 
	 * @param soapResponse
	 *            the SOAPResponse object containing the status of the in-between request.
	 */
	private void setWaitState(SOAPResponse soapResponse) {
		String sStatus = soapResponse.getStatus();
		// Prompting does not set rapWait, so the next call runs the specification again instead of
		// sending a wait request.
		if (!"prompting".equals(sStatus)) {
			state.setFormFieldFromString("rapWait", Boolean.TRUE.toString());

			// Only the first wait round records the caller's tracking and conversation. Later
			// rounds find the fields filled and keep the original values rather than the tracking
			// of the RAP conversation.
			if (state.getFormFieldAsString("mainTracking").length() == 0 && state.getBusEnvelope().getFormValue("m_tracking") != null) {
				state.setFormFieldFromString("mainTracking", state.getBusEnvelope().getFormValue("m_tracking"));
			}
			if (state.getFormFieldAsString("mainConversation").length() == 0 && state.getBusEnvelope().getFormValue("ui.conversation") != null) {
				state.setFormFieldFromString("mainConversation", state.getBusEnvelope().getFormValue("ui.conversation"));
			}
		}
	}

	/**
	 * Runs a specification with runSpecification, using the provided ResponseProcessor to build the request and process the response.
	 * 
	 * @param reportSpecification
	 *            the specification to run
	 * @param options
	 *            the options to run the specification with.
	 * @param responseProcessor
	 *            the object that handles the process of getting the specification returned to the process.
	 * @return the NorbeviaServiceResponse object from processing the request to run the specification, or null if the request is not complete and rapWait is disabled.
	 * @throws NorbeviaServiceRequestException
	 *             if the response could not be processed.
	 */
	private NorbeviaServiceResponse runReportSpecification(String reportSpecification, NorbeviaServiceOptions options, ResponseProcessor responseProcessor) throws NorbeviaServiceRequestException {
		SOAPResponse soapResponse = null;
		// The cache key is the whole specification string, and the cache is checked before
		// rapWait. A specification answered earlier, including one that failed, is served from the
		// cache and never sends a new request or continues a wait.
		NorbeviaServiceResponse rv = getFromCache(reportSpecification);

		if (rv != null) {
			return rv;
		}

		try {
			if (state.getFormFieldAsString(RAP_WAIT).length() > 0) {
				rv = continueRequest(responseProcessor);
				addToCache(reportSpecification, rv);
				return rv;
			}

			IArgumentMarshaller[] arguments = this.initializeRunReportSpecification(reportSpecification, options, responseProcessor);

			INorbeviaViewerRequest rsRequest = serviceFactory.getService(NorbeviaViewerServiceFactory.REPORTSERVICEREQUEST);
			// The request is flagged as trusted only when the user has the canUseDashboardViewer
			// capability.
			boolean trustedRequest = this.state.getCapabilities().hasCapability("canUseDashboardViewer");
			NorbeviaViewerRequest request = new NorbeviaViewerRequest("runSpecification", state, arguments, "session", trustedRequest);

			soapResponse = rsRequest.executeRequest(request);

			if (isActionRequestComplete(soapResponse)) {
				rv = responseProcessor.processResponse(soapResponse);

				addToCache(reportSpecification, rv);
				// use the soapResponse tracking value so that we set what tracking the caller should set, don't modify the resultant state here
				setTrackingInState(soapResponse);
				// Connections are released only once a request is complete. A wait keeps them for
				// the continuation.
				state.releaseConnections();
				return rv;
			} else {

				// With rapWait disabled, null is returned. No wait state is stored, and nothing is
				// added to the cache.
				if (options != null && options.getRapWaitDisabled()) {
					// rapWait disabled: nothing to return yet
					return null;
				}
				setWaitState(soapResponse);
				throw new NorbeviaServiceRequestWorkingStatusException(soapResponse);
			}

		} catch (NorbeviaViewerException e) {
			if (e.getFaultEnvelope() != null && state.getDebugLogger() != null) {
				state.getDebugLogger().log(e.getFaultEnvelope(), "fault.xml", false, null);
			}
			if (NorbeviaViewerDispatcherHandlerState.isAuthenticationFaultEnvelope(e.getFaultEnvelope())) {
				if (state.getDebugLogger() != null) {
					// rapRequestFinished is skipped when an exception propagates, so this path
					// restarts the RAP timed event itself.
					state.getDebugLogger().startTimedEvent(RAP_TIMING_KEY, RAP_TIMING_KEY, RAP_TIMING_KEY);
				}
				throw new NorbeviaServiceRequestAuthException(e);

			}

			// A non-authentication fault does not propagate. Its message is cached, rapWait is
			// cleared so the next call does not continue a failed conversation, and an empty
			// response is returned. Later calls with the same specification also get an empty
			// response from the cache. If the message is null, the cached value is null,
			// getFromCache ignores the entry, and the request runs again.
			rv = new NorbeviaServiceResponse();
			addToCache(reportSpecification, e);
			state.setFormFieldFromString(RAP_WAIT, "");
			state.releaseConnections();
			return rv;
		} catch (DocumentException e) {
			if (state.getDebugLogger() != null) {
				// Same as the authentication path: restart the RAP timing, because
				// rapRequestFinished will not run.
				state.getDebugLogger().startTimedEvent(RAP_TIMING_KEY, RAP_TIMING_KEY, RAP_TIMING_KEY);
			}
			throw new NorbeviaServiceRequestException(e);
		}
	}

	/**
	 * The conversation context is stored under RAP_TRACKING only when the response carries a
	 * tracking element with a conversation context and a passport; otherwise the tracking from an earlier request
	 * stays. The value passed to Protect.cafaction is built from the passport id and the
	 * web64-encoded context, and prepareForRAPRequest puts it into m_tracking on the next fresh
	 * request.
	 */
	private void setTrackingInState(SOAPResponse soapResponse) {
		CAMPassport passport = soapResponse.getCAMPassport();
		Element trackingNode = soapResponse.getBusEnvelope().getTracking();
		if (trackingNode != null) {
			Element conversationContextNode = trackingNode.element(BIBusEnvelope.BUS_CONVERSATION_CONTEXT);
			String sTracking = "";
			if (conversationContextNode != null && passport != null) {
				sTracking = conversationContextNode.asXML();
				this.state.addObject(RAP_TRACKING, Protect.cafaction("sign_wrap_setpassportid_" + passport.getId(), XTSExt.web64encode(sTracking, true)));
			}
		}
	}

	private IArgumentMarshaller[] initializeRunReportSpecification(String reportSpecification, NorbeviaServiceOptions options, ResponseProcessor responseProcessor) throws NorbeviaViewerException {
		// The argument order is fixed: asynch specification, parameter values, then options.
		IArgumentMarshaller[] arguments = new IArgumentMarshaller[3];

		NorbeviaViewerReportSpecificationFactory specificationFactory = new NorbeviaViewerReportSpecificationFactory();

		AsynchSpecification asynchSpecification;

		asynchSpecification = specificationFactory.load(responseProcessor.getAsyncSpecificationString());

		Specification specification = new Specification();
		specification.set_value(reportSpecification);
		asynchSpecification.setValue(specification);

		arguments[0] = new AsynchSpecificationMarshaller(asynchSpecification);

		arguments[1] = new ParameterValuesMarshaller(parameterValueManager.toArray());

		OptionManager optionManager = new OptionManager();
		optionManager.addOption("run.promptFormat", "HTMLFragment");
		optionManager.addOption("run.xslURL", "sa.xsl");
		if (NorbeviaViewerDispatcherHandlerState.isMasters()) {
			// With isMasters(), a zero primary wait threshold is requested.
			optionManager.addOption("asynch.primaryWaitThreshold", "0");
		}
		String cvId = state.getFormFieldAsString("cv.id");
		if (cvId.length() != 0) {
			NameValue nValue = new NameValue();
			nValue.setName("NorbeviaViewerID");
			nValue.setValue(cvId);
			// A non-empty cv.id is passed as the NorbeviaViewerID XSL parameter.
			optionManager.newRunOptionNameValueArray(RunOptionEnum.xslParameters, new NameValue[] { nValue });
		}

		// Without options, the output format is XML. With options, rawXML is added before the
		// caller's options, and run.prompt=false is added after them.
		if (options == null) {
			optionManager.addOption("run.outputFormat", "XML");
		} else {
			if (optionManager.getOption("run.outputFormat") == null) {
				optionManager.addOption("run.outputFormat", "rawXML");
			}

			for (Map.Entry<String, String> option : options.getOptions()) {
				optionManager.addOption(option.getKey(), option.getValue());
			}
		}
		optionManager.addOption("run.prompt", "false");

		arguments[2] = new OptionMarshaller(optionManager.toArray());
		return arguments;
	}

	private NorbeviaServiceResponse runGetParametersSpecification(String reportSpecification, NorbeviaServiceOptions options, ResponseProcessor responseProcessor) throws NorbeviaServiceRequestException {
		SOAPResponse soapResponse = null;
		NorbeviaServiceResponse rv = getFromCache(reportSpecification);

		if (rv != null) {
			return rv;
		}

		try {
			if (state.getFormFieldAsString(RAP_WAIT).length() > 0) {
				rv = continueRequest(responseProcessor);
				addToCache(reportSpecification, rv);
				return rv;
			}

			IArgumentMarshaller[] arguments = this.initializeRunReportSpecification(reportSpecification, options, responseProcessor);

			INorbeviaViewerRequest rsRequest = serviceFactory.getService(NorbeviaViewerServiceFactory.REPORTSERVICEREQUEST);
			NorbeviaViewerRequest request = new NorbeviaViewerRequest("getParametersSpecification", state, arguments, "session", state.isBUX());

			soapResponse = rsRequest.executeRequest(request);

			if (isActionRequestComplete(soapResponse)) {
				rv = responseProcessor.processResponse(soapResponse);
				addToCache(reportSpecification, rv);
				setTrackingInState(soapResponse);
				return rv;
			} else {
				setWaitState(soapResponse);
				throw new NorbeviaServiceRequestWorkingStatusException(soapResponse);
			}
		} catch (NorbeviaViewerException e) {
			if (e.getFaultEnvelope() != null && state.getDebugLogger() != null) {
				state.getDebugLogger().log(e.getFaultEnvelope(), "fault.xml", false, null);
			}
			if (NorbeviaViewerDispatcherHandlerState.isAuthenticationFaultEnvelope(e.getFaultEnvelope())) {
				throw new NorbeviaServiceRequestAuthException(e);
			}

			rv = new NorbeviaServiceResponse();
			addToCache(reportSpecification, e);
			state.setFormFieldFromString(RAP_WAIT, "");
			return rv;
		} catch (DocumentException e) {
			throw new NorbeviaServiceRequestException(e);
		}
	}

	private boolean isActionRequestComplete(SOAPResponse soapResponse) {
		String sStatus = soapResponse.getStatus();
		// Every status other than these three counts as complete, including a null or unknown
		// status.
		return (!"working".equals(sStatus) && !"stillWorking".equals(sStatus) && !"prompting".equals(sStatus));
	}

	private NorbeviaServiceResponse continueRequest(ResponseProcessor responseProcessor) throws NorbeviaViewerException, DocumentException, NorbeviaServiceRequestException {
		SOAPResponse soapResponse = doInteruptRequest();

		if (isActionRequestComplete(soapResponse)) {
			// rapWait is cleared before the response is processed, so an exception thrown while
			// processing does not make the next call continue the same wait.
			state.setFormFieldFromString(NorbeviaServiceRequest.RAP_WAIT, "");

			// run getOutput first when the response processor needs the output
			return responseProcessor.processResponse(responseProcessor.getOutput() ? this.getOutput(soapResponse) : soapResponse);
		} else {
			setWaitState(soapResponse);
			throw new NorbeviaServiceRequestWorkingStatusException(soapResponse);
		}
	}

	/**
	 * Runs a wait request passing in the conversation of the state.
	 * 
	 * @return a SOAPResponse object representing the result of the wait request
	 * @throws NorbeviaViewerException
	 */
	private SOAPResponse doInteruptRequest() throws NorbeviaViewerException {
		IArgumentMarshaller[] arguments = new IArgumentMarshaller[3];
		// The wait request continues the conversation held in the state. It sends no parameter
		// values and no options, with absolute affinity.
		arguments[0] = new ConversationMarshaller(state.getConversation());

		arguments[1] = new ParameterValuesMarshaller(new ParameterValue[0]);

		arguments[2] = new OptionMarshaller(new Option[0]);

		String sAffinity = "absolute";

		INorbeviaViewerRequest rsRequest = serviceFactory.getService(NorbeviaViewerServiceFactory.REPORTSERVICEREQUEST);
		return rsRequest.executeRequest("wait", state, arguments, sAffinity);

	}

	private SOAPResponse getOutput(SOAPResponse response) throws NorbeviaViewerException {
		IArgumentMarshaller[] arguments = new IArgumentMarshaller[3];
		arguments[0] = new ConversationMarshaller(response.getConversation());
		arguments[1] = new ParameterValuesMarshaller(new ParameterValue[0]);
		arguments[2] = new OptionMarshaller(new Option[0]);
		String sAffinity = "absolute";

		INorbeviaViewerRequest rsRequest = serviceFactory.getService(NorbeviaViewerServiceFactory.REPORTSERVICEREQUEST);
		// The finished response, not the state, is the request context here. Its conversation is
		// the one whose output is fetched.
		return rsRequest.executeRequest("getOutput", response, arguments, sAffinity);
	}

	/**
	 * Gets a {@link NorbeviaServiceResponse} for the specified request key using the RAP_REQUEST_CACHE cache.
	 * 
	 * @param key
	 *            the request key
	 * @return the cached response, an empty response for a cached exception, or null if nothing is cached
	 * @throws NorbeviaServiceRequestException
	 */
	private NorbeviaServiceResponse getFromCache(String key) throws NorbeviaServiceRequestException {
		// The cache is a web64-encoded JSON object held in a form field. An empty field means
		// there is no cache. Any decode, parse or cast failure becomes a
		// NorbeviaServiceRequestException.
		String cacheString = state.getFormFieldAsString(RAP_REQUEST_CACHE);
		if (cacheString.length() == 0) {
			return null;
		}

		try {
			JSONObject cache = JSONObject.parse(XTSExt.web64decode(cacheString, true));
			if (cache == null)
				return null;

			JSONObject entry = (JSONObject) cache.get(key);
			if (entry == null)
				return null;

			String entryType = (String) entry.get(CACHE_ENTRY_TYPE_PROPERTY);
			String entryValue = (String) entry.get(CACHE_ENTRY_VALUE_PROPERTY);
			if (entryValue == null)
				return null;
			if (CACHE_ENTRY_TYPE_RESPONSE.equals(entryType))
				return NorbeviaServiceResponse.parse(entryValue);
			else {
				// An exception entry gives back an empty response. The cached message is not
				// restored into it.
				NorbeviaServiceResponse rv = new NorbeviaServiceResponse();

				return rv;
			}
		} catch (Exception e) {
			throw new NorbeviaServiceRequestException(e);
		}
	}

	/**
	 * Adds an entry to the request cache
	 * 
	 * @param key
	 *            the request key
	 * @param response
	 *            the response to cache
	 * @throws NorbeviaServiceRequestException
	 */
	private void addToCache(String key, NorbeviaServiceResponse response) throws NorbeviaServiceRequestException {
		addToCache(key, response.toJSONString(), CACHE_ENTRY_TYPE_RESPONSE);
	}

	/**
	 * Adds entry to the request cache using the raw entry value and type
	 * 
	 * @param key
	 *            the request key
	 * @param value
	 *            the entry value
	 * @param entryType
	 *            the entry type
	 * @throws NorbeviaServiceRequestException
	 */
	@SuppressWarnings("unchecked")
	private void addToCache(String key, String value, String entryType) throws NorbeviaServiceRequestException {
		// This reads, modifies and writes back the whole cache. An entry with the same key
		// replaces the earlier one, and the form field grows with each distinct specification.
		String cacheString = state.getFormFieldAsString(RAP_REQUEST_CACHE);
		JSONObject cache = (JSONObject) (cacheString.length() == 0 ? new JSONObject() : null);
		try {
			if (cache == null)
				cache = JSONObject.parse(XTSExt.web64decode(cacheString, true));
			JSONObject entry = new JSONObject();
			entry.put(CACHE_ENTRY_TYPE_PROPERTY, entryType);
			entry.put(CACHE_ENTRY_VALUE_PROPERTY, value);
			cache.put(key, entry);
			state.setFormFieldFromString(NorbeviaServiceRequest.RAP_REQUEST_CACHE, XTSExt.web64encode(cache.toString(), true));
		} catch (IOException e) {
			throw new NorbeviaServiceRequestException(e);
		}
	}

	/**
	 * Adds an exception response entry to the cache
	 * 
	 * @param key
	 *            the request key
	 * @param exception
	 *            the exception whose message is cached
	 * @throws NorbeviaServiceRequestException
	 */
	@SuppressWarnings("unchecked")
	private void addToCache(String key, Exception exception) throws NorbeviaServiceRequestException {
		addToCache(key, exception.getMessage(), CACHE_ENTRY_TYPE_EXCEPTION);
	}

	/**
	 * Response Processor Constants that represent the method of extracting the response from the RAP system, which differ based on whether a report specification, getparameters or a metadata specification was run.
	 */
	public enum ResponseProcessor {
		specification {
			@Override
			public NorbeviaServiceResponse processResponse(SOAPResponse soapResponse) throws DocumentException, NorbeviaServiceRequestException {
				NorbeviaServiceResponse response = new NorbeviaServiceResponse();
				Document document;
				Element soapBody = soapResponse.getBusEnvelope().getBody();
				@SuppressWarnings("unchecked")
				Element outputPage1 = (Element) soapBody.selectSingleNode(".//*[local-name()='outputPages']/*[local-name()='item']");

				response.setName(soapResponse.getBusEnvelope().getBody().getName());

				try {
					// If the page text is XML, it is returned as a DOM. If it is not well-formed,
					// the raw text is kept as the value.
					document = DocumentHelper.parseText(outputPage1.getText());
					response.setDOMValue(document.getRootElement());
				} catch (DocumentException e) {
					response.setValue(outputPage1.getText());
				}

				return response;

			}

			@Override
			public String getAsyncSpecificationString() {
				return "reportServiceReportSpecification";
			}

			@Override
			public boolean getOutput() {
				return true;
			}

		},
		getparameters {
			@SuppressWarnings("unchecked")
			@Override
			public NorbeviaServiceResponse processResponse(SOAPResponse soapResponse) throws DocumentException, NorbeviaServiceRequestException {
				NorbeviaServiceResponse response = new NorbeviaServiceResponse();
				Element soapBody = soapResponse.getBusEnvelope().getBody();
				List<Element> parametersResponse = XMLUtility.selectNodes(soapBody, ".//*[local-name()='details']//*[local-name()='parameters']/*[local-name()='item']");
				response.setName(soapResponse.getBusEnvelope().getBody().getName());

				// Parameters are keyed by name, so when names repeat the last one wins. When there
				// are no parameter items, the value is left unset. A serialization failure gives a
				// null value.
				if (parametersResponse != null && parametersResponse.size() > 0) {
					JSONObject jsonParams = new JSONObject();
					for (Element parameter : parametersResponse) {
						JSONObject jsonParam = new JSONObject();
						jsonParam.put("name", parameter.elementText("name"));
						jsonParam.put("type", parameter.elementText("type"));
						jsonParam.put("modelItem", parameter.elementText("modelFilterItem"));
						jsonParams.put(parameter.elementText("name"), jsonParam);
					}
					try {
						response.setValue(jsonParams.serialize());
					} catch (IOException e) {
						response.setValue(null);
					}
				}

				return response;
			}

			@Override
			public String getAsyncSpecificationString() {
				return "reportServiceReportSpecification";
			}

			@Override
			public boolean getOutput() {
				return true;
			}
		},
		metadata {
			@Override
			public NorbeviaServiceResponse processResponse(SOAPResponse soapResponse) throws DocumentException, NorbeviaServiceRequestException {
				Document document;
				NorbeviaServiceResponse response = new NorbeviaServiceResponse();
				Element soapBody = soapResponse.getBusEnvelope().getBody();
				@SuppressWarnings("unchecked")
				List<Element> metadataElement = XMLUtility.selectNodes(soapBody, ".//*[local-name()='details']//*[local-name()='item']//*[local-name()='metadata']");

				// Every metadata item must hold well-formed XML, or the DocumentException
				// propagates. If there are no metadata items, an exception is thrown instead of
				// returning an empty response.
				if (metadataElement.size() > 0) {
					int size = metadataElement.size();
					@SuppressWarnings("unchecked")
					ArrayList<Element> domValues = new ArrayList<Element>(size);
					for (int idx = 0; idx < size; idx++) {

						document = DocumentHelper.parseText(metadataElement.get(idx).getText());
						domValues.add(document.getRootElement());

					}

					response.setName(soapResponse.getBusEnvelope().getBody().getName());
					response.setDOMValues(domValues);
					return response;

				} else {
					throw new NorbeviaServiceRequestException(soapResponse);
				}
			}

			@Override
			public String getAsyncSpecificationString() {
				return "reportServiceMetadataSpecification";
			}

			@Override
			public boolean getOutput() {
				return false;
			}
		};

		public abstract NorbeviaServiceResponse processResponse(SOAPResponse soapResponse) throws DocumentException, NorbeviaServiceRequestException;

		public abstract String getAsyncSpecificationString();

		public abstract boolean getOutput();

	}
}
