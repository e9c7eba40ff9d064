/*
 * Defines how a batch's requests are run through the viewer dispatcher handler, returning the
 * response streams that sendResponse joins into one multipart reply.
 */
package com.norbevia.viewer.batchviewer.controller;

import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.viewer.controller.NorbeviaViewerDispatcherHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Interface for executing all the batch request.
 * 
 * 
 */
public interface BatchRequestExecutor {
	public void start();

	public void stop();

	/**
	 * Must not return null, because sendResponse iterates the list; a null entry still gets a part
	 * boundary but no body.
	 */
	public List<InputStream> executeBatchRequests(MessageContext mc,
			Batch batch, NorbeviaViewerDispatcherHandler viewerDispatcherHandler)
			throws IOException;
}
