/*
 * Tests notification and subscription actions against reports created for each test.
 * addNotification and deleteNotification switch the query-notification flag that
 * getSubscriptionInfo reports. deleteSubscription removes a watch-rule definition from the store
 * and from that report's info.
 */
package com.norbevia.viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norbevia.pogo.impl.service.ContentStore;

import java.util.Collections;

import org.junit.jupiter.api.Test;

class NotificationJobTest
{
	private static final String SUCCESS = "<xml><response>success</response></xml>";

	private final ViewerServer browser = new ViewerServer();

	/** A report of this test's own under Samples, so no other test's notifications or subscriptions meet it. */
	private static String ownReport(String name) throws Exception
	{
		ContentStore store = ContentStore.getInstance();
		return store.getSearchPath(store.create(store.find("/content/folder[@name='Samples']"), "report", name));
	}

	/**
	 * Fetches the subscription manager JSON for one report, posting initialized as false on each
	 * call.
	 */
	private String subscriptionInfo(String report)
	{
		return browser.post("ui.action", "getSubscriptionInfo", "cv.responseFormat", "subscriptionManager", "initialized", "false",
			"ui.object", report).body();
	}

	@Test
	void addAndDeleteNotificationChangeWhatSubscriptionInfoReads() throws Exception
	{
		String report = ownReport("Notified");
		// A newly created report starts with notification off.
		assertTrue(subscriptionInfo(report).contains("\"sQueryNotificationResponse\": \"off\""));

		assertEquals(SUCCESS, browser.post("ui.action", "addNotification", "ui.object", report).body());
		String info = subscriptionInfo(report);
		// Adding a notification also fills in an e-mail address, not only the flag.
		assertTrue(info.contains("\"sEmail\": \"amorgan@localhost\""), info);
		assertTrue(info.contains("\"sQueryNotificationResponse\": \"on\""), info);

		assertEquals(SUCCESS, browser.post("ui.action", "deleteNotification", "ui.object", report).body());
		assertTrue(subscriptionInfo(report).contains("\"sQueryNotificationResponse\": \"off\""));
	}

	@Test
	void deleteSubscriptionRemovesItFromTheStore() throws Exception
	{
		String report = ownReport("Watched");
		ContentStore store = ContentStore.getInstance();
		// A watch-rule definition in the user's Subscriptions folder; the schedule under it points
		// at this report through periodicalProducer, tying the definition to the report.
		ContentStore.CMObject definition = store.create(store.find("~/subscriptionFolder[@name='Subscriptions']"),
			"reportDataServiceAgentDefinition", "Watch");
		store.create(definition, "schedule", "schedule").setReferences("periodicalProducer", Collections.singletonList(store.find(report)));
		String subscription = store.getSearchPath(definition);
		assertTrue(subscriptionInfo(report).contains("\"aWatchRules\": [  { \"name\": \"Watch\""));

		assertEquals(SUCCESS, browser.post("ui.action", "deleteSubscription", "ui.object", subscription).body());
		// After deletion the definition's search path no longer resolves to anything.
		assertNull(store.find(subscription));
		assertTrue(subscriptionInfo(report).contains("\"aWatchRules\": [  ]"));
	}
}
