/*
 * Checks three report-level actions on the sample specs through Rap.modify: extracting one part of
 * a crosstab spec, switching between viewer and authored styles, and adding page adornments built
 * from report-info and annotation JSON. The style test feeds the first call's output into the
 * second, so the undo relies on the value that the first call saved in the spec.
 */
package com.norbevia.rap;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ReportPartTest
{
	@Test
	void extractReportPartKeepsOnlyThePartInTheLayout()
	{
		// The container name is the action's id and the inner XML is empty. The layout keeps only
		// the chart, but the query the chart refers to must survive.
		String spec = Rap.modify(Rap.CROSSTAB, Rap.action("ExtractReportPart", "Totals chart", ""));
		assertTrue(spec.contains("<combinationChart name=\"Totals chart\" refQuery=\"Totals\">"), spec);
		assertFalse(spec.contains("<crosstab "));
		assertTrue(spec.contains("<query name=\"Totals\">"));
	}

	@Test
	void setReportPropertiesSwitchesBetweenTheViewerAndTheAuthoredStyles()
	{
		// Turning authored styles off sets useStyleVersion 10 on the report and keeps the earlier
		// value in RAP_originalUseStyleVersion (empty here). It also turns on drill up and down.
		String viewerStyles = Rap.modify(Rap.CROSSTAB, "<reportAction name=\"SetReportProperties\"><useReportAuthoredStyles>false</useReportAuthoredStyles></reportAction>");
		assertTrue(viewerStyles.contains("expressionLocale=\"en-us\" useStyleVersion=\"10\">"), viewerStyles);
		assertTrue(viewerStyles.contains("<XMLAttribute name=\"RAP_originalUseStyleVersion\" value=\"\" output=\"no\"/>"));
		assertTrue(viewerStyles.contains("<drillBehavior modelBasedDrillThru=\"false\" drillUpDown=\"true\"/>"));

		// Turning authored styles back on, from the viewer-styled spec, removes both the style
		// version and the saved record of it.
		String authored = Rap.modify(viewerStyles, "<reportAction name=\"SetReportProperties\"><useReportAuthoredStyles>true</useReportAuthoredStyles></reportAction>");
		assertFalse(authored.contains("useStyleVersion") || authored.contains("RAP_originalUseStyleVersion"), authored);
	}

	@Test
	void addPageAdornmentsAddsTheInfoBarSortIconAndCommentsPage()
	{
		// Report info for one container: Revenue sorted descending and Region filtered to Europe.
		// The info bar built from it must come before the list, which is why positions are
		// compared rather than just searched for.
		String reportInfo = "{\"containers\":[{\"container\":\"Orders list\",\"sort\":[{\"valuesOf\":\"Revenue\",\"order\":\"descending\"}],"
			+ "\"filter\":[{\"item\":\"Region\",\"in\":[\"Europe\"]}]}]}";
		String comments = "{\"widgetAnnotations\":[{\"author\":\"Alex Morgan\",\"timestamp\":\"2024-06-05\",\"description\":\"Check the Europe figures.\"}],"
			+ "\"cellAnnotations\":[]}";
		// The three attributes switch on the info bar, the sort icons and the annotations. The
		// widget comment in AnnotationsSpec ends up on a separate Comments page marked with
		// RAP_COMMENT_PAGE.
		String spec = Rap.modify(Rap.LIST, "<reportAction name=\"AddPageAdornments\" infoBar=\"true\" sortIcons=\"true\" annotations=\"true\"><ReportInfo>"
			+ reportInfo + "</ReportInfo><ParameterValues/><AnnotationsSpec>" + comments + "</AnnotationsSpec></reportAction>");
		assertTrue(spec.indexOf("<staticValue>Region Include Europe</staticValue>") < spec.indexOf("<list name=\"Orders list\""), spec);
		assertTrue(spec.indexOf("<staticValue>Revenue : sorted by value, Descending</staticValue>") < spec.indexOf("<list name=\"Orders list\""));
		// The descending sort icon image follows the label of the Revenue column.
		assertTrue(spec.contains("<dataItemLabel refDataItem=\"Revenue\"/></dataSource></textItem><image><dataSource><staticValue>../rv/images/sortState_descending.gif</staticValue>"));
		assertTrue(spec.contains("<page name=\"Comments\"><XMLAttributes><XMLAttribute name=\"RAP_COMMENT_PAGE\" value=\"true\" output=\"no\"/>"));
		assertTrue(spec.contains("<staticValue>Check the Europe figures.</staticValue>"));
	}
}
