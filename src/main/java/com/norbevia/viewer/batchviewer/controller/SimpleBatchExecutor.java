/*
 * Runs every request of a batch one after another on the calling thread and returns their streams
 * in request order. It uses no pool, states or retries, so start and stop have nothing to do.
 */
package com.norbevia.viewer.batchviewer.controller;

import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.viewer.controller.NorbeviaViewerDispatcherHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SimpleBatchExecutor implements BatchRequestExecutor 
{
	public List<InputStream> executeBatchRequests(MessageContext mc, Batch batch, NorbeviaViewerDispatcherHandler viewerDispatcherHandler)
			throws IOException 
	{
		List<InputStream> responses = new ArrayList<InputStream>();
		List<RunnableBatchRequest> requestList = batch.getRequestList();

		if (null != requestList) 
		{
			Iterator<RunnableBatchRequest> reqIterator = requestList.iterator();

			while (reqIterator.hasNext()) 
			{
				RunnableBatchRequest req = reqIterator.next();
				// An IOException here ends the whole batch, and later requests never run.
				responses.add(req.invokeViewerDispHandler(mc, viewerDispatcherHandler));
			}
		}
		return responses;
	}

	public void start()
	{
		// No-op
	}
	
	public void stop()
	{
		// No-op
	}
}
