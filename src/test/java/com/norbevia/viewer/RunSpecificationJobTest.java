/*
 * Tests runSpecification and run with a spec posted in ui.spec, reading the orders spec from the
 * classpath. It also covers a request with an empty passport cookie, the signed spec returned in
 * the state object being accepted while an altered one gets a fault, and undo rerunning the
 * conversation's spec. ORDERS_LIST is the opening of the list the spec renders, and each test uses
 * it as proof that the output was shown.
 */
package com.norbevia.viewer;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;

import com.norbevia.pogo.impl.StandaloneDispatcher;

class RunSpecificationJobTest
{
	private static final String ORDERS_LIST = "<table class=\"ls\" lid=\"OrderList\"><tr><td class=\"lt\">Order method</td>";

	private final ViewerServer browser = new ViewerServer();

	/** A list of order methods with their gross profit, on a page named Orders. */
	static String ordersSpec() throws Exception
	{
		// The spec is read whole from the test classpath as UTF-8; try-with-resources closes the
		// stream.
		try (InputStream in = RunSpecificationJobTest.class.getResourceAsStream("/viewer/orders-spec.xml"))
		{
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	void runSpecificationShowsTheOutputOfTheSpecSent() throws Exception
	{
		String body = browser.post("ui.action", "runSpecification", "ui.spec", ordersSpec()).body();
		assertTrue(body.contains(ORDERS_LIST), body);

		body = browser.post("ui.action", "run", "ui.spec", ordersSpec()).body();
		assertTrue(body.contains(ORDERS_LIST), body);
	}

	@Test
	void aRequestWithoutAPassportIdStillShowsTheOutput() throws Exception
	{
		// The passport cookie is sent with an empty value.
		String body = browser.postWithHeaders(new String[] { "Cookie", StandaloneDispatcher.PASSPORT_COOKIE + "=" },
			"ui.action", "runSpecification", "ui.spec", ordersSpec()).body();
		assertTrue(body.contains(ORDERS_LIST), body);
	}

	@Test
	void aSignedSpecFromAnEarlierResponseIsAcceptedATamperedOneRefused() throws Exception
	{
		// The spec comes back in the state object in signed form, no longer raw XML.
		String signed = RunJobTest.field(browser.post("ui.action", "runSpecification", "ui.spec", ordersSpec()).body(), "ui.spec");
		assertFalse(signed.startsWith("<"));
		assertTrue(browser.post("ui.action", "runSpecification", "ui.spec", signed).body().contains(ORDERS_LIST));

		// The signed form is a base64url payload, a dot, then the rest; it is split at the last
		// dot.
		int dot = signed.lastIndexOf('.');
		String spec = new String(Base64.getUrlDecoder().decode(signed.substring(0, dot)), StandardCharsets.UTF_8);
		// The changed payload is re-encoded without padding and put back in front of the original
		// signature part, so only the payload differs.
		String tampered = Base64.getUrlEncoder().withoutPadding().encodeToString(spec.replace("Gross profit", "Salary").getBytes(StandardCharsets.UTF_8))
			+ signed.substring(dot);
		// The xmlResponse format shows a refusal as <response><fault>, and the changed text must
		// not be rendered.
		String body = browser.post("ui.action", "runSpecification", "ui.spec", tampered, "cv.responseFormat", "xmlResponse").body();
		assertTrue(body.startsWith("<response><fault>"), body);
		assertFalse(body.contains("Salary"));
	}

	@Test
	void undoRunsTheSpecOfTheConversationAgain() throws Exception
	{
		String[] conversation = RunJobTest.conversation(browser.post("ui.action", "runSpecification", "ui.spec", ordersSpec()).body());
		String body = browser.post(RunJobTest.join(conversation, "ui.action", "undo")).body();
		assertTrue(body.contains(ORDERS_LIST), body);
		// The state object reports undo as the primary action of the rerun.
		assertTrue(body.contains("\"ui.primaryAction\": \"undo\""));
	}
}
