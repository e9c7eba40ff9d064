/*
 * Tests paging, the mobile next-page link, moving forward and back through parameter values, and
 * the wait action, all by posting forms to the viewer through ViewerServer. Each test runs a
 * report first and takes its conversation fields with RunJobTest.conversation. Later actions are
 * posted with RunJobTest.join, the conversation fields first and the action fields after. The
 * server keeps the page position and the parameter history per conversation, so the order of the
 * posts within a test decides what each answer must show.
 */
package com.norbevia.viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norbevia.viewer.action.NorbeviaViewerAction;

import org.junit.jupiter.api.Test;

class PageJobTest
{
	/**
	 * A report whose first answer is expected to still be working, which lets the wait round trip
	 * be exercised.
	 */
	static final String SLOW_SALES = "/content/folder[@name='Samples']/report[@name='Slow Sales']";

	private final ViewerServer browser = new ViewerServer();

	@Test
	void eachPageActionReturnsThePageItNames()
	{
		// One conversation serves every step, so each step starts on the page the step before it
		// left.
		String[] conversation = RunJobTest.conversation(browser.post("ui.action", "run", "ui.object", ViewerServer.SALES).body());
		// Each pair is an action and the page it must land on, out of 3. From page 1: nextPage
		// gives 2, lastPage 3, previousPage 2; currentPage, reportAction and render stay on 2;
		// firstPage gives 1. Reordering the rows changes the expected pages.
		String[][] steps = {
			{ "nextPage", "2" }, { "lastPage", "3" }, { "previousPage", "2" }, { "currentPage", "2" },
			{ "reportAction", "2" }, { "render", "2" }, { "firstPage", "1" } };
		for (String[] step : steps)
		{
			// The data response format answers with an XML state document, checked by its
			// "<xml><state>" start.
			String body = browser.post(RunJobTest.join(conversation, "ui.action", step[0], "ui.primaryAction", "run", "cv.responseFormat", "data")).body();
			assertTrue(body.startsWith("<xml><state>"), step[0] + ": " + body);
			assertTrue(body.contains("Page " + step[1] + " of 3"), step[0] + ": " + body);
		}
		// After the firstPage step the print format is asked for lastPage, so it must show page 3.
		String print = browser.post(RunJobTest.join(conversation, "ui.action", "lastPage", "ui.primaryAction", "run", "cv.responseFormat", "print")).body();
		assertTrue(print.contains("Page 3 of 3"), print);
	}

	@Test
	void theMobileNextPageURLCarriesTheSignedFormFieldsBack()
	{
		// The mobileData answer carries a <nextPage> link whose query becomes a flat name, value,
		// name, value array.
		String[] fields = nextPageFields(browser.post("ui.action", "run", "ui.object", ViewerServer.SALES, "cv.responseFormat", "mobileData").body());
		// indexOf gives -1 when the name is missing, so adding 1 gives 0; the assertion below
		// therefore checks both that the name is present and that the index points at its value.
		int compressed = java.util.Arrays.asList(fields).indexOf("cv.compressedFormFields") + 1;
		assertTrue(compressed > 0);
		// The link's own fields are posted as a form, the way a mobile client follows it;
		// ViewerServer adds b_action because the link has none.
		String body = browser.post(fields).body();
		assertTrue(body.startsWith("<response><status>complete</status>"), body);
		assertTrue(body.contains("Page 2 of 3"), body);
		// a field that only the packed set brought back stands under its own name, and goes on to the next link
		String[] next = nextPageFields(body);
		// The packed value of the second link is decoded with NorbeviaViewerAction.decodeSignedXML
		// and must still name the report Sales.
		String packed = NorbeviaViewerAction.decodeSignedXML(next[java.util.Arrays.asList(next).indexOf("cv.compressedFormFields") + 1]);
		assertTrue(packed.contains("<param name=\"ui.name\">Sales</param>"), packed);

		// a changed value is refused
		fields[compressed] = "x" + fields[compressed];
		// Only the absence of page 2 is checked; the exact answer to the refused value is not
		// pinned down.
		assertTrue(!browser.post(fields).body().contains("Page 2 of 3"));
	}

	/**
	 * Takes the text between the first <nextPage> and </nextPage>, turns &amp; back into &, and
	 * splits on both & and =, so names and values alternate. The -1 limit keeps a trailing empty
	 * value: "a=1&amp;b=" gives ["a","1","b",""]. Each piece is URL-decoded only after the split,
	 * so an encoded & or = inside a value does not cut it.
	 */
	private static String[] nextPageFields(String body)
	{
		String[] fields = body.substring(body.indexOf("<nextPage>") + "<nextPage>".length(), body.indexOf("</nextPage>")).replace("&amp;", "&").split("[&=]", -1);
		for (int i = 0; i < fields.length; i++)
			fields[i] = java.net.URLDecoder.decode(fields[i], java.nio.charset.StandardCharsets.UTF_8);
		return fields;
	}

	@Test
	void forwardAndBackMoveThroughTheParameterValues()
	{
		String[] conversation = RunJobTest.conversation(
			browser.post("ui.action", "run", "ui.object", ViewerServer.SALES_BY_REGION, "p_Region", "Region 3").body());
		// The forward step sends a new Region value in the same conversation as the first run.
		String body = browser.post(RunJobTest.join(conversation, "ui.action", "forward", "ui.primaryAction", "run", "p_Region", "Region 5")).body();
		assertTrue(body.contains("<p class=\"parameters\">Region: Region 5</p>"), body);
		// Back sends no p_Region, so Region 3 can only come from the conversation's earlier run.
		body = browser.post(RunJobTest.join(conversation, "ui.action", "back", "ui.primaryAction", "run")).body();
		assertTrue(body.contains("<p class=\"parameters\">Region: Region 3</p>"), body);
	}

	@Test
	void waitRoundTripsTheActionStateUntilTheReportIsComplete()
	{
		// The rs format answers a page with the viewer's state object, which RunJobTest.field
		// reads.
		String body = browser.post("ui.action", "run", "ui.object", SLOW_SALES, "cv.responseFormat", "rs").body();
		assertEquals("working", RunJobTest.field(body, "m_sStatus"));
		// Even while the report is still working, the page already holds the viewer's element.
		assertTrue(body.contains("class=\"viewer\" aria-label="), body);
		String actionState = RunJobTest.field(body, "m_sActionState");
		assertTrue(actionState.length() > 0);

		// The conversation fields and the action state both come from the working answer; the wait
		// sends the action state back unchanged and expects the finished report.
		body = browser.post(RunJobTest.join(RunJobTest.conversation(body), "ui.action", "wait", "ui.primaryAction", "run",
			"cv.actionState", actionState)).body();
		assertEquals("complete", RunJobTest.field(body, "m_sStatus"));
		assertTrue(body.contains("<h1 class=\"title\">Slow Sales</h1>"), body);
	}
}
