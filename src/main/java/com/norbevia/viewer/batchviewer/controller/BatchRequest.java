package com.norbevia.viewer.batchviewer.controller;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.util.NameValuePair;
import com.norbevia.viewer.controller.NorbeviaViewerDispatcherHandler;
import com.norbevia.viewer.utility.EncodingUtility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 
 * BatchRequest handles the creating of a MessageContext for the batch request
 * and invoking the NorbeviaViewerDispatcherhandler invokeImpl(MessageContext mc)
 * on it. If the request is successful it returns an inputStream to be processed
 * as a response for the batch request.
 * 
 */
public class BatchRequest {
	private Map<String, String> requestHeaders = null;
	private List<NameValuePair> formFields = null;
	/**
	 * Shared by all instances. Ids start at 1 and are never reused while the class stays loaded.
	 */
	private static long idCounter = 0;
	private long reqId = 0;

	/**
	 * CTOR
	 */
	public BatchRequest() {
		formFields = new ArrayList<NameValuePair>(10);
		reqId = getNextId();
	}

	public List<NameValuePair> getFormFields() {
		return formFields;
	}

	/**
	 * Synchronized so requests built on different threads never get the same id.
	 */
	private static synchronized long getNextId() {
		idCounter++;
		return idCounter;
	}

	public long getId() {
		return reqId;
	}

	/**
	 * Reads the rest of the reader as the form body, "name=value&name=value". Call it after the
	 * part headers have been read from the same reader.
	 */
	public void extractBatchRequest(BufferedReader inStream) throws IOException,
			ClassNotFoundException {

		String message = BatchUtility.readBatchRequest(inStream);
		if (null != message) {

			String[] fields = message.split("&");
			if (null != fields) {
				for (String field : fields) {
					// Only fields that split into exactly two pieces are kept. For "a=1&b=&c=x=y",
					// only a is added: "b=" yields one piece and "x=y" yields three.
					String[] nvpair = field.split("=");
					if ((null != nvpair) && (nvpair.length == 2)) {
						nvpair[0] = nvpair[0].trim();
						// Only the value is URL-decoded, and only after splitting, so encoded '&'
						// and '=' in values survive. Names are trimmed but not decoded.
						nvpair[1] = EncodingUtility.urldecode(nvpair[1]).trim();
						NameValuePair nv = new NameValuePair(nvpair[0],
								nvpair[1]);
						this.formFields.add(nv);
					}
				}
			}
		}
	}

	/**
	 * Called by handler to relay the batch request to the viewer. It returns an
	 * inputStream for the response to send back to the client.
	 * 
	 * @param mc
	 *            : parameter to the handler
	 * @param viewerDispatcherHandler
	 *            : default impl of ViewerDispatcherHandler.
	 * @return inputStream: if the request was successful.
	 * @throws IOException
	 */
	public InputStream invokeViewerDispHandler(MessageContext mc,
			NorbeviaViewerDispatcherHandler viewerDispatcherHandler)
			throws IOException {

		// Invokes the viewer dispatcher handler with a special
		// MessageContext object.
		// Then calls handleResponse() to read the response attachments.
		InputStream returnStream = null;
		// With no handler, nothing is invoked and null is returned.
		if (null != viewerDispatcherHandler) {
			// The viewer writes its response into this per-part context, not into the original one
			// shared by all parts.
			BatchRequestMessageContext newMessageContext = new BatchRequestMessageContext(
					mc, this.formFields);
			viewerDispatcherHandler.invokeImpl(newMessageContext);
			returnStream = handleResponse(newMessageContext);
		}
		return returnStream;
	}

	// Read the response out of the newMessageContext and complete it by adding
	// a status code header in front of it.
	private InputStream handleResponse(
			BatchRequestMessageContext newMessageContext) throws IOException {
		SequenceInputStream returnStream = null;
		BIBusEnvelope responseEnvelope = null;

		// Faults are ignored; only good requests produce a response stream.

		try {
			if (!newMessageContext.isFaulted()) {
				responseEnvelope = (BIBusEnvelope) newMessageContext
						.getProperty("response.envelope");

				// Get status code
				String statusCode = (String) newMessageContext
						.getProperty("response.status_code");

				// Grab the attachments to send back for each part
				if (null != statusCode) {
					Iterator<?> attachments = (Iterator<?>) newMessageContext
							.getProperty("response.attachments");
					InputStream attachment = null;
					if ((null != attachments) && attachments.hasNext()) {

						attachment = (InputStream) attachments.next();

						// Add a header for each part
						InputStream headerStream = BatchUtility
								.createInputStream(BatchRequestHandler.PART_STATUS_CODE
										+ statusCode
										+ BatchRequestHandler.NL);
						returnStream = new SequenceInputStream(headerStream,
								attachment);
					}
				}
			}
		} finally {
			// Runs even when reading the attachments throws, so the part context drops its
			// envelope reference.
			if (null != responseEnvelope) {
				newMessageContext
						.setProperty("response.envelope", null);
				responseEnvelope = null;
			}
		}

		return returnStream;
	}

	public Map<String, String> getRequestHeaders() {
		return requestHeaders;
	}

	public void setRequestHeaders(Map<String, String> requestHeaders) {
		this.requestHeaders = requestHeaders;
	}
}
