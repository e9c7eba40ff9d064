package com.norbevia.viewer.batchviewer.controller;

import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * A Batch object tracking the number of requests to run, and number completed.
 * The list of requests to batch is set with setRequestList(..), which also
 * sets the number of total requests. markCompleted(..) is invoked as each
 * request finishes. The handler calls waitTillDone(..) to suspend its activity
 * till the totalRequests are completed.
 */
public class Batch {
	/**
	 * Requests of this batch. Also exposed through getRequestList().
	 */
	private List<RunnableBatchRequest> requestList = null;

	// We don't create the doneRequestTracker till we are all set up
	// otherwise a release might be attempted before necessary structures
	// exist or are setup properly.
	Semaphore doneRequestsTracker = null;

	private List<RunnableBatchRequest> theResultList = null;
	private int totalRequests = 0;
	private int doneRequests = 0;

	public Batch(List<RunnableBatchRequest> resultList) {
		this.theResultList = resultList;
	}

	public void setRequestList(List<RunnableBatchRequest> newRequestList) {
		this.requestList = newRequestList;
		if ((null != newRequestList) && (null != theResultList)) {
			this.totalRequests = newRequestList.size();
			// Starts with zero permits. Each markCompleted adds one, and waitTillDone takes
			// totalRequests of them. An empty list gives totalRequests 0, so waitTillDone returns
			// at once.
			doneRequestsTracker = new Semaphore(0);
		} else {
			doneRequestsTracker = null;
		}
	}

	/**
	 * Returns false and releases nothing when req is null, there is no result list, or
	 * setRequestList was not given a list.
	 */
	public boolean markCompleted(RunnableBatchRequest req) {
		boolean ok = false;

		if ((null != req) && (null != theResultList)
				&& (null != doneRequestsTracker)) {
			// Locks the result list passed to the constructor. Every batch built with the same
			// list shares this lock.
			synchronized (theResultList) {
				doneRequests++;
				doneRequestsTracker.release();
				ok = true;
			}
		}

		return ok;
	}

	public boolean waitTillDone() throws InterruptedException {
		boolean allDone = false;

		// Wait for total number of requests to be completed.
		if (null != doneRequestsTracker) {
			// Blocks until totalRequests releases have happened. Interrupts do not end the wait.
			doneRequestsTracker.acquireUninterruptibly(totalRequests);
			allDone = true;
		}

		return allDone;
	}

	public List<RunnableBatchRequest> getRequestList() {
		return requestList;
	}
}
