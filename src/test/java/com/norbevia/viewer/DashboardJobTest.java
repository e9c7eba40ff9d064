/*
 * Exercises saving reports into a dashboard held in the content store. Each test gets a fresh
 * dashboard object under Samples and posts saveInDashboard or updateSavedReport with JSON
 * responses. It then reads the stored report or reportView back from the store to compare its
 * specification, base reference or parameters. A save that carries ui.spec yields a report, while
 * one with limitedInteractiveMode yields a reportView of the original. A name already taken under
 * the dashboard gets a numbered suffix.
 */
package com.norbevia.viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norbevia.pogo.impl.service.ContentStore;
import com.norbevia.pogo.impl.service.ContentStore.CMObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DashboardJobTest
{
	/**
	 * A minimal report specification; the stored copy is compared with this exact text, so any
	 * change here changes what the store must hold.
	 */
	private static final String SPEC = "<report xmlns=\"http://developer.norbevia.com/schemas/report/7.0/\"><modelPath>/content/package[@name='Sales Data']/model[@name='model']</modelPath></report>";
	/**
	 * One Region prompt answer of Europe in parameter XML form; the tests only look for Europe in
	 * what gets stored.
	 */
	private static final String EUROPE = "<parameters><item xsi:type=\"bus:parameterValue\"><bus:name>Region</bus:name>"
		+ "<bus:value xsi:type=\"SOAP-ENC:Array\"><item xsi:type=\"bus:simpleParmValueItem\"><bus:inclusive>true</bus:inclusive>"
		+ "<bus:display>Europe</bus:display><bus:use>Europe</bus:use></item></bus:value></item></parameters>";

	private final ViewerServer browser = new ViewerServer();
	private final ContentStore store = ContentStore.getInstance();
	/**
	 * Replaced before each test, so saves from different tests never meet under one dashboard.
	 */
	private CMObject m_dashboard;

	@BeforeEach
	void newDashboard() throws Exception
	{
		// The nanoTime suffix keeps the dashboard name unique in the store that all tests reach
		// through getInstance.
		m_dashboard = store.create(store.find("/content/folder[@name='Samples']"), "dashboard", "Board " + System.nanoTime());
	}

	/**
	 * Builds one flat name/value array: the four common pairs (eight entries) come first and the
	 * caller's pairs after them, so fields must be given in name, value order. The body is
	 * returned whatever the status.
	 */
	private String save(String name, String... fields)
	{
		String[] all = new String[8 + fields.length];
		String[] common = { "ui.action", "saveInDashboard", "cv.responseFormat", "json", "dashboard-id", m_dashboard.getStoreID(), "ui.name", name };
		System.arraycopy(common, 0, all, 0, common.length);
		System.arraycopy(fields, 0, all, common.length, fields.length);
		return browser.post(all).body();
	}

	/**
	 * Looks the saved object up by class and name directly under this test's dashboard.
	 */
	private CMObject saved(String objectClass, String name)
	{
		return store.findChild(m_dashboard, objectClass, name);
	}

	@Test
	void reportCopyIsSavedAndASecondSaveGetsANumber()
	{
		String first = save("Team copy", "originalReport", ViewerServer.SALES, "ui.spec", SPEC);
		assertTrue(first.contains("\"reportName\":\"Team copy\"") && first.contains("\"objectClass\":\"report\""), first);
		assertTrue(first.contains("\"reportId\":\"" + saved("report", "Team copy").getStoreID() + "\""), first);
		assertEquals(SPEC, saved("report", "Team copy").getText("specification"));
		String second = save("Team copy", "originalReport", ViewerServer.SALES, "ui.spec", SPEC);
		assertTrue(second.contains("\"reportName\":\"Team copy (2)\""), second);
		assertEquals(SPEC, saved("report", "Team copy (2)").getText("specification"));
		// With no ui.name the copy takes the original report's name. The expected Sales (3) means
		// the first unnamed save keeps Sales, the second becomes Sales (2) and the third Sales
		// (3), the same numbering the Team copy saves show.
		save("", "originalReport", ViewerServer.SALES, "ui.spec", SPEC);
		save("", "originalReport", ViewerServer.SALES, "ui.spec", SPEC);
		String third = save("", "originalReport", ViewerServer.SALES, "ui.spec", SPEC);
		assertTrue(third.contains("\"reportName\":\"Sales (3)\""), third);
	}

	@Test
	void reportViewIsSavedUnderTheDashboard()
	{
		String body = save("Team view", "originalReport", ViewerServer.SALES_BY_REGION, "limitedInteractiveMode", "true", "executionParameters", EUROPE);
		assertTrue(body.contains("\"reportName\":\"Team view\"") && body.contains("\"objectClass\":\"reportView\""), body);
		CMObject view = saved("reportView", "Team view");
		// The view's base reference must be the very object found at the original report's path.
		assertEquals(store.find(ViewerServer.SALES_BY_REGION), store.getReferences(view, "base").get(0));
		assertTrue(view.getProperty("parameters").asXML().contains("Europe"));
		// A second view under the same name, this time without parameters, is numbered just as a
		// second report copy is.
		assertTrue(save("Team view", "originalReport", ViewerServer.SALES_BY_REGION, "limitedInteractiveMode", "true").contains("\"reportName\":\"Team view (2)\""));
	}

	@Test
	void updateSavedReportChangesTheSpecOrTheViewsParameters()
	{
		save("Editable", "originalReport", ViewerServer.SALES, "ui.spec", SPEC);
		save("Editable view", "originalReport", ViewerServer.SALES_BY_REGION, "limitedInteractiveMode", "true");
		// Adding an empty layouts element makes a spec that differs from SPEC, so the update can
		// be seen in the stored text.
		String changedSpec = SPEC.replace("</report>", "<layouts/></report>");
		String body = browser.post("ui.action", "updateSavedReport", "cv.responseFormat", "json", "ui.object",
			store.getSearchPath(saved("report", "Editable")), "ui.spec", changedSpec).body();
		assertTrue(body.contains("\"reportName\":\"Editable\""), body);
		assertEquals(changedSpec, saved("report", "Editable").getText("specification"));
		// With ui.objectClass set to reportView and no ui.spec, this update changes the view's
		// parameters instead of a specification.
		body = browser.post("ui.action", "updateSavedReport", "cv.responseFormat", "json", "ui.objectClass", "reportView", "ui.object",
			store.getSearchPath(saved("reportView", "Editable view")), "executionParameters", EUROPE).body();
		assertTrue(body.contains("\"reportName\":\"Editable view\""), body);
		assertTrue(saved("reportView", "Editable view").getProperty("parameters").asXML().contains("Europe"));
	}
}
