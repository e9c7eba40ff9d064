/*
 * Checks the Filter, UpdateDataFilter and ProcessLockedFilters actions on the list spec. Filter
 * cells are built from item names and values: region cells carry a node type, and unit cells carry
 * a measure usage. The assertions compare the query's detail filters written by the modifier. One
 * test also runs the filtered spec to check the rendered rows. Another checks that a range on a
 * text column gives a fault message without a stack trace.
 */
package com.norbevia.rap;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FilterTest
{
	/**
	 * Two Region value cells, whose node use values become the filter values.
	 */
	private static final String REGION_3 = "<name>Region</name><nodeUse>Region 3</nodeUse><nodeType>1</nodeType>";
	private static final String REGION_5 = "<name>Region</name><nodeUse>Region 5</nodeUse><nodeType>1</nodeType>";
	private static final String REGIONS_FILTER = "{\"clientId\":\"f1\",\"name\":\"Region\",\"values\":[{\"values\":[{\"caption\":\"Europe\"},{\"caption\":\"Asia\"}]}]}";

	private static String filter(String type, String... cells)
	{
		return Rap.action("Filter", "Orders list", "<type>" + type + "</type>" + Rap.selection(cells));
	}

	private static String units(String value)
	{
		return "<name>Units</name><nodeUse>" + value + "</nodeUse><nodeUsage>measure</nodeUsage>";
	}

	@Test
	void inNotInBetweenAndRemoveChangeTheQueryFilter()
	{
		String in = Rap.modify(Rap.LIST, filter("in", REGION_3, REGION_5));
		assertTrue(in.contains("<detailFilters><detailFilter><filterDefinition><filterInValues dataType=\"string\" refDataItem=\"Region\">"
			+ "<filterValues><filterValue>Region 3</filterValue><filterValue>Region 5</filterValue></filterValues>"), in);
		// Posting the filtered spec with an empty action list runs it. The page must show both
		// regions on a single page, and no cell with context 7.
		String page = Rap.post("modifyReport", in, "<reportActions/>").body();
		assertTrue(page.contains("<td class=\"lc\" ctx=\"1\">Region 3</td>") && page.contains("<td class=\"lc\" ctx=\"4\">Region 5</td>"), page);
		assertTrue(page.contains("</table><p class=\"pageFooter\">Page 1 of 1</p>") && !page.contains("ctx=\"7\""));

		String notIn = Rap.modify(Rap.LIST, filter("not", REGION_3));
		assertTrue(notIn.contains("<filterInValues dataType=\"string\" refDataItem=\"Region\" not=\"true\"><filterValues><filterValue>Region 3</filterValue>"), notIn);

		// A range needs measure cells: from and to come from the first and second cell, and the
		// filter applies after auto aggregation.
		String between = Rap.modify(Rap.LIST, filter("between", units("100"), units("500")));
		assertTrue(between.contains("<detailFilter postAutoAggregation=\"true\"><filterDefinition><filterRange refDataItem=\"Units\" dataType=\"decimal\">"
			+ "<filterFrom>100</filterFrom><filterTo>500</filterTo>"), between);

		// Removing with one region cell drops the whole in filter, not just that value.
		String removed = Rap.modify(in, filter("remove", REGION_3));
		assertFalse(removed.contains("<filterInValues"), removed);

		// removing one item's range leaves another item's range with the same bounds
		String revenue = "<name>Revenue</name><nodeUse>100</nodeUse><nodeUsage>measure</nodeUsage>";
		String twoRanges = Rap.modify(between, filter("between", revenue, revenue.replace("100", "500")));
		String oneRange = Rap.modify(twoRanges, Rap.action("Filter", "Orders list", "<type>remove</type><item>Revenue</item>"
			+ "<details>[{\"range\":[{\"from\":\"100\",\"to\":\"500\"}]}]</details>"));
		assertTrue(oneRange.contains("<filterRange refDataItem=\"Units\"") && !oneRange.contains("<filterRange refDataItem=\"Revenue\""), oneRange);
	}

	@Test
	void aRangeOnATextColumnGivesTheRapFault()
	{
		// With run set to false and the xml response format, the body is the fault message. It
		// must not contain a stack frame of com.norbevia classes.
		String body = Rap.post("modifyReport", Rap.LIST, "<reportActions run=\"false\">" + filter("between", REGION_3, REGION_5) + "</reportActions>",
			"cv.responseFormat", "xml").body();
		assertTrue(body.contains("<bus:messageString>The action \"Filter\" is not available for the selected report content.</bus:messageString>"), body);
		assertFalse(body.contains("at com.norbevia"));
	}

	@Test
	void updateDataFilterAddsAParameterFilterThatRepromptInlines()
	{
		String filtered = Rap.modify(Rap.LIST, "<reportAction name=\"UpdateDataFilter\">" + REGIONS_FILTER + "</reportAction>");
		assertTrue(filtered.contains("<filterExpression>[Region] in ?BusinessInsight.Region?</filterExpression>"), filtered);
		assertTrue(filtered.contains("<XMLAttribute name=\"RAP_DataFilterID\" value=\"f1\" output=\"no\"/>"));

		// Reprompt replaces the parameter in the filter expression with the chosen captions as
		// literals, and no inline marker is left.
		String reprompted = Rap.modify(filtered, "<Reprompt/>");
		assertTrue(reprompted.contains("<filterExpression>[Region] in ('Europe','Asia')</filterExpression>"), reprompted);
		assertFalse(reprompted.contains("RAP_DataFilterInline"));

		// A max alone gives an open-ended range, and inlineValues writes it into the expression at
		// once.
		String upTo = Rap.modify(Rap.LIST, "<reportAction name=\"UpdateDataFilter\">{\"clientId\":\"u\",\"name\":\"Units\",\"max\":\"500\"}<inlineValues/></reportAction>");
		assertTrue(upTo.contains("<filterExpression>[Units] in_range {:500}</filterExpression>"), upTo);

		String reset = Rap.modify(filtered, "<reportAction name=\"UpdateDataFilter\">{\"removeAll\":\"true\"}</reportAction>");
		assertFalse(reset.contains("<detailFilter"), reset);
	}

	@Test
	void processLockedFiltersMovesThePageHeaderFilterTextIntoTheReport()
	{
		// The page header's locked filter text moves into a BUX_LockedFilters attribute, and the
		// filter icon is removed.
		String spec = Rap.modify(Rap.LIST, "<ProcessLockedFilters/>");
		assertTrue(spec.contains("<XMLAttribute name=\"BUX_LockedFilters\" value=\"&quot;lockedFilters&quot;: [{ &quot;staticText&quot;:&quot;Region is Europe&quot;}]\" output=\"no\"/>"), spec);
		assertFalse(spec.contains("filter.gif"));
	}
}
