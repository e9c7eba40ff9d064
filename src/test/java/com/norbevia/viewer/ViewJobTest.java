package com.norbevia.viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class ViewJobTest
{
	/** The seeded HTML output of Sales. */
	private static final String SALES_HTML = "storeID(\"i00000000000000000000000000000013\")";

	private final ViewerServer browser = new ViewerServer();

	@Test
	void viewShowsTheStoredOutput()
	{
		String body = browser.post("ui.action", "view", "ui.object", SALES_HTML).body();
		assertTrue(body.contains("title=\"Report Sales in HTML format\""), body);

		// the frame of the page shows the output's data
		Matcher frame = Pattern.compile("<iframe width=\"100%\" src=\"([^\"]+)\"").matcher(body);
		assertTrue(frame.find(), body);
		URI data = URI.create(ViewerServer.dispatchURL()).resolve(frame.group(1).replace("&amp;", "&"));
		String shown = browser.send(HttpRequest.newBuilder(data).GET().build()).body();
		assertTrue(shown.contains("<td class=\"lc\">Camping Equipment</td><td class=\"lc\">1200</td>"), shown);
	}

	@Test
	void mobileScheduledAnswersWithTheScheduledOutputPage()
	{
		String body = browser.post("ui.action", "mobileScheduled", "ui.object", SALES_HTML, "cv.responseFormat", "mobileScheduled").body();
		assertTrue(body.contains("<title>HTML (en-us) - Report Viewer</title>"), body);
		assertTrue(body.contains(".setScheduledMobileOutput(true);"));
		assertTrue(body.contains("<input type=\"hidden\" name=\"ui.action\" value=\"view\"/>"));
	}

	@Test
	void cachedOutputShowsTheOutputCachedForTheSession()
	{
		String session = "j10-" + System.nanoTime();
		String page = browser.post("ui.action", "run", "ui.object", ViewerServer.SALES, "m_session", session).body();
		String cached = browser.post("ui.action", "cachedOutput", "m_session", session, "cv.responseFormat", "cached").body();
		assertEquals(page, cached);
		assertTrue(cached.contains("<table class=\"ls\" lid=\"List1\">"));
	}
}
