package com.norbevia.viewer.controller.expeditor;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.util.NameValuePair;
import com.norbevia.viewer.action.INorbeviaViewerActionResponse;
import com.norbevia.viewer.controller.NorbeviaViewerDispatcherHandler;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.AsyncResponse;
import com.norbevia.viewer.model.NorbeviaViewerDispatcherHandlerState;
import com.norbevia.viewer.model.iWidget.IWidgetItemSet;
import com.norbevia.viewer.utility.DebugLogger;
import com.norbevia.viewer.utility.ZIPIUtility;
import com.norbevia.viewer.view.INorbeviaViewerOutputResponse;
import com.norbevia.viewer.view.OutputResponseHelper;
import com.ibm.cognos.pogo.zipi.ZipiTimer;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Saves a request's state and response in a static map under passport plus cv.delayedKey. Later
 * requests with cv.outputKey then poll, wait on or cancel that output instead of starting a new
 * run.
 */
public class NorbeviaViewerExpeditorDispatcherHandler extends NorbeviaViewerDispatcherHandler 
{
	//Key is a concatenation of the passportID and cv.delayedKey or cv.outputKey
	private static ConcurrentHashMap<String,DelayedOutput> _delayedOutputs=new ConcurrentHashMap<String,DelayedOutput>();

	/**
	 * These are static, so one pool, queue and map serve every handler instance.
	 */
	private static ThreadPoolExecutor _threadPool=null;
	private static SynchronousQueue<Runnable> _queue=new SynchronousQueue<Runnable>();
	private static DelayedOutputsCleanupThread _outputsCleanupThread = new DelayedOutputsCleanupThread();
	
	/**
	 * Thrown when another request owns or has taken over this key. handleException answers it
	 * without setting a fault.
	 */
	public class StopExecutionNorbeviaViewerException extends NorbeviaViewerException 
	{
		public static final long serialVersionUID = 1538200607134L;

		public StopExecutionNorbeviaViewerException(BIBusEnvelope faultEnvelope,String sErrorMessage,Exception exception)
		{
			super(faultEnvelope, sErrorMessage,exception);
		}				
	}
	
	@Override
	public void invokeImpl(MessageContext messageContext) {
		DebugLogger.logTrace("CVX handler called ");
		BIBusEnvelope biBusEnvelope = (BIBusEnvelope) messageContext
				.getProperty("request.envelope");
		
		// Only the exact value "false" moves the request to a pool thread. This thread then
		// returns without waiting for it.
		if (("false").equals(biBusEnvelope.getFormValue("cv.waitForResponse")))
		{
			// Removed before handoff, so the envelope the delegate processes no longer carries the
			// flag.
			biBusEnvelope.removeFormValue("cv.waitForResponse");
			DelegateNorbeviaViewerExpeditor delegate= new DelegateNorbeviaViewerExpeditor(this,messageContext);
			// _threadPool is assigned in start().
			_threadPool.execute(delegate);
		}
		else
		{			
			super.invokeImpl(messageContext);
		}
		DebugLogger.logTrace("CVX handler finished ");
	}	
		
	protected void preProcessMessageContext(MessageContext messageContext) throws NorbeviaViewerException 
	{	
		DebugLogger.logTrace("preProcessMessageContext function called ");
		
		BIBusEnvelope biBusEnvelope = (BIBusEnvelope) messageContext
				.getProperty("request.envelope");
		
		boolean widgetItemSet = ("true").equals(biBusEnvelope.getFormValue("widget.itemSet"));		

		// This runs first, so a duplicate key stops the request before any item set is processed.
		initDelayedOutput(biBusEnvelope);
		
		try
		{
			if (widgetItemSet)
				IWidgetItemSet.processItemSet(biBusEnvelope);
		}
		catch (IOException e)
		{
			throw this.createNorbeviaViewerException(messageContext, e);
		}
		
		// When both keys are present, cv.outputKey is dropped. getDelayedState then does not
		// resume a cached state, and the request runs as the one whose output is saved.
		if (biBusEnvelope.getFormValue("cv.delayedKey")!=null && biBusEnvelope.getFormValue("cv.outputKey") != null)
		{
			DebugLogger.logTrace("Input contained both cv.delayedKey and cv.outputKey", DebugLogger.TRACE_WARNING);
			biBusEnvelope.removeFormValue("cv.outputKey");
		}
		DebugLogger.logTrace("preProcessMessageContext function done ");
	}
	
	public NorbeviaViewerDispatcherHandlerState createDispatcherHandlerState(MessageContext messageContext) throws NorbeviaViewerException
	{
		DebugLogger.logTrace("createDispatcherHandlerState function called ");
		BIBusEnvelope biBusEnvelope = (BIBusEnvelope) messageContext
		.getProperty("request.envelope");
		
		NorbeviaViewerDispatcherHandlerState norbeviaViewerState = getDelayedState(messageContext, biBusEnvelope);	
		
		if (norbeviaViewerState == null)//If norbeviaViewerState exists, then we found a cached object, no need to create a new one.
		{
			norbeviaViewerState = super.createDispatcherHandlerState(messageContext);
			if (biBusEnvelope.getFormValue("cv.delayedKey") != null )//Check to determine if the response should be saved
			{
				String key = getOutputKey(biBusEnvelope);
				DelayedOutput delayedOutput = _delayedOutputs.get(key);
				if (delayedOutput != null)
				{
					//The state can only be set if the delayed output exists in the hash
					delayedOutput.setState(norbeviaViewerState);
					norbeviaViewerState.setDelayedOutput(delayedOutput);
					DebugLogger.logTrace("createDispatcherHandlerState function saved state ",key);
				}
			}
		}
		else
		{
			DebugLogger.logTrace("createDispatcherHandlerState function found cached state");	
		}
		
		DebugLogger.logTrace("createDispatcherHandlerState function done ");
		return norbeviaViewerState;
	}
	
	//Retrieves a state object from cache.
	private NorbeviaViewerDispatcherHandlerState getDelayedState(MessageContext messageContext, BIBusEnvelope biBusEnvelope) throws NorbeviaViewerException
	{
		DebugLogger.logTrace("getDelayedState function called ");
		NorbeviaViewerDispatcherHandlerState norbeviaViewerState = null;
		if (biBusEnvelope.getFormValue("cv.outputKey") != null)
		{
			String key = getOutputKey(biBusEnvelope);
			
			DebugLogger.logTrace("initOrGetDelayedOutput function returning cached output ",key);
			DelayedOutput delayedOutput = _delayedOutputs.get(key);			
			String action = biBusEnvelope.getFormValue("ui.action");
			// A "wait" poll never creates a placeholder; with no entry it gets no cached state.
			if (delayedOutput == null && !("wait".equals(action)))
			{
				//A delayedOutput may not have been created for this request.
				//Create a delayedOutput if one can't be found. This will prevent a chain of requests from being sent through 
				//the respondToIntermediateResponse function
				DebugLogger.logTrace("initOrGetDelayedOutput function asked to return delayedOutput but wasn't found in hash ",key,DebugLogger.TRACE_INFO);
				// A poll with no entry registers a STATUS_CANCEL_THREAD placeholder. If this
				// thread wins putIfAbsent, cv.outputKey is removed and the poll runs as a new
				// request. A later cv.delayedKey request for the same key then stops in
				// initDelayedOutput.
				DelayedOutput newDealyedOutput = new DelayedOutput(key);
				newDealyedOutput.setStatus(DelayedOutput.STATUS_CANCEL_THREAD);
				DelayedOutput existingDelayedOutput = _delayedOutputs.putIfAbsent(key, newDealyedOutput);
				
				if(existingDelayedOutput != null){
					delayedOutput = existingDelayedOutput;
				}
				else
				{
					biBusEnvelope.removeFormValue("cv.outputKey");
				}
			}			

			// This is set only when an entry already existed. A placeholder that this thread just
			// registered leaves it null.
			if (delayedOutput != null)
			{
				//If the action is "cancel" or "release", cancel the request.
				if (delayedOutput.isCancellingThread() == false)
				{
					// cancel and release only flag the entry, without taking its lock. The working
					// loop in handleResponse sees isCancelled and stops. Returning null makes a
					// new state answer this request.
					if ("cancel".equals(action) || "release".equals(action))
					{
						DebugLogger.logTrace("getDelayedState function cancelling/releasing request ",key);
						delayedOutput.setStatus(DelayedOutput.STATUS_CANCELLED);
						DebugLogger.logTrace("getDelayedState function done ");
						return null;
					}
		
					//Ensure the same state isn't running on more than one thread.
					try
					{
						// On ThreadLockNorbeviaViewerException the request gets lockFault.
						// handleRequest turns that into a "working" response instead of a fault.
						delayedOutput.lock(false);
					}
					catch (DelayedOutput.ThreadLockNorbeviaViewerException e)
					{
						//Marks the request as failed because of a lock fault
						biBusEnvelope.setFormField("lockFault", "true");
						//Pass on the cv.id of the cached state
						if(delayedOutput.getState() != null)
						{
							// Keeps the client on the cv.id of the cached state.
							biBusEnvelope.setFormField("cv.id", delayedOutput.getState().getFormFieldAsString("cv.id"));
						}
						DebugLogger.logTrace("getDelayedState function done ",delayedOutput.getKey());
						return null;
					}
					//The response may have timed-out while waiting for this thread to become free.
					if (_delayedOutputs.containsKey(key))
					{
						delayedOutput.incrementLifeCycle();
						
						norbeviaViewerState = delayedOutput.getState();
						if (norbeviaViewerState == null)
						{
							DebugLogger.logTrace("getDelayedState function no state found on delayedOutput ",key,DebugLogger.TRACE_ERROR);
							if (delayedOutput.getException() != null)
							{
								//If the state is null and there was an exception throw that exception.
								//This is to resolve an issue when poll is called after an exception
								//is thrown while building the state object.
								throw delayedOutput.getException();
							}
							throw new NorbeviaViewerException(biBusEnvelope, "No state object found for the requested output.", null);
						}
		
						writeJsonLogsToCM(norbeviaViewerState);
						
						//Make sure the response format passed in gets set
						if (biBusEnvelope.getFormValue("cv.responseFormat") != null)
						{
							// Set explicitly because mergeFormFields never overwrites a field that
							// is not empty.
							norbeviaViewerState.setFormFieldFromString("cv.responseFormat", biBusEnvelope.getFormValue("cv.responseFormat"));
						}
						if (norbeviaViewerState.getDebugLogger().isDebugEnabled())
						{
							if (norbeviaViewerState.getFormFieldAsString("cv.debugDirectory").length() > 0)
								biBusEnvelope.setFormField("cv.debugDirectory", norbeviaViewerState.getFormFieldAsString("cv.debugDirectory"));
							
							norbeviaViewerState.getDebugLogger().setRunLocation(biBusEnvelope);
							norbeviaViewerState.getDebugLogger().log(biBusEnvelope,"input.xml",true,"input");
						}
						if(delayedOutput.tryLockTimeExpired()){
							biBusEnvelope.setFormField("widget.reloadToolbar", "true");
						}					
		
						mergeFormFields(messageContext, biBusEnvelope,
								norbeviaViewerState);
					}
					else if (delayedOutput.isCancelled() == false)
					{
						//Edge condition of a cancel request unlocking the thread, then having this thread
						//lock the thread then fail the _delayedOutputs.containsKey(key) check since the cancelled
						//request will try and remove the delayedOutput. We shouldn't goto the else condition
						//when a cancelled request is removed from _delayedOutputs.
						DebugLogger.logTrace("getDelayedState function delayedOutput removed from hash before lock could be done ",key,DebugLogger.TRACE_WARNING);
						// No state is returned here, and finalCleanup unlocks only entries still
						// in _delayedOutputs, so the lock taken above has to be released now.
						delayedOutput.unlock();
					}
				}
			}
		}
		DebugLogger.logTrace("getDelayedState function done ");
		return norbeviaViewerState;
	}
	
	//Merges the values from the incoming request into the state. Values that don't already exist on 
	//the state will be copied.
	private void mergeFormFields(MessageContext messageContext,
			BIBusEnvelope biBusEnvelope,
			NorbeviaViewerDispatcherHandlerState norbeviaViewerState)
			throws NorbeviaViewerException
	{
		// State values win. An incoming field is copied only when the state's value is empty and
		// the name does not start with "_". Example: state cv.id "a" with incoming cv.id "b" stays
		// "a".
		DebugLogger.logTrace("mergeFormFields function called ");
		norbeviaViewerState.validateParameters(messageContext);

		List formFieldVars = biBusEnvelope.getFormFieldValues();

		ListIterator iterator = formFieldVars.listIterator();
		//loop through the form vars
		while (iterator.hasNext()) {
			NameValuePair formFieldVar = (NameValuePair) iterator.next();
			String formFieldName = formFieldVar.getName();
			String formFieldValue = formFieldVar.getValue();
			// An empty incoming value never clears a state field.
			if (formFieldValue.length()==0)
			{
				continue;
			}
			//Skips parameters that already exist in the state, and skips any parameters
			//that start with _
			if (norbeviaViewerState.getFormFieldAsString(formFieldName).length() == 0 && !formFieldName.startsWith("_"))
			{
				norbeviaViewerState.setFormFieldFromString(formFieldName, formFieldValue);
			}
		}
		DebugLogger.logTrace("mergeFormFields function done ");
	}

	private void initDelayedOutput(BIBusEnvelope biBusEnvelope) throws NorbeviaViewerException
	{
		DebugLogger.logTrace("initOrGetDelayedOutput function called ");
		if (biBusEnvelope.getFormValue("cv.delayedKey") != null )//Check to determine if the response should be saved
		{
			String key = getOutputKey(biBusEnvelope);
			DebugLogger.logTrace("initOrGetDelayedOutput function creating delayedOutput ",key);
			_outputsCleanupThread.startThread();

			DelayedOutput delayedOutput=new DelayedOutput(key);
			//Lock the thread here since the state can be created after this function _delayedOutput contains this object
			//but before a setActionResponse can be called
			delayedOutput.lock(true);
			// putIfAbsent lets exactly one request own a key. The loser unlocks its own copy,
			// which was never published, and stops.
			DelayedOutput existingDelayedOutput = _delayedOutputs.putIfAbsent(key, delayedOutput);
	
			if(existingDelayedOutput != null)
			{
				delayedOutput.unlock();

				// A STATUS_CANCEL_THREAD placeholder means a poll arrived first and is running the
				// report itself (see getDelayedState). The placeholder is dropped and this request
				// stops.
				if (existingDelayedOutput.isCancellingThread())
				{
					DebugLogger.logTrace("initOrGetDelayedOutput function report execution handled by iWidget http thread",key,DebugLogger.TRACE_INFO);
					DebugLogger.logTrace("Removed delayedOutput from hash ",key);
					_delayedOutputs.remove(key);
					throw new StopExecutionNorbeviaViewerException(biBusEnvelope,"Report execution handled by another thread.",null);
				}
				else
				{
					// Here another request owns the key. Its entry is left in place and this
					// request stops.
					logCacheInfo("duplicateKey", DebugLogger.getBaseDebugDirectory(biBusEnvelope));
					DebugLogger.logTrace("Duplicate key ",key,DebugLogger.TRACE_WARNING);
					throw new StopExecutionNorbeviaViewerException(biBusEnvelope,"Duplicate key, report execution handled by another thread.",null);
				}
			}
		}
		DebugLogger.logTrace("initOrGetDelayedOutput function done ");
	}
	
	@Override
	protected INorbeviaViewerActionResponse handleRequest(
			NorbeviaViewerDispatcherHandlerState norbeviaViewerState)

			throws NorbeviaViewerException
		{
		DebugLogger.logTrace("handleRequest function called ");
		INorbeviaViewerActionResponse response=null;
		DelayedOutput delayedOutput=norbeviaViewerState.getDelayedOutput();			
		// A cached poll returns the saved response, or rethrows the exception saved for this key.
		if (delayedOutput != null && delayedOutput.isGetDelayedOutput())
		{
			DebugLogger.logTrace("handleRequest function delayedOutput in cache found ",delayedOutput.getKey());

			if (delayedOutput.getException() != null)
			{
				//If there is an exception thrown re-throw that exception
				DebugLogger.logTrace("handleRequest function delayedOutput contained an expection ",delayedOutput.getKey(),DebugLogger.TRACE_ERROR);	
				throw delayedOutput.getException();
			}
			response = delayedOutput.getActionResponse();
			
			if (norbeviaViewerState.getDebugLogger() != null && norbeviaViewerState.getDebugLogger().isDebugEnabled())
				norbeviaViewerState.getDebugLogger().log(response.getBusEnvelope(),"response.xml",true,"cachedResponse");
			
			handleJUnitCachedOutput(response);
		}
		else if (("true").equals(norbeviaViewerState.getFormFieldAsString("lockFault")))
		{
			// Cleared from both the state and the envelope so the flag is acted on only once.
			DebugLogger.logTrace("handleRequest function thread lock fault detected, returning a 'working' response back to client. ",getOutputKey(norbeviaViewerState.getBusEnvelope()));
			norbeviaViewerState.removeFormField("lockFault");
			norbeviaViewerState.getBusEnvelope().removeFormValue("lockFault");
			//Send the client a working response rather than throwing an exception
			response = new AsyncResponse(norbeviaViewerState, norbeviaViewerState.getBusEnvelope(),null);
			((AsyncResponse)response).setStatus("working");
		}
		else
		{			
			response = super.handleRequest(norbeviaViewerState);			
		}
		DebugLogger.logTrace("handleRequest function done ");
		return response;
	}	
	
	// For JUnit testing
	private void handleJUnitCachedOutput(
			INorbeviaViewerActionResponse norbeviaViewerActionResponse)
	{
		// Runs only in masters mode; any reflection or comparison failure is ignored.
		if (NorbeviaViewerDispatcherHandlerState.isMasters())
			try {
				Class junitClass = Class.forName("junit.masters.MasterTestHelper");

				Method method = junitClass.getDeclaredMethod("compareResponse",
						new Class[] { INorbeviaViewerActionResponse.class });

				method.invoke(null, norbeviaViewerActionResponse);
			} catch (Exception exception) {
			}
	}

	/**
	 * For a saving entry the response is kept on the DelayedOutput and null is returned; polls
	 * read it later through handleRequest. Other requests go to the parent handler.
	 */
	protected INorbeviaViewerOutputResponse handleResponse(
		NorbeviaViewerDispatcherHandlerState norbeviaViewerState, INorbeviaViewerActionResponse norbeviaViewerActionResponse)
		throws NorbeviaViewerException {		
		DebugLogger.logTrace("handleResponse function called ");
		DelayedOutput delayedOutput=norbeviaViewerState.getDelayedOutput();
		INorbeviaViewerOutputResponse output=null;
		if (delayedOutput != null && delayedOutput.isSavingDelayedOutput())
		{				
			DebugLogger.logTrace("handleResponse function saving delayedOutput ",delayedOutput.getKey());	
			boolean debugLogs = norbeviaViewerState.getDebugLogger() != null && norbeviaViewerState.getDebugLogger().isDebugEnabled();
			delayedOutput.setActionResponse(norbeviaViewerActionResponse);
			
			boolean working=OutputResponseHelper.isWorking(norbeviaViewerActionResponse);
			if (working == false)
			{
				//Returned a complete response, reset the lifeCycle information
				delayedOutput.resetLifeCycle();
			}
			delayedOutput.setStatus(working ? DelayedOutput.STATUS_WORKING : DelayedOutput.STATUS_COMPLETE);
			if (debugLogs)
				norbeviaViewerState.getDebugLogger().logXML(norbeviaViewerState.getStateInfo(norbeviaViewerActionResponse),"viewerState.xml",true,"state");
			
			handleJUnitTesting(norbeviaViewerState,norbeviaViewerActionResponse);
			
			try
			{
				// Each pass releases and retakes the lock, so waiting polls can read the latest
				// saved response between server round trips. Status stays WORKING until a complete
				// response arrives or the entry is cancelled.
				while (working && (delayedOutput.isCancelled() == false))
				{
					delayedOutput.unlock();
					DebugLogger.logTrace("handleResponse function status is working ",delayedOutput.getKey());	
					delayedOutput.lock(true);
					
					if (debugLogs)
						norbeviaViewerState.getDebugLogger().setRunLocation(norbeviaViewerState.getBusEnvelope());

					// Connections are released before each round trip, and the tracking from the
					// last response goes into the next request.
					norbeviaViewerState.releaseConnections();
					//Update the tracking on the request with the tracking returned by the RS
					norbeviaViewerState.setFormFieldFromString("m_tracking", OutputResponseHelper.getTracking(norbeviaViewerActionResponse));
					//Override the current action, set by the input, and set it to wait to handle that request
					//rather than calling respondToIntermediateResponse from the thread
					norbeviaViewerState.setFormFieldFromString("ui.action", "wait");
					// This calls the parent handler rather than this override, so the
					// cached-response and lockFault branches are bypassed.
					norbeviaViewerActionResponse = super.handleRequest(norbeviaViewerState);		
					delayedOutput.setActionResponse(norbeviaViewerActionResponse);
					working=OutputResponseHelper.isWorking(norbeviaViewerActionResponse);
					
					if (working == false)
					{
						//Returned a complete response, reset the life cycle information
						delayedOutput.resetLifeCycle();
						delayedOutput.setStatus(DelayedOutput.STATUS_COMPLETE);
					}
					
					if (debugLogs)
						norbeviaViewerState.getDebugLogger().logXML(norbeviaViewerState.getStateInfo(norbeviaViewerActionResponse),"viewerState.xml",true,"state");	
					DebugLogger.logTrace("handleResponse function got response from working request ",delayedOutput.getKey());								
				}
			}
			catch (NorbeviaViewerException exception)
			{
				// A fault after a cancel becomes StopExecution, so handleException does not store
				// it as the saved result.
				if (delayedOutput.isCancelled())
				{
					throw new StopExecutionNorbeviaViewerException(norbeviaViewerState.getBusEnvelope(),"Report execution handled by another thread.",null);
				}
				else
				{
					DebugLogger.logTrace("handleResponse function fault from working loop ",delayedOutput.getKey(),DebugLogger.TRACE_ERROR);
					throw exception;
				}
			}
			
			if (delayedOutput.isCancelled())
			{
				delayedOutput.unlock();
				throw new StopExecutionNorbeviaViewerException(norbeviaViewerState.getBusEnvelope(),"Report execution handled by another thread.",null);
			}
			else
			{
				DebugLogger.logTrace("handleResponse function request complete ",delayedOutput.getKey());
			}
		}
		else
		{			
			DebugLogger.logTrace("handleResponse function iWidget http request ",delayedOutput == null ? "" : delayedOutput.getKey());
			output = super.handleResponse(norbeviaViewerState,
					norbeviaViewerActionResponse);
		}
		DebugLogger.logTrace("handleResponse function done ");
		return output;
	}

	public void setMessageContextProperties(
			INorbeviaViewerOutputResponse norbeviaViewerOutputResponse,
			MessageContext messageContext, BIBusEnvelope requestEnvelope,
			NorbeviaViewerDispatcherHandlerState state) throws Exception,
			PogoException 
	{
		// A saving entry writes nothing to the message context; its result is handed to later
		// polls instead.
		DebugLogger.logTrace("setMessageContextProperties function called");
		if (state.getDelayedOutput() == null)
		{
			super.setMessageContextProperties(norbeviaViewerOutputResponse, messageContext,
					requestEnvelope,state);
		}
		else
		{
			DebugLogger.logTraceDelayedOutput(state.getDelayedOutput());
			if (state.getDelayedOutput().isSavingDelayedOutput() == false)
			{
				super.setMessageContextProperties(norbeviaViewerOutputResponse, messageContext,
						requestEnvelope,state);
			}
		}
		DebugLogger.logTrace("setMessageContextProperties function done");
	}
	
	
	protected void handleConnectionCleanup(MessageContext messageContext,
			NorbeviaViewerDispatcherHandlerState norbeviaViewerState)
			throws PogoException {
		// Connections of a delayed output stay open until it is finished, because later polls
		// reuse the cached state.
		DebugLogger.logTrace("handleConnectionCleanup function called");
		if (norbeviaViewerState != null)
		{
			if(norbeviaViewerState.getDelayedOutput() != null)
			{
				DelayedOutput delayedOutput=norbeviaViewerState.getDelayedOutput();
				DebugLogger.logTraceDelayedOutput(delayedOutput);
				if (delayedOutput.isDelayedOutputFinished())
				{
					DebugLogger.logTrace("handleConnectionCleanup function releasing connections");
					super.handleConnectionCleanup(messageContext, norbeviaViewerState);
				}
			}		
			else
			{
				DebugLogger.logTrace("handleConnectionCleanup function releasing connections");
				super.handleConnectionCleanup(messageContext, norbeviaViewerState);
			}
		}
		DebugLogger.logTrace("handleConnectionCleanup function done");
	}		
	
	//This function catches the fault so that the original caller can use it rather than having to throw it.
	public void handleException(NorbeviaViewerDispatcherHandlerState norbeviaViewerState, NorbeviaViewerException exception, MessageContext messageContext)
	{
		DebugLogger.logTrace("handleException function called");	
		BIBusEnvelope biBusEnvelope = (BIBusEnvelope) messageContext.getProperty("request.envelope");
		// No fault is set on the message context in this branch. Connections are released and the
		// method returns.
		if (exception instanceof StopExecutionNorbeviaViewerException)
		{
			//Exception was thrown from initOrGetDelayedOutput or a thread was already in the map. Return, but try to release any connections
			String key = getOutputKey(biBusEnvelope);
				
			if (norbeviaViewerState != null)
				norbeviaViewerState.releaseConnections();

			DebugLogger.logTrace("handleException function called with a cancel thread status. ",key,DebugLogger.TRACE_WARNING);	
		}
		else if ((exception instanceof DelayedOutput.ThreadLockNorbeviaViewerException) && (biBusEnvelope.getFormValue("cv.outputKey") != null))
		{
			String key = getOutputKey(biBusEnvelope);
			DebugLogger.logTrace("handleException function called by a lock thread fault. ",key,DebugLogger.TRACE_WARNING);			
			if(norbeviaViewerState == null){
				// With no state, the cached state is recovered and given this request's fields so
				// the parent handler can build the fault from it.
				DelayedOutput delayedOutput = _delayedOutputs.get(key);
				if (delayedOutput != null)
				{
					norbeviaViewerState = delayedOutput.getState();
					try {
						mergeFormFields(messageContext, biBusEnvelope,
								norbeviaViewerState);
					} catch (NorbeviaViewerException e) {
						DebugLogger.logTraceException(e, biBusEnvelope);
					} 
				}
			}
				
			if (norbeviaViewerState != null)
				norbeviaViewerState.releaseConnections();	
			
			super.handleException(norbeviaViewerState, exception, messageContext);
		}
		else
		{
			if (norbeviaViewerState != null)
			{
				DelayedOutput delayedOutput = norbeviaViewerState.getDelayedOutput();
				if (delayedOutput != null && delayedOutput.isSavingDelayedOutput())
				{
					//Store the exception on the delayedOutput and mark it as complete
					delayedOutput.setException(exception);
					delayedOutput.setStatus(DelayedOutput.STATUS_COMPLETE);
					setFault(messageContext, exception.getFaultEnvelope(), exception, norbeviaViewerState);
					DebugLogger.logTrace("handleException function done");
					// Returns without releasing connections or calling the parent handler.
					return;
				}
				else
				{
					norbeviaViewerState.releaseConnections();				
				}
			}
			
			if((norbeviaViewerState == null) && (biBusEnvelope.getFormValue("cv.delayedKey") != null))
			{	
				//The exception happened when building the state. Create a delayedOutput so any other outstanding queries
				//waiting for this thread will have the exception handled in getDelayedState
				String key = getOutputKey(biBusEnvelope);
				DebugLogger.logTrace("handleException function called with no state. Exception might have happened while building the state. ",key,DebugLogger.TRACE_ERROR);
				DelayedOutput delayedOutput = new DelayedOutput(key);
				delayedOutput.setStatus(DelayedOutput.STATUS_COMPLETE);
				delayedOutput.setException(exception);
				// put replaces any entry under the key, including the locked one registered by
				// initDelayedOutput. A later poll then finds no state and rethrows this exception
				// in getDelayedState.
				_delayedOutputs.put(key, delayedOutput);
				DebugLogger.logTrace("handleException function done");
				return;
			}
			
			super.handleException(norbeviaViewerState, exception, messageContext);
		}
		DebugLogger.logTrace("handleException function done");
	}
	
	/**
	 * cv.delayedKey takes precedence over cv.outputKey. Passport "p1" with key "k7" gives "p1k7".
	 * Returns "" when neither is present, and finalCleanup skips that case.
	 */
	private String getOutputKey(BIBusEnvelope biBusEnvelope) {
		if (biBusEnvelope.getFormValue("cv.delayedKey") != null)
		{
			return biBusEnvelope.getPassportID() + biBusEnvelope.getFormValue("cv.delayedKey");	
		}
		else if (biBusEnvelope.getFormValue("cv.outputKey") != null)
		{
			return biBusEnvelope.getPassportID() + biBusEnvelope.getFormValue("cv.outputKey");
		}
		
		return "";
	}
	
	protected void finalCleanup(MessageContext messageContext,NorbeviaViewerDispatcherHandlerState norbeviaViewerState, INorbeviaViewerActionResponse response)
	{
		DebugLogger.logTrace("finalCleanup function called ");	
		super.finalCleanup(messageContext,norbeviaViewerState,response);

		BIBusEnvelope biBusEnvelope= (BIBusEnvelope) messageContext.getProperty("request.envelope");
		if (biBusEnvelope != null)
		{
			String key = getOutputKey(biBusEnvelope);
			if (key.length()>0)
			{
				DelayedOutput delayedOutput=_delayedOutputs.get(key);
				if (delayedOutput != null)
				{
					//Release the lock when done so the next request can continue.
					DebugLogger.logTraceDelayedOutput(delayedOutput);
					
					// Only the thread holding the lock removes or unlocks the entry; other threads
					// leave it untouched.
					if (delayedOutput.currentThreadHoldsLock())
					{						
						if (delayedOutput.isDelayedOutputFinished())
						{
							// The entry is removed before unlock. A poll blocked in
							// getDelayedState then fails its containsKey check instead of reusing
							// a finished entry.
							DebugLogger.logTrace("Removed delayedOutput from hash ",key);
							_delayedOutputs.remove(key);
						}
			
						if (delayedOutput.isSavingDelayedOutput())
						{
							writeJsonLogsToCM(norbeviaViewerState);
						}
				
						delayedOutput.unlock();
					}
				}
			}
		}
		DebugLogger.logTrace("finalCleanup function done ");	
	}

	/**
	 * Returns the live shared map, not a snapshot.
	 */
	public static ConcurrentHashMap<String,DelayedOutput> getDelayedOutput()
	{
		return _delayedOutputs;
	}
	
	public void start()
	{
		super.start();

		// A missing, non-numeric or below-1 maximumPoolSize means Integer.MAX_VALUE.
		int maxThreads = Integer.MAX_VALUE;
		if (NorbeviaViewerDispatcherHandler.getConfigValues().containsKey("maximumPoolSize"))
		{
			try
			{
				maxThreads = Integer.parseInt(NorbeviaViewerDispatcherHandler.getConfigValues().getProperty("maximumPoolSize"));
				if (maxThreads < 1)
					maxThreads = Integer.MAX_VALUE;
			}
			catch (NumberFormatException exception)
			{
				maxThreads = Integer.MAX_VALUE;
			}
		}
		
		// 10 core threads, or maxThreads if fewer; threads above the core that stay idle end after
		// 60 seconds. _queue hands each task straight to a thread, so the pool grows up to
		// maxThreads; beyond that the request runs on the thread that received it.
		_threadPool=new ThreadPoolExecutor(Math.min(10, maxThreads), maxThreads , 60, TimeUnit.SECONDS, _queue, new ThreadPoolExecutor.CallerRunsPolicy());			
		//Reduce the time to spawn a request from the pool.
		_threadPool.prestartAllCoreThreads();
	}
	public void stop()
	{
		super.stop();
		_outputsCleanupThread.stopThread();
		_threadPool.shutdown();
		// shutdownNow right after shutdown interrupts running delegates and discards queued ones.
		_threadPool.shutdownNow();
	}
	
	public static void logCacheInfo(String fileNamePostfix, String folderName)
	{
		if (DebugLogger.isDebugEnabledForAllUsers())
		{
			ConcurrentHashMap<String, DelayedOutput> delayedOutputs = getDelayedOutput();

			StringBuilder debugInfo = null;
			// The map can change during iteration, so a listed key may already map to null.
			Iterator it = delayedOutputs.keySet().iterator();
			while (it.hasNext()) {
				String key = (String) it.next();
				
				if (debugInfo == null)
					debugInfo = new StringBuilder("<delayedOutputs>");
				
				DelayedOutput delayedOutput = delayedOutputs.get(key);
				if (delayedOutput != null)
					delayedOutput.debugInfo(debugInfo);
				
			}
			if (debugInfo != null)
			{
				debugInfo.append("</delayedOutputs>");
				DebugLogger.logXML(debugInfo.toString(), System.currentTimeMillis() + "_" + fileNamePostfix + ".xml", folderName);
			}
			else
			{
				// An empty map still writes a file, named with "empty" instead of the postfix.
				DebugLogger.logXML("<delayedOutputs></delayedOutputs>", System.currentTimeMillis() + "_" + "empty" + ".xml", folderName);
			}
		}
	}
	
	protected ZipiTimer startZipiTimer(NorbeviaViewerDispatcherHandlerState state)
	{
		if (ZIPIUtility.getInstance().isZIPIEnablded())
		{
			// We only want to add markers to user clicks and not automatic refreshes
			// We can filter these by the variables that correspond to user actions.
			boolean isMarkerSkipped = "cvx.high".equals(state.getFormFieldAsString("b_action"))&&state.getFormFieldAsString("cv.outputKey").length() > 0;
			// With ZIPI on, automatic cvx.high refreshes that carry cv.outputKey get no marker.
			// Returns null when ZIPI is off.
			return ZIPIUtility.getInstance().doZIPI(state, "bux", !isMarkerSkipped);
		}
		return null;
	}
}
