/*
 * Tests actions that change a report specification before, or instead of, running it. modifyReport
 * applies the reportActions in cv.actionContext, modifyCMReport resizes a stored report, export
 * adds an info bar, and getInfoFromReportSpec describes the containers. Most tests start from the
 * list spec resource and check either the rendered page or the spec itself. specOfPage recovers
 * the spec behind a page by posting its signed ui.spec back through a modify whose run is false,
 * which returns the spec in clear inside an XML response.
 */
package com.norbevia.viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.DocumentHelper;
import org.junit.jupiter.api.Test;

import com.norbevia.pogo.impl.StandaloneDispatcher;

class ModifyReportJobTest
{
	/**
	 * A descending sort of the Orders list on its Revenue column, shared by the tests that change
	 * and run the spec.
	 */
	private static final String SORT_REVENUE = "<reportAction name=\"Sort\"><id>Orders list</id><order>descending</order>"
		+ "<selection><selectedCell><name>Revenue</name></selectedCell></selection></reportAction>";

	private final ViewerServer browser = new ViewerServer();

	private static String listSpec() throws Exception
	{
		// The resource is read whole as UTF-8 and the stream is closed; a missing resource gives a
		// null stream and a NullPointerException on the read.
		try (InputStream in = ModifyReportJobTest.class.getResourceAsStream("/rap/list.xml"))
		{
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** The spec a viewer page hands back (signed), given back in clear by a modify that changes and runs nothing. */
	private String specOfPage(String page) throws Exception
	{
		// The page carries ui.spec as a JSON string, so its escaped slashes are turned back into
		// plain slashes before the spec is posted.
		Matcher matcher = Pattern.compile("\"ui.spec\": \"([^\"]+)\"").matcher(page);
		assertTrue(matcher.find(), page);
		String body = browser.post("ui.action", "modifyReport", "ui.spec", matcher.group(1).replace("\\/", "/"),
			"cv.actionContext", "<reportActions run=\"false\"/>", "cv.responseFormat", "xml").body();
		// The xml response holds the spec as the escaped text of its root element, so parsing it
		// and taking that text gives the spec as plain XML.
		return DocumentHelper.parseText(body).getRootElement().getText();
	}

	@Test
	void runFalseGivesBackTheChangedSpecWithoutRunningIt() throws Exception
	{
		HttpResponse<String> response = browser.post("ui.action", "modifyReport", "ui.spec", listSpec(),
			"cv.actionContext", "<reportActions run=\"false\">" + SORT_REVENUE + "</reportActions>", "cv.responseFormat", "xml");
		assertEquals(200, response.statusCode());
		// The body opening with the escaped spec shows run false returned the changed spec as text
		// inside response.
		assertTrue(response.body().startsWith("<response>&lt;?xml version=&quot;1.0&quot; encoding=&quot;UTF-8&quot;?&gt;\n&lt;report "), response.body());
		assertTrue(response.body().contains("&lt;sortItem refDataItem=&quot;Revenue&quot; sortOrder=&quot;descending&quot;/&gt;"));
		// No list cell class in the body means nothing was rendered.
		assertFalse(response.body().contains("class=\"lc\""));
	}

	@Test
	void aDashboardModifyWithoutAPassportIdGivesTheSpecBackInClear() throws Exception
	{
		String page = browser.post("ui.action", "bux", "bux", "true", "ui.object", ViewerServer.SALES, "cv.responseFormat", "iWidget").body();
		// A separate browser sends an empty passport cookie, so this modify arrives without a
		// passport id.
		String body = new ViewerServer().postWithHeaders(new String[] { "Cookie", StandaloneDispatcher.PASSPORT_COOKIE + "=" }, "ui.action", "modifyReport", "bux", "true",
			"ui.spec", RunJobTest.field(page, "ui.spec").replace("\\/", "/"), "cv.actionContext", "<reportActions run=\"false\"/>", "cv.responseFormat", "xml").body();
		assertTrue(body.startsWith("<response>&lt;?xml version="), body);
	}

	@Test
	void modifyReportRunsTheChangedSpec() throws Exception
	{
		// Three actions in one request: the sort, a rename of Units to Pieces, and a group on
		// Region.
		String page = browser.post("ui.action", "modifyReport", "ui.spec", listSpec(), "cv.actionContext", "<reportActions>" + SORT_REVENUE
			+ "<reportAction name=\"Rename\"><id>Orders list</id><toName>Pieces</toName><selection><selectedCell><name>Units</name></selectedCell></selection></reportAction>"
			+ "<reportAction name=\"GroupColumn\"><id>Orders list</id><selection><selectedCell><name>Region</name></selectedCell></selection></reportAction></reportActions>").body();
		// the renamed title, no columns of the group's footer, the rows by revenue descending
		assertTrue(page.contains("<table class=\"ls\" lid=\"Orders list\"><tr><td class=\"lt\">Region</td><td class=\"lt\">Pieces</td><td class=\"lt\">Revenue</td></tr>"
			+ "<tr><td class=\"lc\" ctx=\"1\">Region 15</td>"), page);
		// The sort must also stay in the spec behind the page, not only in the order of the
		// rendered rows.
		assertTrue(specOfPage(page).contains("<sortList><sortItem refDataItem=\"Revenue\" sortOrder=\"descending\"/></sortList>"));
	}

	@Test
	void anUnknownActionGivesTheRapFault() throws Exception
	{
		HttpResponse<String> response = browser.post("ui.action", "modifyReport", "ui.spec", listSpec(),
			"cv.actionContext", "<reportActions><reportAction name=\"Bogus\"/></reportActions>");
		assertTrue(response.body().contains("<p>This action is not available for the selected report content.</p>"),
			response.body());
		// The fault comes as a message page, with no exception text.
		assertFalse(response.body().contains("Exception"));
	}

	@Test
	void modifyCMReportResizesTheStoredReportsCharts() throws Exception
	{
		// Width and height are sent with their units and are expected verbatim in the chart's CSS.
		String page = browser.post("ui.action", "modifyCMReport", "ui.object", ViewerServer.REVENUE_BY_PRODUCT_LINE,
			"cv.reportWidth", "640px", "cv.reportHeight", "480px").body();
		assertTrue(page.contains("lid=\"Chart1\""), page);
		assertTrue(specOfPage(page).contains("<style><CSS value=\"width:640px;height:480px\"/></style></combinationChart>"));
	}

	@Test
	void exportRunsTheSpecWithTheInfoBar() throws Exception
	{
		String page = browser.post("ui.action", "export", "ui.spec", listSpec(),
			"rap.reportInfo", "{\"containers\":[{\"container\":\"Orders list\",\"lockedFilters\":[{\"staticText\":\"Region is Europe\"}]}]}").body();
		assertTrue(page.contains("<table class=\"ls\" lid=\"Orders list\">"), page);
		String spec = specOfPage(page);
		// The filter text must come before the list in the spec, and the second check needs a
		// Filters heading at a position after the start.
		assertTrue(spec.indexOf("<staticValue>Region is Europe</staticValue>") < spec.indexOf("<list name=\"Orders list\""), spec);
		assertTrue(spec.indexOf("<staticValue>Filters</staticValue>") > 0);
	}

	@Test
	void getInfoFromReportSpecAnswersTheReportInfo() throws Exception
	{
		String json = browser.post("ui.action", "getInfoFromReportSpec", "ui.spec", listSpec(),
			"cv.actionContext", "<reportActions><getInfoAction name=\"GetInfo\"/></reportActions>", "cv.responseFormat", "json").body();
		assertTrue(json.contains("{\"container\": \"Orders list\", \"itemInfo\": [{\"item\":\"Region\","), json);
		assertTrue(json.contains("\"displayTypeId\":\"list\""));
	}
}
