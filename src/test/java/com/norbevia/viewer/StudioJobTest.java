/*
 * Tests the new and edit actions in the qs format. new opens the query editor on a package; edit
 * opens it on a posted spec or on the stored spec of a report.
 */
package com.norbevia.viewer;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StudioJobTest
{
	/**
	 * A minimal spec with one query, Q9, selecting Country, and one list that uses it.
	 */
	private static final String SPEC = "<report xmlns=\"http://developer.norbevia.com/schemas/report/7.0/\" expressionLocale=\"en-us\">"
		+ "<modelPath>/content/package[@name='Sales Data']/model[@name='model']</modelPath><queries><query name=\"Q9\"><source><model/></source>"
		+ "<selection><dataItem name=\"Country\" aggregate=\"none\"><expression>[Sales].[Country]</expression></dataItem></selection></query></queries>"
		+ "<layouts><layout><reportPages><page name=\"P1\"><pageBody><contents><list name=\"L1\" refQuery=\"Q9\"/></contents></pageBody></page>"
		+ "</reportPages></layout></layouts></report>";

	private final ViewerServer browser = new ViewerServer();

	@Test
	void newOpensTheStudioOnAQueryOfThePackage()
	{
		String body = browser.post("ui.action", "new", "cv.responseFormat", "qs", "ui.object", "/content/package[@name='Sales Data']").body();
		assertTrue(body.contains("<div class=\"queryEditor\" report=\"CRQReport\">"), body);
		// The model path appears inside a JSON-escaped string, so the expected text carries \", \/
		// and &apos;.
		assertTrue(body.contains("srcModel=\\\"\\/content\\/package[@name=&apos;Sales Data&apos;]\\\""));
	}

	@Test
	void editOpensTheStudioOnTheGivenOrStoredSpec()
	{
		String body = browser.post("ui.action", "edit", "cv.responseFormat", "qs", "ui.spec", SPEC).body();
		assertTrue(body.contains("<table class=\"query\" name=\"Q9\">"), body);
		assertTrue(body.contains("<td class=\"lc\">[Sales].[Country]</td>"));

		// With ui.object and no ui.spec, the stored spec of Sales is edited.
		body = browser.post("ui.action", "edit", "cv.responseFormat", "qs", "ui.object", ViewerServer.SALES).body();
		assertTrue(body.contains("<div class=\"queryEditor\" report=\"Sales\">"), body);
		assertTrue(body.contains("<td class=\"lc\">[Sales].[Quantity]</td>"));
	}
}
