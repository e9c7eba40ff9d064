package com.norbevia.viewer;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norbevia.xts.ext.XTSExt;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class PromptJobTest
{
	private final ViewerServer browser = new ViewerServer();

	@Test
	void getParametersGivesTheReportsParametersAsJSON()
	{
		String body = browser.post("ui.action", "getParameters", "cv.responseFormat", "json", "ui.object", ViewerServer.SALES_BY_REGION).body();
		assertTrue(body.startsWith("{ xml : '&lt;NorbeviaViewerTransientSpecification&gt;"), body);
		assertTrue(body.contains("reportParameter parameterName=&quot;Region&quot; modelItem=&quot;[Sales].[Region]&quot;"));
	}

	@Test
	void getTransientsGivesThePageWithTheTransientSpec()
	{
		String body = browser.post("ui.action", "getTransients", "cv.responseFormat", "getTransients", "ui.object", ViewerServer.SALES_BY_REGION).body();
		Matcher matcher = Pattern.compile("\"cv.transientSpec\": \"([^\"]+)\"").matcher(body);
		assertTrue(matcher.find(), body);
		assertTrue(XTSExt.web64decode(matcher.group(1), true).contains("<reportParameter parameterName=\"Region\""));
	}
}
