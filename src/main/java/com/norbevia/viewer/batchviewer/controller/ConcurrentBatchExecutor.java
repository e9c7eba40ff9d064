/*
 * Runs a batch's requests on two thread pools, waits for the batch, then maps each request's final
 * state to one response stream. Requests with the high-priority header go to an elastic pool. The
 * others go to a fixed pool with a bounded queue, or run inline on the caller's thread when the
 * size is zero. A request the fixed pool rejects is marked for retry and answered with a 502
 * header, whose shared bytes init must build first.
 */
package com.norbevia.viewer.batchviewer.controller;

import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.viewer.controller.NorbeviaViewerDispatcherHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ConcurrentBatchExecutor implements BatchRequestExecutor
{
	private ThreadPoolExecutor highPriorityThreadPool = null;
	private ThreadPoolExecutor threadPool = null;
	private ArrayBlockingQueue<Runnable> queue = null;
	private SynchronousQueue<Runnable> hiPriQueue;
	private int threadPoolSize;
	private static final String RETRY_HEADER = "X-Status-Code: 502\r\n";
	private static final int MIN_HI_PRI_THREADS= 10;
	private static final int MAX_HI_PRI_THREADS = 65535;
	private static byte[] retryResponse = null;

	public static void init() throws IOException 
	{
		retryResponse =	BatchUtility.getStreamBytes(RETRY_HEADER);
	}	
	public ConcurrentBatchExecutor(int theThreadPoolSize) 
	{
		threadPoolSize = theThreadPoolSize;
		hiPriQueue = new SynchronousQueue<Runnable>();		
		// The SynchronousQueue holds nothing, so each submission takes an idle thread or starts a
		// new one. Threads beyond the ten core ones end after 60 idle seconds.
		highPriorityThreadPool = new ThreadPoolExecutor(MIN_HI_PRI_THREADS, MAX_HI_PRI_THREADS, 60, TimeUnit.SECONDS, hiPriQueue);
		if(theThreadPoolSize>0)
		{
			// Queue capacity equals the thread count. With size 4, at most 4 requests run and 4
			// wait, and a ninth outstanding request is rejected.
			queue = new ArrayBlockingQueue<Runnable>(theThreadPoolSize);					
			threadPool = new ThreadPoolExecutor(theThreadPoolSize, theThreadPoolSize, 60, TimeUnit.SECONDS, queue);
		}
	}
	
	public List<InputStream> executeBatchRequests(MessageContext mc, Batch batch, NorbeviaViewerDispatcherHandler viewerDispatcherHandler)
			throws IOException 
	{
		List<InputStream> responses = new ArrayList<InputStream>();
		List<RunnableBatchRequest> requestList = batch.getRequestList();

		if (null != requestList) {
			fireRequestsToPool(requestList);			
			try {
				// If interrupted, the flag is restored and results are still built from whatever
				// states the requests hold at that moment.
				batch.waitTillDone();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			processResults(batch, responses);
		}
		return responses;
	}

	private void fireRequestsToPool(List<RunnableBatchRequest> requestList) 
	{
		Iterator<RunnableBatchRequest> reqIterator = requestList.iterator();

		while (reqIterator.hasNext()) 
		{
			RunnableBatchRequest req = reqIterator.next();
			if(addedToPool(req))
			{				
				continue; // Added to pool. No more processing required.
			}
			// Reached only on rejection; it moves the request from IN_PROGRESS to
			// FORCE_CLIENT_TO_RETRY so it gets the 502 response.
			req.markedForRetry();
		}
	}
	private void processResults(Batch batch, List<InputStream> responses) throws IOException 
	{
		List<RunnableBatchRequest> reqlist = batch.getRequestList();
		Iterator<RunnableBatchRequest> iter = reqlist.iterator();
		while (iter.hasNext()) {
			RunnableBatchRequest req = iter.next();
			// Null entries are skipped and add no response, so responses follow the remaining
			// requests in list order.
			if(null!=req)
			{
				RunnableBatchRequest.State state = req.getState();			
				switch(state)
				{
					case FORCE_CLIENT_TO_RETRY:
					case NOT_STARTED:
					{
						responses.add(getRetryResponse());
						break;
					}
					case IN_PROGRESS:
					{
						// A request still running after the wait is answered with a header
						// carrying its id instead of a result.
						responses.add(getInProgressResponse(req.getId()));
						break;
					}
					case PROCESSED:
					{
						responses.add(req.getResult());
						break;
					}
				}
					// Once detached, a worker that finishes later can no longer change the state
					// or report to this batch, since marking needs a batch.
					req.setBatch(null); // Disconnect req and Batch
			}			
		}
	}

	private InputStream getInProgressResponse(long id) throws IOException 
	{
		byte[] response = BatchUtility.getStreamBytes("X-REQUEST-ID:" + id + "\r\n");
		return BatchUtility.createInputStream(response);
	}

	private InputStream getRetryResponse() throws IOException 
	{
		// Reuse the shared retry response bytes instead of
		// building the same response for every request.
		return BatchUtility.createInputStream(retryResponse);
	}

	protected boolean addedToPool(RunnableBatchRequest req) 
	{
		boolean result = true;
		// The state is set before submission, so a worker that finishes quickly cannot have its
		// PROCESSED state overwritten afterwards.
		req.setState(RunnableBatchRequest.State.IN_PROGRESS);
		if(req.isHighPriority())
		{
			highPriorityThreadPool.execute(req);
		}
		else // Low priority or no priority
		{
			if(0==threadPoolSize)
			{
				req.run(); // Invoke here in the same thread.
			}
			else
			{
				try
				{
					threadPool.execute(req);
				}
				catch(RejectedExecutionException rejected)
				{
					// Thrown when all threads are busy and the queue is full, or after stop has
					// shut the pool down.
					result = false;
				}
			}
		}		
		return result;
	}
	public void start()
	{
		if(null!=threadPool) 
		{
			threadPool.prestartAllCoreThreads();
		}		
		if(null!=highPriorityThreadPool)
		{
			highPriorityThreadPool.prestartAllCoreThreads();
		}
	}
	
	public void stop()
	{
		if(null!=threadPool) 
		{
			threadPool.shutdown();
		}
		if(null!=highPriorityThreadPool)
		{
			highPriorityThreadPool.shutdown();
		}
	}
}
