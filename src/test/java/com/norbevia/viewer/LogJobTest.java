/*
 * Tests client log handling over raw HTTP so the log cookie can be set per request. Logs saved
 * with saveJSONLogs are handed back once by getJSONLogs, and they are kept only when the
 * viewerLogs cookie is present.
 */
package com.norbevia.viewer;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class LogJobTest
{
	private final ViewerServer browser = new ViewerServer();

	/** A viewer request from a browser that has the viewer's log cookie set (or not). */
	private String post(boolean bLogging, String action, String jsonLogs)
	{
		// The form body is built by hand; only jsonLogs is URL-encoded, since the fixed field
		// names and actions need no encoding.
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(ViewerServer.dispatchURL()))
			.header("Content-Type", "application/x-www-form-urlencoded")
			.POST(HttpRequest.BodyPublishers.ofString("b_action=norbeviaViewer&cv.responseFormat=json&ui.action=" + action
				+ "&cv.jsonLogs=" + URLEncoder.encode(jsonLogs, StandardCharsets.UTF_8)));
		if (bLogging)
			request.header("Cookie", "viewerLogs=true");
		return browser.send(request.build()).body();
	}

	@Test
	void savedClientLogsAreFetchedOnce()
	{
		// The nanoTime marker tells this test's entry apart from logs left by other requests.
		String marker = "client-log-" + System.nanoTime();
		post(true, "saveJSONLogs", "{\"id\":\"" + marker + "\",\"label\":\"Client\"}");
		String logs = post(true, "getJSONLogs", "");
		assertTrue(logs.startsWith("[ ") && logs.contains("{\"id\":\"" + marker + "\",\"label\":\"Client\"}"), logs);
		// A second fetch no longer holds the marker, so reading the logs empties them.
		assertFalse(post(true, "getJSONLogs", "").contains(marker));
	}

	@Test
	void logsAreSavedOnlyWhenTheBrowserLogs()
	{
		String marker = "unlogged-" + System.nanoTime();
		// Saved without the cookie, so the marker must not appear in a later fetch made with it.
		post(false, "saveJSONLogs", "{\"id\":\"" + marker + "\"}");
		assertFalse(post(true, "getJSONLogs", "").contains(marker));
		// a logging browser's requests leave their own logs
		post(true, "noop", "");
		assertTrue(post(true, "getJSONLogs", "").contains("\"label\":\"noop\""));
	}
}
