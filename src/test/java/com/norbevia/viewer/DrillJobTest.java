/*
 * Tests the viewer's drill actions: drilling within an open conversation, authored drill-through
 * to a target report, and the mobile variants. openConversation runs a report and captures the
 * conversation and tracking fields so later posts continue it; EmailJobTest reuses it.
 * drillThroughRequest builds the authored drill request XML. Its parameter values are themselves
 * XML, escaped once so they travel as text inside it.
 */
package com.norbevia.viewer;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class DrillJobTest
{
	/**
	 * A drill group on the Region data item naming the Americas member; drilling down on it should
	 * replace the region rows with that member's children.
	 */
	private static final String REGION_DRILL = "<DrillParameters><DrillGroup><DataItem>Region</DataItem>"
		+ "<MUN>[Sales].[Region].[Region]->[Americas]</MUN></DrillGroup></DrillParameters>";

	private final ViewerServer browser = new ViewerServer();

	/** Runs the report and returns the ui.conversation and m_tracking fields its page hands back. */
	static String[] openConversation(ViewerServer browser, String report)
	{
		String body = browser.post("ui.action", "run", "ui.object", report).body();
		return new String[] { "ui.conversation", field(body, "m_sConversation"), "m_tracking", field(body, "m_sTracking") };
	}

	private static String field(String body, String name)
	{
		// Matches the first "name": "value" pair of that name on the page, and the value may not
		// contain a quote. A missing field fails the calling test, with the whole body as the
		// message.
		Matcher matcher = Pattern.compile("\"" + name + "\": \"([^\"]+)\"").matcher(body);
		assertTrue(matcher.find(), body);
		return matcher.group(1);
	}

	/** An authored drill-through request from Sales to the target, passing Region=Americas. */
	private static String drillThroughRequest(String action, String target, String extraParams)
	{
		// The source report's path wrapped as a one-item SOAP array, sent as the objectPaths
		// parameter.
		String objectPaths = "<bus:objectPaths SOAP-ENC:arrayType=\"bus:searchPathSingleObject[]\" xsi:type=\"SOAP-ENC:Array\">"
			+ "<item xsi:type=\"bus:searchPathSingleObject\">" + ViewerServer.SALES + "</item></bus:objectPaths>";
		// Offers Americas as the only choice, passed as a member caption to the target's Region
		// prompt.
		String choices = "<selectChoices><selectOption useValue=\"Americas\" displayValue=\"Americas\" propertyToPass=\"memberCaption\"/></selectChoices>";
		// Target, source and the XML-valued parameters go through escape so they stay text inside
		// their param elements. extraParams is inserted unescaped between objectPaths and
		// drillParameters.
		return "<authoredDrillRequest><param name=\"action\">" + action + "</param><param name=\"target\">" + escape(target) + "</param>"
			+ "<param name=\"source\">" + escape(ViewerServer.SALES) + "</param><param name=\"objectPaths\">" + escape(objectPaths) + "</param>"
			+ extraParams + "<drillParameters><param name=\"p_Region\">" + escape(choices) + "</param></drillParameters></authoredDrillRequest>";
	}

	private static String escape(String text)
	{
		// Ampersands are replaced first, so the entities added by the next two replacements are
		// not escaped a second time; for example "<a>" becomes "&lt;a&gt;". Quotes are left as
		// they are.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	@Test
	void drillDownShowsTheMembersChildrenAsTheNewPage()
	{
		String[] conversation = openConversation(browser, ViewerServer.SALES);
		String body = browser.post("ui.action", "drill", conversation[0], conversation[1], conversation[2], conversation[3],
			"rv_drillOption", "down", "rv_drillparams", REGION_DRILL, "rv_drillRefQuery", "Query1").body();
		// Americas 1 present and Region 1 absent shows the page was replaced by the member's
		// children rather than added to.
		assertTrue(body.contains(">Americas 1</td>"), body);
		assertFalse(body.contains(">Region 1</td>"));
	}

	@Test
	void drillWithAnEmptyOrInvalidFieldGivesItsFault()
	{
		String[] conversation = openConversation(browser, ViewerServer.SALES);
		// The same drill with an empty rv_drillRefQuery should give the general drill fault and
		// show no drilled rows.
		String body = browser.post("ui.action", "drill", conversation[0], conversation[1], conversation[2], conversation[3],
			"rv_drillOption", "down", "rv_drillparams", REGION_DRILL, "rv_drillRefQuery", "").body();
		assertTrue(body.contains("The drill action cannot be performed."), body);
		assertFalse(body.contains(">Americas 1</td>"));

		// A well-formed but empty drill element with a valid query gives the more specific CV-009
		// message instead.
		body = browser.post("ui.action", "drill", conversation[0], conversation[1], conversation[2], conversation[3],
			"rv_drillOption", "down", "rv_drillparams", "<Drill/>", "rv_drillRefQuery", "Query1").body();
		assertTrue(body.contains("CV-009 The drill request is invalid."), body);
	}

	@Test
	void authoredDrillThroughRunsTheTargetWithThePassedValue()
	{
		String body = browser.post("ui.action", "authoredDrillThrough",
			"authoredDrill.request", drillThroughRequest("run", ViewerServer.SALES_BY_REGION, "")).body();
		assertTrue(body.contains("<title>Sales by Region - Report Viewer</title>"), body);
		assertTrue(body.contains("Region: Americas"));
	}

	@Test
	void authoredDrillThroughViewShowsTheTargetsSavedOutput()
	{
		// The view action carries an HTML format, and the page is expected to hold the encoded
		// path of the target's saved output rather than a fresh run.
		String body = browser.post("ui.action", "authoredDrillThrough",
			"authoredDrill.request", drillThroughRequest("view", ViewerServer.SALES, "<param name=\"format\">HTML</param>")).body();
		assertTrue(body.contains("<title>Sales - Report Viewer</title>"), body);
		assertTrue(body.contains("output%5B%40name%3D%27HTML+%28en-us%29%27%5D"));
	}

	@Test
	void mobileDrillThroughAndOutputAnswerForTheMobileClient()
	{
		String body = browser.post("ui.action", "authoredDrillThroughMobile",
			"authoredDrill.request", drillThroughRequest("run", ViewerServer.SALES_BY_REGION, "")).body();
		assertTrue(body.startsWith("<response><status>complete</status>"), body);
		assertTrue(body.contains("Region: Americas"));

		// Asks for the stored output in mobileView form, which must load the mobile script and
		// point at the same saved output.
		body = browser.post("ui.action", "outputMobile", "cv.responseFormat", "mobileView", "ui.object", ViewerServer.SALES).body();
		assertTrue(body.contains("../rv/viewer.mobile.core.js"), body);
		assertTrue(body.contains("output%5B%40name%3D%27HTML+%28en-us%29%27%5D"));
	}
}
