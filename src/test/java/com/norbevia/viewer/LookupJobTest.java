/*
 * Covers two lookup actions. CMRequest searches the content store with chosen properties and sort
 * order. getAvailableOutputs maps each output format of a saved report version to its path in
 * JSON.
 */
package com.norbevia.viewer;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norbevia.pogo.impl.service.ContentStore;
import com.norbevia.pogo.impl.service.ContentStore.CMObject;

import org.junit.jupiter.api.Test;

class LookupJobTest
{
	private final ViewerServer browser = new ViewerServer();

	@Test
	void cmRequestQueriesWithPropertiesAndSort() throws Exception
	{
		ContentStore store = ContentStore.getInstance();
		// A folder of its own with a unique name keeps other tests' reports out of the search.
		CMObject folder = store.create(store.find("/content/folder[@name='Samples']"), "folder", "Lookup " + System.nanoTime());
		// Created out of order, so only the descending sort can put them as Gamma, Beta, Alpha.
		for (String name : new String[] { "Beta", "Alpha", "Gamma" })
			store.create(folder, "report", name);
		String body = browser.post("ui.action", "CMRequest", "cv.responseFormat", "CMRequest", "CMRequest",
			"<CMRequest><searchPath>" + store.getSearchPath(folder) + "/report</searchPath>"
			+ "<properties><property>defaultName</property><property>creationTime</property></properties>"
			+ "<sortBy><sortItem><property>defaultName</property><order>descending</order></sortItem></sortBy></CMRequest>").body();
		// Order is checked by the names' positions in the body; gamma > 0 also rules out a missing
		// Gamma, whose index would be -1.
		int gamma = body.indexOf(">Gamma<"), beta = body.indexOf(">Beta<"), alpha = body.indexOf(">Alpha<");
		assertTrue(gamma > 0 && gamma < beta && beta < alpha, body);
		assertTrue(body.contains("<creationTime_localized>"), body);
		// Only the requested properties come back, so objectClass must be absent.
		assertFalse(body.contains("<objectClass"), body);
	}

	@Test
	void availableOutputsNameEachSavedFormat() throws Exception
	{
		CMObject report = AnnotationJobTest.savedReport("Outputs");
		String path = ContentStore.getInstance().getSearchPath(report);
		String body = browser.post("ui.action", "getAvailableOutputs", "cv.responseFormat", "getAvailableOutputs", "reRunObj", path,
			"ui.reportVersion", "2024-07-01T08:00:00.000Z", "ui.outputLocale", "en-us").body();
		// The response escapes slashes and single quotes with a backslash, so the expected version
		// path is escaped the same way before matching.
		String version = (path + "/reportVersion[@name='2024-07-01T08:00:00.000Z']").replace("/", "\\/").replace("'", "\\'");
		assertTrue(body.contains("\"HTML\": \"" + version + "\\/output[@name=\\'HTML (en-us)\\']\""), body);
		assertTrue(body.contains("\"CSV\": \"" + version + "\\/output[@name=\\'CSV (en-us)\\']\""), body);
		// A format with no saved output maps to an empty string.
		assertTrue(body.contains("\"PDF\": \"\""), body);
		// A burst key containing a single quote and no report version is expected to leave the
		// HTML entry empty as well.
		body = browser.post("ui.action", "getAvailableOutputs", "cv.responseFormat", "getAvailableOutputs", "reRunObj", path,
			"ui.outputLocale", "en-us", "ui.burstKey", "O'Neil").body();
		assertTrue(body.contains("\"HTML\": \"\""), body);
	}
}
