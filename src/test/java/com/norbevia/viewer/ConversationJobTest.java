/*
 * Checks that a viewer conversation can be ended from the browser. Each test opens a conversation
 * by running a report and posts release or cancel with that conversation's fields. It expects the
 * plain success document back, then expects a later request on the same conversation to say it has
 * no conversation.
 */
package com.norbevia.viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

class ConversationJobTest
{
	private static final String SUCCESS = "<xml><response>success</response></xml>";

	private final ViewerServer browser = new ViewerServer();

	@Test
	void releaseEndsTheConversationAtTheReportService()
	{
		String[] conversation = RunJobTest.conversation(browser.post("ui.action", "run", "ui.object", ViewerServer.SALES).body());
		// The same conversation fields are reused for both later posts, so the second post targets
		// the conversation that release has just ended.
		String body = browser.post(RunJobTest.join(conversation, "ui.action", "release", "cv.responseFormat", "successfulRequest")).body();
		assertEquals(SUCCESS, body);

		HttpResponse<String> after = browser.post(RunJobTest.join(conversation, "ui.action", "nextPage", "ui.primaryAction", "run"));
		// A 500 with the "has no conversation" text, rather than a next page, shows the service no
		// longer holds this conversation.
		assertEquals(500, after.statusCode());
		assertTrue(after.body().contains("has no conversation"), after.body());
	}

	@Test
	void cancelEndsAWorkingConversationAtTheReportService()
	{
		String page = browser.post("ui.action", "run", "ui.object", PageJobTest.SLOW_SALES).body();
		// The slow report still answers working here, so the cancel meets a conversation that has
		// not finished.
		assertEquals("working", RunJobTest.field(page, "m_sStatus"));
		String[] conversation = RunJobTest.conversation(page);
		String body = browser.post(RunJobTest.join(conversation, "ui.action", "cancel", "cv.responseFormat", "successfulRequest")).body();
		assertEquals(SUCCESS, body);

		// The wait repeats the first page's action state, so the only difference from an ordinary
		// wait is the cancel that came before it.
		HttpResponse<String> after = browser.post(RunJobTest.join(conversation, "ui.action", "wait", "ui.primaryAction", "run",
			"cv.actionState", RunJobTest.field(page, "m_sActionState")));
		assertTrue(after.body().contains("has no conversation"), after.body());
	}
}
