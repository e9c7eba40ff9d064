package com.norbevia.viewer.batchviewer.controller;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.viewer.controller.NorbeviaViewerDispatcherHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 
 * Request invoker used by the BatchViewerServiceHandler. It is passed an impl
 * of {@code NorbeviaViewerDispatcherHandler} in the constructor.
 * 
 * 
 */
public class BatchRequestInvoker extends BatchRequestHandler {
	private NorbeviaViewerDispatcherHandler viewerDispatcherHandler;
	private BatchRequestExecutor executor;
	/**
	 * Shared with every Batch built here. Batch locks on it.
	 */
	private List<RunnableBatchRequest> resultList;

	/**
	 * CTOR taking in a {@link NorbeviaViewerDispatcherHandler}.
	 * 
	 * @param viewerHandler
	 */
	public BatchRequestInvoker(NorbeviaViewerDispatcherHandler viewerHandler,
			BatchRequestExecutor theExecutor,
			List<RunnableBatchRequest> resultList) {
		super();
		this.viewerDispatcherHandler = viewerHandler;
		this.executor = theExecutor;
		this.resultList = resultList;
	}

	/**
	 * calls sendResponse with the responses returned by the executor.
	 * 
	 * @param mc
	 *            : contains the Batch request of particular format.
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	public void handleRequest(MessageContext mc) throws IOException,
			ClassNotFoundException {
		// With no context, nothing is read and no response properties are set.
		if (null == mc) {
			return;
		}
		BIBusEnvelope requestEnvelope = (BIBusEnvelope) mc
				.getProperty("request.envelope");
		Iterator<InputStream> attachmentsIterator = (Iterator<InputStream>) mc
				.getProperty("request.attachments");

		// Without an envelope or attachments, no response properties are set.
		if ((null != requestEnvelope) && (null != attachmentsIterator)) {
			// Read the Batch request and parse each part.

			Batch batch = readBatchRequests(mc, attachmentsIterator);

			if (null != batch) {
				List<InputStream> responses = executor.executeBatchRequests(mc,
						batch, viewerDispatcherHandler);
				sendResponse(mc, responses);
			}

		}
	}

	private Batch readBatchRequests(MessageContext mc,
			Iterator<InputStream> attachmentsIterator) throws IOException,
			ClassNotFoundException {

		// Created first so each request can be linked to it with setBatch as it is parsed.
		Batch batch = new Batch(resultList);

		List<RunnableBatchRequest> requestList = null;
		if (null != attachmentsIterator) {

			requestList = new ArrayList<RunnableBatchRequest>(5);
			// Each attachment is one part: header lines, a blank line, then the form body. Null
			// streams are skipped and do not count toward the batch.
			while (attachmentsIterator.hasNext()) {
				InputStream reqStream = attachmentsIterator.next();
				if (null != reqStream) {

					// Get the streams headers and the forms fields.
					BufferedReader in = null;
					try {
						// read the part as UTF-8 text
						in = new BufferedReader(new InputStreamReader(
								reqStream, "UTF-8"));

						// headers in this part.
						Map<String, String> reqHeaders = BatchUtility
								.readHeaders(in);

						RunnableBatchRequest req = new RunnableBatchRequest(mc,
								viewerDispatcherHandler);
						// Must follow readHeaders, because both read from the same reader and the
						// body starts after the blank line.
						req.extractBatchRequest(in);
						req.setRequestHeaders(reqHeaders);
						requestList.add(req);
						req.setBatch(batch);
					} finally {
						// Closing the reader also closes the attachment stream.
						if (in != null)
							in.close();
					}
				}
			}
		}
		// Set only after every part is added, so the request count and semaphore cover the full
		// list. No parts gives a count of 0.
		batch.setRequestList(requestList);

		return batch;
	}

}
