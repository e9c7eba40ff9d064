/*
 * Tests saveAs and save by running Sales, saving it as a new report view, and then checking the
 * content store directly. The store is the one the viewer writes to in this JVM. Saving the view
 * again must add a second report version.
 */
package com.norbevia.viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norbevia.pogo.impl.service.ContentStore;
import com.norbevia.pogo.impl.service.ContentStore.CMObject;

import java.util.List;

import org.junit.jupiter.api.Test;

class SaveJobTest
{
	private final ViewerServer browser = new ViewerServer();

	@Test
	void saveAsAndSaveStoreTheOutputInTheContentStore() throws Exception
	{
		// A nanoTime suffix keeps the view name unique, so repeated runs against the same store do
		// not collide.
		String name = "Sales saved " + System.nanoTime();
		String path = "/content/folder[@name='Samples']/reportView[@name='" + name + "']";
		String saveAs = "<saveAs><objectClass>reportView</objectClass><objectNames><objectName><locale>en-us</locale><value>" + name
			+ "</value></objectName></objectNames><parentSearchPath>/content/folder[@name='Samples']</parentSearchPath></saveAs>";
		String[] conversation = RunJobTest.conversation(browser.post("ui.action", "run", "ui.object", ViewerServer.SALES).body());
		String body = browser.post(RunJobTest.join(conversation, "ui.action", "saveAs", "ui.primaryAction", "run", "run.saveAs", saveAs)).body();
		assertEquals("complete", RunJobTest.field(body, "m_sStatus"));

		ContentStore store = ContentStore.getInstance();
		CMObject view = store.find(path);
		assertNotNull(view, path);
		// The saved view's base reference must be the Sales report itself.
		assertEquals(store.find(ViewerServer.SALES), store.getReferences(view, "base").get(0));
		List<CMObject> outputs = store.query(path + "/reportVersion/output");
		// saveAs stores exactly one output, holding the rendered list.
		assertEquals(1, outputs.size());
		assertTrue(outputs.get(0).getText("data").contains("<table class=\"ls\" lid=\"List1\">"));

		// The saved view is run again and its conversation is used for save, which adds a version
		// under the same path.
		conversation = RunJobTest.conversation(browser.post("ui.action", "run", "ui.object", path).body());
		body = browser.post(RunJobTest.join(conversation, "ui.action", "save", "ui.primaryAction", "run")).body();
		assertEquals("complete", RunJobTest.field(body, "m_sStatus"));
		assertEquals(2, store.query(path + "/reportVersion").size());
	}
}
