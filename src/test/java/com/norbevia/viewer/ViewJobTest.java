/*
 * Tests the viewing of stored output. The view action pages and their frames are fetched to check
 * the HTML, CSV and PDF data. mobileScheduled must answer the scheduled output page. cachedOutput
 * must give back the page cached for a session, but not output that the request sends itself. The
 * PDF case first saves a PDF run as a report view and then asks for that view's PDF output.
 */
package com.norbevia.viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.norbevia.xts.ext.XTSExt;

class ViewJobTest
{
	/** The seeded HTML output of Sales. */
	private static final String SALES_HTML = "storeID(\"i00000000000000000000000000000013\")";

	private final ViewerServer browser = new ViewerServer();

	@Test
	void viewShowsTheStoredOutput()
	{
		// Viewing the stored output gives a page that titles it as Sales in HTML.
		String body = browser.post("ui.action", "view", "ui.object", SALES_HTML).body();
		assertTrue(body.contains("title=\"Report Sales in HTML format\""), body);

		// the frame of the page shows the output's data
		Matcher frame = Pattern.compile("<iframe width=\"100%\" src=\"([^\"]+)\"").matcher(body);
		assertTrue(frame.find(), body);
		// The iframe src is unescaped from &amp; and resolved against the dispatch URL, then
		// fetched with the same client.
		URI data = URI.create(ViewerServer.dispatchURL()).resolve(frame.group(1).replace("&amp;", "&"));
		String shown = browser.send(HttpRequest.newBuilder(data).GET().build()).body();
		assertTrue(shown.contains("<td class=\"lc\">Camping Equipment</td><td class=\"lc\">1200</td>"), shown);
	}

	@Test
	void theFramesOfStoredCSVAndPDFOutputsAnswerTheirData()
	{
		String body = browser.post("ui.action", "view", "ui.object", "storeID(\"i00000000000000000000000000000014\")").body();
		// This stored output answers CSV through its frame, found by RunJobTest.frame.
		HttpResponse<String> csv = RunJobTest.frame(browser, body);
		assertEquals("text/csv; charset=utf-8", csv.headers().firstValue("Content-Type").orElse(""));
		assertTrue(csv.body().contains("Americas,Camping Equipment,1200,84000.00"), csv.body());

		// a PDF run saved as a report view, then shown as the view's PDF output
		String name = "Sales PDF " + System.nanoTime();
		String saveAs = "<saveAs><objectClass>reportView</objectClass><objectNames><objectName><locale>en-us</locale><value>" + name
			+ "</value></objectName></objectNames><parentSearchPath>/content/folder[@name='Samples']</parentSearchPath></saveAs>";
		String[] conversation = RunJobTest.conversation(browser.post("ui.action", "run", "ui.object", ViewerServer.SALES, "run.outputFormat", "PDF").body());
		// The saveAs answer is not checked; the output request below fails if the view was not
		// stored.
		browser.post(RunJobTest.join(conversation, "ui.action", "saveAs", "ui.primaryAction", "run", "run.saveAs", saveAs));
		body = browser.post("ui.action", "output", "ui.object", "/content/folder[@name='Samples']/reportView[@name='" + name + "']", "ui.format", "PDF").body();
		HttpResponse<String> pdf = RunJobTest.frame(browser, body);
		assertEquals("application/pdf", pdf.headers().firstValue("Content-Type").orElse(""), pdf.body());
	}

	@Test
	void mobileScheduledAnswersWithTheScheduledOutputPage()
	{
		// The page must switch the viewer to scheduled mobile output and post back the view
		// action.
		String body = browser.post("ui.action", "mobileScheduled", "ui.object", SALES_HTML, "cv.responseFormat", "mobileScheduled").body();
		assertTrue(body.contains("<title>HTML (en-us) - Report Viewer</title>"), body);
		assertTrue(body.contains(".setScheduledMobileOutput(true);"));
		assertTrue(body.contains("<input type=\"hidden\" name=\"ui.action\" value=\"view\"/>"));
	}

	@Test
	void cachedOutputShowsTheOutputCachedForTheSession()
	{
		// A unique m_session keeps this run's cached output apart from any other test's.
		String session = "cached-" + System.nanoTime();
		String page = browser.post("ui.action", "run", "ui.object", ViewerServer.SALES, "m_session", session).body();
		String cached = browser.post("ui.action", "cachedOutput", "m_session", session, "cv.responseFormat", "cached").body();
		// The cached answer must match the run's page exactly.
		assertEquals(page, cached);
		assertTrue(cached.contains("<table class=\"ls\" lid=\"List1\">"));

		// output that the request brings itself is not shown back
		String posted = XTSExt.web64encode("<p>Posted</p>", true);
		// The output is sent in the web64 encoding the viewer reads, so only the missing echo is
		// what fails the check.
		assertFalse(browser.post("ui.action", "cachedOutput", "cv.responseFormat", "cached", "generatedOutput", posted).body().contains("<p>Posted</p>"));
	}
}
