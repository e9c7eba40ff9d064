package com.norbevia.viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

class ExpeditorJobTest
{
	private static final String SLOW_SALES = "/content/folder[@name='Samples']/report[@name='Slow Sales']";

	private final ViewerServer browser = new ViewerServer();

	private static String key()
	{
		return "k" + System.nanoTime();
	}

	/** A later request for the output kept under the key. */
	private String poll(String key, String... fields)
	{
		return browser.post(BuxJobTest.join(new String[] { "b_action", "cvx.high", "cv.outputKey", key, "cv.responseFormat", "iWidget" }, fields)).body();
	}

	@Test
	void aDelayedKeyKeepsTheOutputForThePoll()
	{
		String key = key();
		// the report answers working at first: the request waits for it and keeps the result, writing nothing
		HttpResponse<String> owner = browser.post("b_action", "cvx", "ui.action", "bux", "bux", "true", "ui.object", SLOW_SALES,
			"cv.responseFormat", "iWidget", "cv.delayedKey", key);
		assertEquals(204, owner.statusCode());
		assertEquals("", owner.body());

		String body = poll(key);
		assertTrue(body.contains("<div class=\"rpt\" report=\"Slow Sales\" page=\"1\">"), body);
		assertEquals("complete", BuxJobTest.field(body, "m_sStatus"));
		// the output is handed out once
		assertFalse(poll(key).contains("class=\"rpt\""));
	}

	@Test
	void aRequestNotWaitedForRunsOnThePool() throws InterruptedException
	{
		String key = key();
		HttpResponse<String> owner = browser.post("b_action", "cvx", "ui.action", "bux", "bux", "true", "ui.object", ViewerServer.SALES,
			"cv.responseFormat", "iWidget", "cv.delayedKey", key, "cv.waitForResponse", "false");
		assertEquals(204, owner.statusCode());

		// a wait poll never claims the key, so it may come before the pool thread has taken it
		String body = "";
		for (int i = 0; i < 200 && !body.contains("class=\"rpt\""); i++)
		{
			Thread.sleep(50);
			body = poll(key, "ui.action", "wait");
		}
		assertTrue(body.contains("<div class=\"rpt\" report=\"Sales\" page=\"1\">"), body);
	}

	@Test
	void aCancelForAKeyStopsTheRequestThatComesLater()
	{
		String shown = browser.post("ui.action", "bux", "bux", "true", "ui.object", ViewerServer.SALES, "cv.responseFormat", "iWidget").body();
		String key = key();
		String body = poll(key, "ui.action", "cancel", "bux", "true", "ui.conversation", BuxJobTest.field(shown, "m_sConversation"),
			"m_tracking", BuxJobTest.field(shown, "m_sTracking"));
		assertEquals("cancel", BuxJobTest.field(body, "m_sStatus"));

		HttpResponse<String> owner = browser.post("b_action", "cvx", "ui.action", "bux", "bux", "true", "ui.object", ViewerServer.SALES,
			"cv.responseFormat", "iWidget", "cv.delayedKey", key);
		assertEquals(204, owner.statusCode());
		body = poll(key, "ui.action", "wait");
		assertFalse(body.contains("class=\"rpt\""), body);
	}

	@Test
	void widgetItemSetFieldsBecomeAViewerRequest()
	{
		// a report part with the dashboard's display type
		String body = browser.post("b_action", "cvx", "widget.itemSet", "true", "originalReport", ViewerServer.REVENUE_BY_PRODUCT_LINE,
			"originalReportPart", "Chart1", "flexParam_properties", "<properties format=\"type:crosstab\"/>").body();
		assertEquals("iWidget", BuxJobTest.field(body, "cv.responseFormat"));
		assertEquals("Chart1", BuxJobTest.field(body, "reportpart_id"));
		assertTrue(body.contains("<table class=\"xt\" lid=\"Crosstab\">"), body);

		// a whole report dropped with the dashboard's prompt answers, kept for the poll
		String key = key();
		HttpResponse<String> owner = browser.post("b_action", "cvx", "widget.itemSet", "true", "originalReport", ViewerServer.SALES_BY_REGION,
			"flexParam_promptData", BuxJobTest.EUROPE_PROMPT, "cv.delayedKey", key);
		assertEquals(204, owner.statusCode());
		body = poll(key);
		assertTrue(body.contains("<p class=\"parameters\">Region: Europe</p>"), body);
	}

	@Test
	void aPollIsRefusedARawSpecOfItsOwn()
	{
		// the kept view holds no spec: the one the poll brings is checked, and this user may not author
		String key = key();
		assertEquals(204, browser.post("b_action", "cvx", "ui.action", "view", "bux", "true", "ui.object", ViewerServer.SALES,
			"cv.responseFormat", "iWidget", "cv.delayedKey", key).statusCode());
		HttpResponse<String> poll = browser.post("b_action", "cvx.high", "cv.outputKey", key, "cv.responseFormat", "data", "ui.spec", "<report/>");
		assertEquals(500, poll.statusCode());
		assertTrue(poll.body().contains("The report specification cannot be created."), poll.body());
	}
}
