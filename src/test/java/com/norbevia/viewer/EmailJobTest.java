/*
 * Checks that e-mail requests reach delivery. Each test posts an email action with signed delivery
 * options, then finds the message object in the session's content by its subject. One test mails a
 * fresh run with a prompt answer; the other mails a report through an already open conversation.
 */
package com.norbevia.viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.norbevia.pogo.impl.service.ContentStore;
import com.norbevia.viewer.utility.Protect;
import com.norbevia.xts.ext.XTSExt;

import org.junit.jupiter.api.Test;

class EmailJobTest
{
	private final ViewerServer browser = new ViewerServer();

	/** The signed e-mail options the mail dialog posts: subject and recipient. */
	private static String emailOptions(String subject)
	{
		String options = "<options xmlns:bus=\"http://developer.norbevia.com/schemas/bibus/3/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
			+ " xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"bus:option[]\">"
			+ "<item xsi:type=\"bus:deliveryOptionString\"><bus:name xsi:type=\"bus:deliveryOptionEnum\">subject</bus:name>"
			+ "<bus:value xsi:type=\"xsd:string\">" + subject + "</bus:value></item>"
			+ "<item xsi:type=\"bus:deliveryOptionAddressSMTPArray\"><bus:name xsi:type=\"bus:deliveryOptionEnum\">toAddress</bus:name>"
			+ "<bus:value xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"xsd:string[]\"><item>pat@localhost</item></bus:value></item></options>";
		return Protect.cafaction("sign_wrap", XTSExt.web64encode(options, true));
	}

	private static ContentStore.CMObject message(String subject)
	{
		ContentStore store = ContentStore.getInstance();
		for (ContentStore.CMObject child : store.getSession().getChildren())
		{
			if ("message".equals(child.getObjectClass()) && subject.equals(child.getText("subject")))
				return child;
		}
		return null;
	}

	@Test
	void emailRunSendsTheReportThroughTheDeliveryService()
	{
		String body = browser.post("ui.action", "email", "email.method", "run", "cv.responseFormat", "successfulRequest",
			"ui.object", ViewerServer.SALES_BY_REGION, "p_Region", "Europe", "email.options", emailOptions("run mail")).body();
		assertEquals("<xml><response>success</response></xml>", body);
		ContentStore.CMObject message = message("run mail");
		assertNotNull(message);
		assertEquals("Sales by Region", message.getText("reportName"));
		assertEquals("pat@localhost", message.getText("toAddress"));
		// The p_Region prompt answer is expected back as a single name=value string.
		assertEquals("Region=Europe", message.getText("parameterValues"));
	}

	@Test
	void emailOfAnOpenReportGoesThroughItsConversation()
	{
		String[] conversation = DrillJobTest.openConversation(browser, ViewerServer.SALES);
		// Only the conversation pair is sent, with no ui.object, so the message's objectPath has
		// to come from the open conversation.
		String body = browser.post("ui.action", "email", "cv.responseFormat", "successfulRequest", conversation[0], conversation[1],
			"email.options", emailOptions("conversation mail")).body();
		assertEquals("<xml><response>success</response></xml>", body);
		ContentStore.CMObject message = message("conversation mail");
		assertNotNull(message);
		assertEquals(ViewerServer.SALES, message.getText("objectPath"));
		assertEquals("pat@localhost", message.getText("toAddress"));
	}
}
