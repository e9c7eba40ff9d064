/*
 * Wraps one batch request as a Runnable that calls the dispatcher, keeps the returned stream and
 * records a state the executor reads after the batch wait. States go from NOT_STARTED to
 * IN_PROGRESS, then to PROCESSED or FORCE_CLIENT_TO_RETRY. A final state is recorded, and the
 * batch told, only while the request is still attached to a batch.
 */
package com.norbevia.viewer.batchviewer.controller;

import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.viewer.controller.NorbeviaViewerDispatcherHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class RunnableBatchRequest extends BatchRequest implements Runnable {
	private MessageContext mc;
	private NorbeviaViewerDispatcherHandler viewerDispatcherHandler;
	private InputStream result;
	private Batch batch = null;

	public enum State {
		NOT_STARTED, IN_PROGRESS, FORCE_CLIENT_TO_RETRY, PROCESSED
	};

	private State state = State.NOT_STARTED;

	public RunnableBatchRequest(MessageContext mc, NorbeviaViewerDispatcherHandler viewerDispatcherHandler) {
		this.mc = mc;
		this.viewerDispatcherHandler = viewerDispatcherHandler;
	}

	public synchronized void setBatch(Batch theBatch) {
		batch = theBatch;
	}

	public synchronized Batch getBatch() {
		return batch;
	}

	public void run() {
		try {
			result = invokeViewerDispHandler(mc, viewerDispatcherHandler);
			if (false == markCompleted()) {
				
			}
		} catch (IOException e) {
			e.printStackTrace();
			// A failed dispatch becomes a retry response rather than an error for the whole batch.
			markedForRetry();
		}
	}

	private synchronized boolean markCompleted() {
		return markProcessed(State.PROCESSED);
	}

	public synchronized boolean markedForRetry() {
		return markProcessed(State.FORCE_CLIENT_TO_RETRY);
	}

	/**
	 * Called only from the synchronized markers, so the state change and batch notification happen
	 * under this request's lock. With no batch, neither happens and false is returned.
	 */
	private boolean markProcessed(State reqState) {
		boolean returnVal = false;
		if (null != batch) 
		{
			setState(reqState);
			batch.markCompleted(this);
			returnVal = true;
		}		
		return returnVal;
	}

	public synchronized State getState() {
		return state;
	}

	public synchronized void setState(State newState) {
		state = newState;
	}

	public InputStream getResult() {
		return result;
	}

	public boolean isHighPriority() {
		boolean returnVal = false;
		Map<String, String> headers = getRequestHeaders();

		if (null != headers) {
			// Only the header's presence counts; its value is ignored.
			if (headers.containsKey("X-IMP")) {
				returnVal = true;
			}
		}
		return returnVal;
	}

}
