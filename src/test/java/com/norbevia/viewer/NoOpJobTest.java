/*
 * Checks two ways the viewer answers without running anything. A noop action returns the viewer
 * page with a hidden, empty report area. A fragment request with the meta-only directive returns
 * only the meta element, even though it names a run.
 */
package com.norbevia.viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class NoOpJobTest
{
	private final ViewerServer browser = new ViewerServer();

	@Test
	void noopAnswersTheViewerWithAnEmptyReport()
	{
		String body = browser.post("ui.action", "noop").body();
		assertTrue(body.contains("\"ui.action\": \"noop\""), body);
		assertTrue(body.contains("<div id=\"CVReport_NS_\" class=\"RVReport\" style=\"display: none;\" role=\"main\"></div>"), body);
	}

	@Test
	void metaOnlyFragmentSkipsTheAction()
	{
		String body = browser.post("ui.action", "run", "ui.object", ViewerServer.SALES, "cv.responseFormat", "fragment", "frag-directive", "meta-only").body();
		assertEquals("<fragment><meta bypassValidation='true'></meta></fragment>", body);
		// No Revenue in the body shows the report did not run.
		assertFalse(body.contains("Revenue"));
	}
}
