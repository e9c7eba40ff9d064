package com.norbevia.viewer.batchviewer.controller;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.Map;
import java.util.TreeMap;

public class BatchUtility {
	public static InputStream createInputStream(String data) throws IOException {
		byte[] attachmentBytes = getStreamBytes(data);
		return new ByteArrayInputStream(attachmentBytes);
	}

	public static InputStream createInputStream(byte[] attachmentBytes)
			throws IOException {
		return new ByteArrayInputStream(attachmentBytes);
	}

	/**
	 * No charset is given, so the platform default is used.
	 */
	public static byte[] getStreamBytes(String data) throws IOException {
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		OutputStreamWriter writer = new OutputStreamWriter(outStream);
		writer.write(data);
		writer.flush();
		return outStream.toByteArray();
	}

	// reads the rest of the client input as the batch request message;
	// returns null if there is no reader.
	public static String readBatchRequest(BufferedReader in)
			throws IOException {
		String output = null;
		if (null != in) {
			StringBuilder out = new StringBuilder();
			try {
				char[] buffer = new char[4096];
				int read = 0;
				do {
					read = in.read(buffer, 0, buffer.length);
					if (read > 0) {
						out.append(buffer, 0, read);
					}
				} while (read >= 0);
			} finally {
				output = out.toString();
			}
		}

		return output;
	}

	public static Map<String, String> readHeaders(BufferedReader in)
			throws IOException {
		// Keys are case-sensitive and sorted. A repeated header keeps its last value.
		Map<String, String> headers = new TreeMap<String, String>();

		if (null != in) {
			String line = in.readLine();

			// Stops at the first empty line or end of stream. The reader is left at the start of
			// the body.
			while ((null != line) && (line.length() != 0)) {

				// Splits at the first colon only, so "Host: a:80" keeps "a:80". A line with no
				// colon is stored with a null value.
				String[] nvpair = line.split(":", 2);
				if (null != nvpair) {
					nvpair[0] = nvpair[0].trim();
					if (nvpair.length == 2) {
						nvpair[1] = nvpair[1].trim();
						headers.put(nvpair[0], nvpair[1]);
					} else {
						headers.put(nvpair[0], null);
					}
				}

				line = in.readLine();
			}
		}

		return headers;
	}
}
