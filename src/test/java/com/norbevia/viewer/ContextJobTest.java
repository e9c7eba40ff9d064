/*
 * Checks the context and lineage requests for selected cells and for whole report objects, posted
 * through ViewerServer. The first two tests first open a conversation on the Sales report with
 * DrillJobTest.openConversation and pass its four strings, in order, as request fields. The
 * selection then names cells by the ctx numbers of that run. The last two tests need no
 * conversation and name the object with ui.object.
 */
package com.norbevia.viewer;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ContextJobTest
{
	private final ViewerServer browser = new ViewerServer();

	@Test
	void getContextGivesTheSelectedCells()
	{
		String[] conversation = DrillJobTest.openConversation(browser, ViewerServer.SALES);
		String body = browser.post("ui.action", "getContext", "cv.responseFormat", "asynchDetailContext", conversation[0], conversation[1],
			conversation[2], conversation[3], "context.format", "XML", "context.type", "data", "context.selection", "2,4").body();
		assertTrue(body.contains("<context report=\"Sales\" page=\"1\" type=\"data\" format=\"XML\"><selection ctx=\"2\""), body);
		assertTrue(body.contains("<selection ctx=\"4\" container=\"List1\" refQuery=\"Query1\" refDataItem=\"Revenue\""));
		// Only the listed ctx numbers come back; 3 lies between them but is not included.
		assertFalse(body.contains("<selection ctx=\"3\""));
	}

	@Test
	void lineageGivesTheLineageOfTheSelectedItems()
	{
		String[] conversation = DrillJobTest.openConversation(browser, ViewerServer.SALES);
		String body = browser.post("ui.action", "lineage", "cv.responseFormat", "asynchDetailUnstructuredData", conversation[0], conversation[1],
			conversation[2], conversation[3], "context.format", "XML", "context.type", "metadata", "context.selection", "4").body();
		assertTrue(body.contains("<lineage report=\"Sales\""), body);
		assertTrue(body.contains("<dataItem name=\"Revenue\" query=\"Query1\""));
		assertFalse(body.contains("<dataItem name=\"Region\""));
	}

	@Test
	void runLineageSpecificationGivesTheLineageOfTheObject()
	{
		// Without a conversation, the lineage is taken from the stored report object itself.
		String body = browser.post("ui.action", "runLineageSpecification", "cv.responseFormat", "asynchDetailUnstructuredData",
			"ui.object", ViewerServer.SALES_BY_REGION).body();
		assertTrue(body.contains("<lineage report=\"Sales by Region\""), body);
		assertTrue(body.contains("<dataItem name=\"Region\" query=\"Query1\" label=\"Region\" type=\"xsdString\">"));
	}

	@Test
	void getObjectContextGivesTheObjectsParametersAndItems()
	{
		String body = browser.post("ui.action", "getObjectContext", "cv.responseFormat", "asynchDetailContext",
			"ui.object", ViewerServer.SALES_BY_REGION, "context.format", "XML", "context.type", "metadata").body();
		assertTrue(body.contains("<objectContext name=\"Sales by Region\""), body);
		// The parameter carries its type and the model item it filters.
		assertTrue(body.contains("<parameter name=\"Region\" type=\"xsdString\" modelFilterItem=\"[Sales].[Region]\"/>"));
	}
}
