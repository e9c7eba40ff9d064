/*
 * Drives the viewer's BUX (dashboard widget) actions through ViewerServer, with every request sent
 * in BUX mode and answered as iWidget output. Values are read from the reply's JSON-like fields
 * with field, and the signed ui.spec is decoded from its first dot-separated segment. Some tests
 * carry state from one reply into the next request: the signed spec of one run is sent back to run
 * again, and the conversation and tracking values of a run are passed to reset and nextPage.
 */
package com.norbevia.viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class BuxJobTest
{
	/**
	 * A report view whose saved prompt answer, Region Americas, shows in its output.
	 */
	static final String AMERICAS_SALES = "/content/folder[@name='Samples']/reportView[@name='Americas Sales']";
	/**
	 * A prompt answer of Region Europe in the promptAnswers form that gdPromptAnswers takes.
	 */
	static final String EUROPE_PROMPT = "<promptAnswers><pValues><pName>Region</pName><pItemValues><pItem><simplePValue><inclusive>true</inclusive>"
		+ "<useValue>Europe</useValue><displayValue>Europe</displayValue></simplePValue></pItem></pItemValues></pValues></promptAnswers>";
	/**
	 * A dashboard global prompt: the parameterValues element holds escaped XML as text, so its
	 * entities must stay escaped for it to arrive as one string.
	 */
	private static final String EUROPE_GLOBAL_PROMPT = "<widgets><widget><NorbeviaViewerTransientSpecification><reportParameters>"
		+ "<reportParameter parameterName=\"Region\"/></reportParameters></NorbeviaViewerTransientSpecification><parameterValues>"
		+ "&lt;parameterValues xmlns:bus=\"http://developer.norbevia.com/schemas/bibus/3/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"&gt;"
		+ "&lt;item xsi:type=\"bus:parameterValue\"&gt;&lt;bus:name&gt;Region&lt;/bus:name&gt;&lt;bus:value&gt;&lt;item xsi:type=\"bus:simpleParmValueItem\"&gt;"
		+ "&lt;bus:inclusive&gt;true&lt;/bus:inclusive&gt;&lt;bus:display&gt;Europe&lt;/bus:display&gt;&lt;bus:use&gt;Europe&lt;/bus:use&gt;"
		+ "&lt;/item&gt;&lt;/bus:value&gt;&lt;/item&gt;&lt;/parameterValues&gt;</parameterValues></widget></widgets>";
	/**
	 * A small unsigned report spec with one list on a page named Raw, used to see which actions
	 * accept plain XML.
	 */
	private static final String RAW_SPEC = "<report xmlns=\"http://developer.norbevia.com/schemas/report/7.0/\">"
		+ "<modelPath>/content/package[@name='Sales Data']/model[@name='model']</modelPath><queries><query name=\"Q\"><source><model/></source>"
		+ "<selection><dataItem name=\"Region\"><expression>[Sales].[Region]</expression></dataItem></selection></query></queries>"
		+ "<layouts><layout><reportPages><page name=\"Raw\"><pageBody><contents><list name=\"L\" refQuery=\"Q\"><listColumns><listColumn>"
		+ "<listColumnBody><contents><textItem><dataSource><dataItemValue refDataItem=\"Region\"/></dataSource></textItem></contents></listColumnBody>"
		+ "</listColumn></listColumns></list></contents></pageBody></page></reportPages></layout></layouts></report>";

	private final ViewerServer browser = new ViewerServer();

	/** A dashboard widget's request: BUX mode, answered as iWidget output. */
	private String bux(String... fields)
	{
		// The BUX fields come first and the caller's fields follow.
		return browser.post(join(new String[] { "bux", "true", "cv.responseFormat", "iWidget" }, fields)).body();
	}

	/**
	 * Concatenates two arrays, used to put the conversation fields in front of an action's fields.
	 */
	static String[] join(String[] first, String... rest)
	{
		String[] all = new String[first.length + rest.length];
		System.arraycopy(first, 0, all, 0, first.length);
		System.arraycopy(rest, 0, all, first.length, rest.length);
		return all;
	}

	static String field(String body, String name)
	{
		// Finds the first `"name": "value"` with exactly one space after the colon. The value ends
		// at the first double quote, and if there is no match the test fails and shows the body.
		Matcher matcher = Pattern.compile("\"" + Pattern.quote(name) + "\": \"([^\"]*)\"").matcher(body);
		assertTrue(matcher.find(), body);
		return matcher.group(1);
	}

	@Test
	void buxRunsTheReportIntoTheWidget()
	{
		String body = bux("ui.action", "bux", "ui.object", ViewerServer.SALES);
		assertTrue(body.startsWith("<br style=\"display:none\" /><script"), body);
		assertTrue(body.contains("<div class=\"rpt\" report=\"Sales\" page=\"1\">") && body.contains("<table class=\"ls\" lid=\"List1\">"), body);
		assertEquals("runBux", field(body, "ui.primaryAction"));
		assertEquals("complete", field(body, "m_sStatus"));
		// the run returns its spec: signed into the widget, with the report info of its containers
		String spec = new String(Base64.getUrlDecoder().decode(field(body, "ui.spec").split("\\.")[0]), StandardCharsets.UTF_8);
		assertTrue(spec.contains("<list name=\"List1\""), spec);
		// The report info is embedded as an escaped JSON string, so its quotes show up as
		// backslash-quote in the reply.
		assertTrue(body.contains("\"rapReportInfo\": \"{\\\"reportLevelProperties\\\"") && body.contains("{\\\"container\\\": \\\"List1\\\""), body);

		// runBux, the primary action the bux reply names, runs the same report again.
		body = bux("ui.action", "runBux", "ui.object", ViewerServer.SALES);
		assertTrue(body.contains("<div class=\"rpt\" report=\"Sales\" page=\"1\">"), body);
	}

	@Test
	void aReportPartRunsThroughTheSubActionQueue()
	{
		// a report view's prompt values, a changed content locale, the part extracted from the spec
		String body = bux("ui.action", "bux", "ui.object", AMERICAS_SALES, "reportpart_id", "List1", "ui.reportDrop", "true", "lastLocaleSaved", "fr");
		// The view's Americas prompt value is printed just before the extracted List1 table,
		// although the content locale changed to fr.
		assertTrue(body.contains("<p class=\"parameters\">Region: Americas</p><table class=\"ls\" lid=\"List1\">"), body);

		// the parameters of the part take the value of a global prompt on the dashboard
		body = bux("ui.action", "bux", "ui.object", AMERICAS_SALES, "reportpart_id", "List1", "ui.reportDrop", "true",
			"widget.globalPromptInfo", EUROPE_GLOBAL_PROMPT);
		// The dashboard's global prompt replaces the view's Americas answer with Europe.
		assertTrue(body.contains("<p class=\"parameters\">Region: Europe</p>"), body);
		assertEquals("true", field(body, "widget.promptParametersRetrievedOnDrop"));
	}

	@Test
	void flexParamPropertiesBecomeReportActions()
	{
		// a list's columns reordered and sorted
		String body = bux("ui.action", "bux", "ui.object", ViewerServer.SALES, "reportpart_id", "List1", "ui.reportDrop", "true", "flexParamProperties",
			"<properties format=\"type:list\"><gridpos><column id=\"Revenue\"/><column id=\"Region\"/></gridpos>"
				+ "<sort><item details=\"w&gt;&lt;s&gt;&lt;1&gt;&lt;_Revenue\"/></sort></properties>");
		// The gridpos order puts Revenue before Region; Product line, which isn't named, keeps its
		// place after them.
		assertTrue(body.contains("<tr><td class=\"lt\">Revenue</td><td class=\"lt\">Region</td><td class=\"lt\">Product line</td>"), body);
		// The sort item's details become a descending sort on Revenue in the report info.
		assertTrue(body.contains("\\\"sort\\\": [{\\\"valuesOf\\\":\\\"Revenue\\\",\\\"order\\\":\\\"descending\\\"}]"), body);

		// a chart part shown as a pie in another palette, filtered on a region
		body = bux("ui.action", "bux", "ui.object", ViewerServer.REVENUE_BY_PRODUCT_LINE, "reportpart_id", "Chart1", "ui.reportDrop", "true",
			"flexParamProperties", "<properties format=\"type:pie,palette:normalModern\"><currentFilter/>"
				+ "<filterValue><name>Region</name><type>DISCRETE</type><values><value>Europe</value></values></filterValue></properties>");
		// type:pie becomes the v2_pieChart display type, and the filter value becomes a Region
		// slider holding Europe.
		assertTrue(body.contains("\\\"displayTypeId\\\":\\\"v2_pieChart\\\""), body);
		assertTrue(body.contains("\\\"sliders\\\": [{\\\"name\\\":\\\"Region\\\",\\\"attributeName\\\":null,\\\"clientId\\\":\\\"Region\\\",\\\"values\\\":[\\\"Europe\\\"]}]"), body);
		// Only Chart1 is extracted, so the crosstab's name is missing from the reply.
		assertFalse(body.contains("Crosstab1"), body);
		String spec = new String(Base64.getUrlDecoder().decode(field(body, "ui.spec").split("\\.")[0]), StandardCharsets.UTF_8);
		// The palette shows up as a solid color fill in the decoded spec.
		assertTrue(spec.contains("<v2_solidColor color=\"#666699\"/>"), spec);
	}

	@Test
	void gdPromptAnswersBecomeParameterValues()
	{
		String body = bux("ui.action", "bux", "ui.object", ViewerServer.SALES_BY_REGION, "gdPromptAnswers", EUROPE_PROMPT);
		assertEquals("complete", field(body, "m_sStatus"));
		assertTrue(body.contains("<p class=\"parameters\">Region: Europe</p>"), body);
	}

	@Test
	void theSignedSpecOfAWidgetRunsAgain()
	{
		String spec = field(bux("ui.action", "bux", "ui.object", ViewerServer.SALES, "reportpart_id", "List1", "ui.reportDrop", "true"), "ui.spec");
		// The returned spec is signed, not raw XML, and sending it back below runs the List1 part
		// again.
		assertFalse(spec.startsWith("<"), spec);

		String body = bux("ui.action", "buxRunSpecification", "ui.object", ViewerServer.SALES, "ui.spec", spec);
		assertEquals("buxRunSpecification", field(body, "ui.primaryAction"));
		assertTrue(body.contains("<table class=\"ls\" lid=\"List1\">"), body);
		body = bux("ui.action", "buxRunSpec", "ui.object", ViewerServer.SALES, "ui.spec", spec);
		assertTrue(body.contains("<table class=\"ls\" lid=\"List1\">"), body);
		// a copy pasted with a slider's filter answers the report info of the filtered copy
		body = browser.post("ui.action", "buxCopyPaste", "bux", "true", "ui.object", ViewerServer.SALES, "cv.responseFormat", "json", "ui.spec", spec,
			"cv.updateDataFilters", "<filters><filter>{\"name\":\"Region\",\"clientId\":\"Region\",\"values\":[{\"values\":[{\"caption\":\"Europe\"}]}]}</filter></filters>").body();
		// The reply is the report info JSON itself, with a Region slider taken from the pasted
		// filter.
		assertTrue(body.startsWith("{\"reportLevelProperties\"") && body.contains("\"sliders\": [{\"name\":\"Region\""), body);

		// a spec sent as plain XML by a user who is no author runs only through bux, runBux and buxRunSpec
		body = bux("ui.action", "buxRunSpec", "ui.object", ViewerServer.SALES, "ui.spec", RAW_SPEC);
		// buxRunSpec accepts the plain XML spec and runs the Raw page.
		assertTrue(body.contains("<div class=\"rpt\" report=\"Raw\""), body);
		body = bux("ui.action", "buxRunSpecification", "ui.object", ViewerServer.SALES, "ui.spec", RAW_SPEC);
		// buxRunSpecification refuses the same plain spec and renders no report.
		assertTrue(body.contains("The report specification cannot be created.") && !body.contains("class=\"rpt\""), body);
	}

	@Test
	void dropAndResetRunTheReportAgain()
	{
		String body = bux("ui.action", "buxDropReportOnCanvas", "ui.object", ViewerServer.SALES);
		assertTrue(body.contains("<div class=\"rpt\" report=\"Sales\" page=\"1\">"), body);

		// reset releases the widget's conversation and runs the part again with its parameter values
		String first = bux("ui.action", "bux", "ui.object", ViewerServer.SALES_BY_REGION, "gdPromptAnswers", EUROPE_PROMPT);
		// The conversation and tracking values of the first run, kept as name and value pairs to
		// send with later requests.
		String[] conversation = { "ui.conversation", field(first, "m_sConversation"), "m_tracking", field(first, "m_sTracking") };
		body = bux(join(conversation, "ui.action", "resetToOriginal", "ui.object", ViewerServer.SALES_BY_REGION, "reportpart_id", "List1",
			"ui.reportDrop", "true"));
		// Reset runs List1 again with the Europe answer of the first run.
		assertTrue(body.contains("<p class=\"parameters\">Region: Europe</p><table class=\"ls\" lid=\"List1\">"), body);
		body = bux(join(conversation, "ui.action", "nextPage", "ui.object", ViewerServer.SALES_BY_REGION));
		// After the reset, the old conversation is no longer known to the server.
		assertTrue(body.contains("rsUnknownConversation"), body);
	}

	@Test
	void savedOutputIsShownInTheWidget()
	{
		// Path of the saved HTML output of the Sales report's version.
		String output = "report[@name='Sales']/reportVersion[@name='2024-06-03T08:00:00.000Z']/output[@name='HTML (en-us)']";
		String body = bux("ui.action", "buxView", "ui.object", ViewerServer.SALES);
		assertTrue(body.contains("\"ui.object\": \"storeID(\\\"i00000000000000000000000000000013\\\")\""), body);
		// The saved output path appears URL-encoded in the reply.
		assertTrue(body.contains(java.net.URLEncoder.encode(output, StandardCharsets.UTF_8)), body);

		body = bux("ui.action", "buxDropActiveReportOnCanvas", "ui.object", ViewerServer.SALES);
		assertTrue(body.contains("\"ui.object\": \"storeID(\\\"i00000000000000000000000000000013\\\")\""), body);
		assertTrue(body.contains("\"originalReport\": \"\\/content\\/folder[@name=\\'Samples\\']\\/report[@name=\\'Sales\\']\""), body);
		body = bux("ui.action", "buxDropActiveReportOnCanvas", "ui.object", ViewerServer.REVENUE_BY_PRODUCT_LINE);
		// A report with no saved output can't be dropped as an active report.
		assertTrue(body.contains("The content cannot be inserted because the report has no saved output."), body);
	}
}
