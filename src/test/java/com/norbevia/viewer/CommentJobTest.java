/*
 * Saves, reads back and clones widget comments with the commentSave, getAnnotations and
 * cloneAnnotations actions, posted through ViewerServer as JSON requests. Each test keys the
 * comments by the store id of a fresh report from AnnotationJobTest.savedReport, so no comments
 * are there before the test starts. Saving posts selection context, metadata and filter text
 * together with the comment, and reading back returns them with the comment.
 */
package com.norbevia.viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CommentJobTest
{
	private final ViewerServer browser = new ViewerServer();

	/**
	 * Every save sends the same context, metadata and filter text, and only the widget, id,
	 * description and layout vary.
	 */
	private String save(String widget, String id, String description, String layoutId)
	{
		return browser.post("ui.action", "commentSave", "cv.responseFormat", "json", "widgetStoreID", widget, "cv.commentId", id,
			"cv.commentDesc", description, "cv.commentLayoutId", layoutId, "cv.context", "{\"selections\":[\"Americas\"]}",
			"cv.metatdata", "{\"List1\":\"Region\"}", "cv.filterContext_filter", "Region = Americas").body();
	}

	private String comments(String widget)
	{
		return browser.post("ui.action", "getAnnotations", "cv.responseFormat", "json", "widgetStoreID", widget,
			"cv.context", "{}", "cv.metatdata", "{}").body();
	}

	@Test
	void savedCommentsAreReadBack() throws Exception
	{
		String widget = AnnotationJobTest.savedReport("Commented").getStoreID();
		// A widget with no comments gives an empty body, not an empty JSON list.
		assertEquals("", comments(widget));
		String saved = save(widget, "c1", "Check Americas", "List1");
		// The save's reply already holds the saved comment.
		assertTrue(saved.contains("\"id\":\"c1\"") && saved.contains("\"description\":\"Check Americas\""), saved);
		save(widget, "c2", "Europe is low", "List1");
		String comments = comments(widget);
		assertTrue(comments.contains("\"id\":\"c1\"") && comments.contains("\"description\":\"Check Americas\""), comments);
		assertTrue(comments.contains("\"id\":\"c2\"") && comments.contains("\"description\":\"Europe is low\""), comments);
		assertTrue(comments.contains("\"author\":\"Alex Morgan\""), comments);
		// The filter text of the save comes back as filterDetails.
		assertTrue(comments.contains("\"filterDetails\":\"Region = Americas\""), comments);
	}

	@Test
	void cloneCopiesTheCommentsToAnotherWidget() throws Exception
	{
		String source = AnnotationJobTest.savedReport("Clone source").getStoreID();
		String target = AnnotationJobTest.savedReport("Clone target").getStoreID();
		save(source, "c1", "Carried over", "List1");
		// Cloning is keyed by the old and new widget store ids.
		assertEquals(200, browser.post("ui.action", "cloneAnnotations", "widgetOldStoreID", source, "widgetStoreID", target).statusCode());
		String comments = comments(target);
		assertTrue(comments.contains("\"id\":\"c1\"") && comments.contains("\"description\":\"Carried over\""), comments);
		// The metadata is copied as an escaped JSON string.
		assertTrue(comments.contains("\"metadata\":\"{\\\"List1\\\":\\\"Region\\\"}\""), comments);
		// Cloning copies: the source widget still has its comment.
		assertTrue(comments(source).contains("\"id\":\"c1\""));
	}
}
