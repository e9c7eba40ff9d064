/*
 * Sends three run requests as one multipart/mixed batchViewer POST, then splits the reply by the
 * boundary that the X-C header announces. There is one reply part per request, in request order. A
 * request that fails gives an empty part instead of failing the whole batch.
 */
package com.norbevia.viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class BatchJobTest
{
	/**
	 * The boundary the server's reply uses; the test compares it in the header and splits on it,
	 * without interpreting it.
	 */
	private static final String BOUNDARY = "{EB2F8DA2-5B2C-F66A-CDD0-A2D42143F5AC}";

	private final ViewerServer browser = new ViewerServer();

	private static String part(String report)
	{
		// Each request part is a URL-encoded form running one report as a page, with the report
		// path encoded so its quotes and brackets survive.
		return "--batch\r\nContent-Type: application/x-www-form-urlencoded\r\n\r\nui.action=run&cv.responseFormat=page&ui.object="
			+ URLEncoder.encode(report, StandardCharsets.UTF_8) + "\r\n";
	}

	@Test
	void threeViewerRequestsComeBackAsOneMultipartReply()
	{
		String body = part(ViewerServer.SALES) + part("/content/folder[@name='Samples']/report[@name='No Such Report']")
			+ part(ViewerServer.REVENUE_BY_PRODUCT_LINE) + "--batch--\r\n";
		HttpResponse<String> response = browser.send(HttpRequest.newBuilder(URI.create(ViewerServer.dispatchURL() + "?b_action=batchViewer"))
			.header("Content-Type", "multipart/mixed; boundary=batch").POST(HttpRequest.BodyPublishers.ofString(body)).build());
		assertEquals(200, response.statusCode());
		assertEquals("multipart/mixed;boundary=\"" + BOUNDARY + "\"", response.headers().firstValue("X-C").orElse(""));

		// Splitting on CRLF, "--" and the boundary gives the preamble, three parts and the closing
		// remainder, five pieces in all.
		String[] parts = response.body().split("\r\n--" + java.util.regex.Pattern.quote(BOUNDARY));
		assertEquals(5, parts.length, response.body());
		assertTrue(parts[1].startsWith("\r\nX-Status-Code: 200\r\nContent-Type: text/html"), parts[1]);
		assertTrue(parts[1].contains("<div class=\"rpt\" report=\"Sales\" page=\"1\">"), parts[1]);
		// the part whose report is missing faults on its own: an empty part
		assertEquals("\r\n", parts[2]);
		assertTrue(parts[3].startsWith("\r\nX-Status-Code: 200\r\n"), parts[3]);
		assertTrue(parts[3].contains("<div class=\"rpt\" report=\"Revenue by Product Line\" page=\"1\">"), parts[3]);
		// After the last boundary only the closing "--" remains.
		assertEquals("--", parts[4]);
	}
}
