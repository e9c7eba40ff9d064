package com.norbevia.viewer.batchviewer.controller;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.viewer.controller.NorbeviaViewerDispatcherHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Abstract Base handler class for Batching requests.
 * 
 * 
 */
public abstract class BatchRequestHandler {

	public static final String NL = "\r\n";
	public static final String PART_STATUS_CODE = "X-Status-Code: ";

	/**
	 * Ends with a blank line, so the boundary-delimited parts follow as the body.
	 */
	private static final String CONTENT_TYPE_TEXT_PLAIN_CHARSET_UTF_8 = "Content-Type: text/plain; charset=utf-8"
			+ NL + NL;
	private static final String BOUNDARY = "{EB2F8DA2-5B2C-F66A-CDD0-A2D42143F5AC}";
	private static final String START_B = "--" + BOUNDARY;
	private static final String QUOTE = "\"";
	/**
	 * The boundary named here must match the one used in START_B and END_B.
	 */
	private static final String FAKEHEADER = "X-C:multipart/mixed;boundary="
			+ QUOTE + BOUNDARY + QUOTE + NL;
	private static final String END_B = START_B + "--";

	/**
	 * Static and shared by every handler. They stay null until initialize() runs, and sendResponse
	 * needs them set.
	 */
	private static byte[] startResponse = null;
	private static byte[] startPart = null;
	private static byte[] endPart = null;

	/**
	 * Prepares the byte sequences for the start of the response and the part
	 * boundaries.
	 */
	public void initialize() throws IOException {
		startResponse = BatchUtility.getStreamBytes(FAKEHEADER
				+ CONTENT_TYPE_TEXT_PLAIN_CHARSET_UTF_8);

		// The leading CRLF ends the previous part's content before each delimiter.
		startPart = BatchUtility.getStreamBytes(NL + START_B + NL);
		// The closing delimiter is "--" + boundary + "--", with no trailing CRLF.
		endPart = BatchUtility.getStreamBytes(NL + END_B);
	}

	/**
	 * This method must be overriden by the batch request handler.
	 * 
	 * @param mc
	 *            contains the Batch request of n parts.
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	public abstract void handleRequest(MessageContext mc) throws IOException,
			ClassNotFoundException;

	/*
	 * sendResponse sets a root element named response on the mc and attaches
	 * all responses as a single multipart stream
	 */
	public void sendResponse(MessageContext mc, List<InputStream> responses)
			throws IOException {

		// we need to send multipart/Mixed(inputStreamResponses)
		// The request envelope is set as the response envelope.
		final BIBusEnvelope requestEnvelope = (BIBusEnvelope) mc
				.getProperty("request.envelope");
		mc.setResponseName("response");
		// The request envelope is reused as the response envelope.
		mc.setProperty("response.envelope", requestEnvelope);
		mc.setProperty("response.status_code", "200");

		InputStream startResponseStream = BatchUtility
				.createInputStream(startResponse);
		InputStream collectorStream = startResponseStream;

		// responses must not be null.
		Iterator<InputStream> respIterator = responses.iterator();

		while (respIterator.hasNext()) {
			InputStream response = respIterator.next();

			InputStream startPartStream = BatchUtility
					.createInputStream(startPart);
			// Every response gets a delimiter, even a null one. For two responses where the second
			// is null: start, delimiter, body1, delimiter, end.
			collectorStream = new SequenceInputStream(collectorStream,
					startPartStream);

			if (null != response) {
				collectorStream = new SequenceInputStream(collectorStream,
						response);
			}

		}

		InputStream endPartStream = BatchUtility.createInputStream(endPart);
		collectorStream = new SequenceInputStream(collectorStream,
				endPartStream);

		// The whole multipart body goes out as a single attachment.
		List<InputStream> attachmentList = new ArrayList<InputStream>(10);
		attachmentList.add(collectorStream);
		Iterator<InputStream> attachments = attachmentList.iterator();

		mc.setProperty("response.attachments", attachments);
		mc.setProperty("response.boundary",
				NorbeviaViewerDispatcherHandler.getBoundryValue());

	}

}
