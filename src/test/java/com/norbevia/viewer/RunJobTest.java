/*
 * Tests the run family of actions: plain, fragment and interactive runs, prompting, PowerPlay, CSV
 * output in a frame, runIcon, the object's default action, stored output, and the fault for a
 * missing object. It also holds the helpers that the other job tests share. field reads one value
 * of the viewer's state object from a page. conversation builds the fields that continue that
 * page's conversation. join appends more fields. frame follows the iframe or script URL of a PDF
 * or CSV page. Every request goes through one ViewerServer, so its cookies carry across the posts
 * of a test.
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

class RunJobTest
{
	private final ViewerServer browser = new ViewerServer();

	/** A value of the viewer's state object in a page ("name": "value"). */
	static String field(String body, String name)
	{
		// The name is quoted literally. The value may be empty and ends at the first double quote,
		// so only the first match counts. A missing field fails the test with the page shown.
		Matcher matcher = Pattern.compile("\"" + Pattern.quote(name) + "\": \"([^\"]*)\"").matcher(body);
		assertTrue(matcher.find(), body);
		return matcher.group(1);
	}

	/** The form fields a browser sends back to go on with the conversation of a page. */
	static String[] conversation(String body)
	{
		// The fields come in the flat name, value order that ViewerServer.post expects, ready to
		// go first in join.
		return new String[] { "ui.conversation", field(body, "m_sConversation"), "m_tracking", field(body, "m_sTracking") };
	}

	/**
	 * Keeps the order first then rest. A name present in both arrays is sent twice, not replaced.
	 */
	static String[] join(String[] first, String... rest)
	{
		String[] all = new String[first.length + rest.length];
		System.arraycopy(first, 0, all, 0, first.length);
		System.arraycopy(rest, 0, all, first.length, rest.length);
		return all;
	}

	@Test
	void runShowsTheReportsRendering()
	{
		HttpResponse<String> response = browser.post("ui.action", "run", "ui.object", ViewerServer.SALES);
		assertEquals(200, response.statusCode());
		assertTrue(response.body().contains("<title>Sales - Report Viewer</title>"), response.body());
		assertTrue(response.body().contains(">Revenue</td>"));

		// the portal's fragment and the report info of the interactive run
		String fragment = browser.post("ui.action", "run", "ui.object", ViewerServer.SALES, "cv.responseFormat", "fragment").body();
		assertTrue(fragment.startsWith("<fragment>"), fragment);
		assertTrue(fragment.contains("<table class=\"ls\" lid=\"List1\">"));
		String json = browser.post("ui.action", "runInteractive", "ui.object", ViewerServer.SALES, "cv.responseFormat", "json").body();
		// The interactive run's JSON names the same List1 container that the fragment's list
		// carries as lid.
		assertTrue(json.contains("\"container\": \"List1\""), json);
	}

	@Test
	void aReportWithPromptsAnswersWithThePromptPageAndRunsWithTheValuesGiven()
	{
		// Without a p_Region value the run stops at the prompt page.
		String body = browser.post("ui.action", "run", "ui.object", ViewerServer.SALES_BY_REGION).body();
		assertEquals("prompting", field(body, "m_sStatus"));
		assertTrue(body.contains("<select name=\"p_Region\">"), body);

		body = browser.post("ui.action", "run", "ui.object", ViewerServer.SALES_BY_REGION, "p_Region", "Region 3").body();
		assertEquals("complete", field(body, "m_sStatus"));
		assertTrue(body.contains("<p class=\"parameters\">Region: Region 3</p>"), body);
	}

	@Test
	void runPowerPlayShowsThePowerPlayObjectAsASignedPDF()
	{
		String body = browser.post("ui.action", "runPowerPlay", "ui.object", "/content/folder[@name='Samples']/powerPlay8Report[@name='Revenue Cube']").body();
		assertTrue(body.contains("<title>Revenue Cube - Report Viewer</title>"), body);
		// Only the presence of an iframe whose src holds /gd/ is checked; it is not followed.
		Matcher frame = Pattern.compile("<iframe[^>]* src=\"([^\"]*/gd/[^\"]+)\"").matcher(body);
		assertTrue(frame.find(), body);
	}

	/** The response to the frame a PDF or CSV page opens (its iframe's src, or its script's sURL). */
	static HttpResponse<String> frame(ViewerServer browser, String body)
	{
		// Matches either an iframe's src or a script's sURL; the capture stops at the first quote
		// of either kind.
		Matcher frame = Pattern.compile("(?:<iframe[^>]* src=\"|var sURL = ')([^\"']+)").matcher(body);
		assertTrue(frame.find(), body);
		// A URL taken from script has escaped slashes (\/), and one taken from HTML has &amp;;
		// both are undone before the URL is resolved.
		String url = frame.group(1).replace("\\/", "/").replace("&amp;", "&");
		// A relative URL resolves against the dispatch URL. The builder's default method is GET,
		// and sending through the same client carries the cookies along.
		return browser.send(HttpRequest.newBuilder(URI.create(ViewerServer.dispatchURL()).resolve(url)).build());
	}

	@Test
	void aCSVRunShowsItsRowsInTheFrame()
	{
		HttpResponse<String> response = browser.post("ui.action", "run", "ui.object", ViewerServer.SALES, "run.outputFormat", "CSV");
		assertEquals(200, response.statusCode(), response.body());
		HttpResponse<String> csv = frame(browser, response.body());
		assertEquals("text/csv; charset=utf-8", csv.headers().firstValue("Content-Type").orElse(""));
		// The header row comes first and rows end in CRLF, so the second line must start with
		// Region 1.
		assertTrue(csv.body().startsWith("Region,Product line,Quantity,Revenue\r\nRegion 1,"), csv.body());
	}

	@Test
	void runIconAnswersWithABlankPageForTheReport()
	{
		String body = browser.post("ui.action", "runIcon", "ui.object", ViewerServer.SALES).body();
		assertTrue(body.contains("<title>Sales - Report Viewer</title>"), body);
		assertTrue(body.contains("<div id=\"CVReport_NS_\" class=\"RVReport\" style=\"display: none;\" role=\"main\"></div>"), body);
	}

	@Test
	void theObjectsDefaultActionRunsTheReport()
	{
		// An empty ui.action and objectDefault must both run the report.
		for (String action : new String[] { "", "objectDefault" })
		{
			String body = browser.post("ui.action", action, "ui.object", ViewerServer.REVENUE_BY_PRODUCT_LINE).body();
			assertTrue(body.contains("<title>Revenue by Product Line - Report Viewer</title>"), body);
			assertTrue(body.contains("lid=\"Crosstab1\""), body);
		}
		// a report view runs its report with the view's parameter values
		String body = browser.post("ui.action", "", "ui.object", BuxJobTest.AMERICAS_SALES).body();
		assertTrue(body.contains("<title>Americas Sales - Report Viewer</title>"), body);
		assertTrue(body.contains("<p class=\"parameters\">Region: Americas"), body);
	}

	@Test
	void outputShowsTheStoredOutputOrRunsAReportWithout()
	{
		String body = browser.post("ui.action", "output", "ui.object", ViewerServer.SALES, "ui.format", "HTML").body();
		assertTrue(body.contains("<iframe"), body);
		assertTrue(body.contains("output%5B%40name%3D%27HTML+%28en-us%29%27%5D"));

		body = browser.post("ui.action", "output", "ui.object", ViewerServer.REVENUE_BY_PRODUCT_LINE).body();
		assertTrue(body.contains("lid=\"Crosstab1\""), body);
	}

	@Test
	void anObjectThatDoesNotExistGivesTheViewersFault()
	{
		String missing = "/content/folder[@name='Samples']/report[@name='No such report']";
		HttpResponse<String> response = browser.post("ui.action", "run", "ui.object", missing);
		// The missing object answers 500 with the message, and no stack frames of the viewer's own
		// classes may reach the body.
		assertEquals(500, response.statusCode());
		assertTrue(response.body().contains("<h1>No object found for " + missing + ".</h1>"), response.body());
		assertFalse(response.body().contains("at com.norbevia"));

		// In the rs format the same fault shows as the state object's fault status.
		String page = browser.post("ui.action", "run", "ui.object", missing, "cv.responseFormat", "rs").body();
		assertEquals("fault", field(page, "m_sStatus"));
		assertTrue(page.contains("No object found for"), page);
	}
}
