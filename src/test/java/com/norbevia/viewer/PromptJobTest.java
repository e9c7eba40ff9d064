/*
 * Tests the parameter-related answers: the getParameters JSON holding the report's parameter spec,
 * filtering of rows by several values of one parameter, and the getTransients page with its
 * encoded transient spec. The last test then posts an encoded spec together with shared transients
 * and checks that the burst item picks up the shared value.
 */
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
		// The spec XML sits inside the JSON as HTML-escaped text, hence &lt; and &quot; in the
		// expected strings.
		assertTrue(body.startsWith("{ xml : '&lt;NorbeviaViewerTransientSpecification&gt;"), body);
		assertTrue(body.contains("reportParameter parameterName=&quot;Region&quot; modelItem=&quot;[Sales].[Region]&quot;"));
	}

	@Test
	void theParameterValuesFilterTheRows()
	{
		// p_Region is sent twice; both values apply, and the parameter line lists them joined by
		// ", ".
		String body = browser.post("ui.action", "run", "ui.object", ViewerServer.SALES_BY_REGION, "p_Region", "Region 2", "p_Region", "Region 9").body();
		assertTrue(body.contains("<p class=\"parameters\">Region: Region 2, Region 9</p>"), body);
		assertTrue(body.contains("<td class=\"lc\" ctx=\"1\">Region 2</td>") && body.contains("<td class=\"lc\" ctx=\"4\">Region 9</td>"), body);
		// One page of output and no cell with ctx 7 are what this test uses to show that the other
		// rows are left out.
		assertTrue(body.contains("</table><p class=\"pageFooter\">Page 1 of 1</p>") && !body.contains("ctx=\"7\""));
	}

	@Test
	void getTransientsGivesThePageWithTheTransientSpec()
	{
		String body = browser.post("ui.action", "getTransients", "cv.responseFormat", "getTransients", "ui.object", ViewerServer.SALES_BY_REGION).body();
		// Captures the value of "cv.transientSpec" up to its closing quote; the first match is
		// used.
		Matcher matcher = Pattern.compile("\"cv.transientSpec\": \"([^\"]+)\"").matcher(body);
		assertTrue(matcher.find(), body);
		assertTrue(XTSExt.web64decode(matcher.group(1), true).contains("<reportParameter parameterName=\"Region\""));

		// a fragment's burst item takes its value from the shared transients
		body = browser.post("ui.action", "run", "ui.object", ViewerServer.SALES_BY_REGION, "cv.responseFormat", "fragment",
			"cv.transientSpec", XTSExt.web64encode("<transients><burst><burstItems><burstItem burstName=\"Region\"/></burstItems></burst></transients>", true),
			"globalViewerTransient", "<transients><transientProperties name=\"p_Region\">Europe</transientProperties></transients>").body();
		// The request sends no p_Region field, so Europe can only come from the p_Region entry of
		// globalViewerTransient.
		assertTrue(body.contains("Region: Europe"), body);
	}
}
