/*
 * Checks the actions that change a container's layout. These are renaming a column title, deleting
 * and reordering list columns, grouping a list column, and swapping the rows and columns of a
 * crosstab and a chart. Column order is read from the position of each item's title label in the
 * spec.
 */
package com.norbevia.rap;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LayoutTest
{
	private static final String REVENUE = Rap.selection("<name>Revenue</name>");

	/**
	 * Position of an item's column title label in the spec, or -1 when the item has no title.
	 */
	private static int title(String spec, String item)
	{
		return spec.indexOf("<dataItemLabel refDataItem=\"" + item + "\"/>");
	}

	@Test
	void renameGivesTheColumnTitleALocaleText()
	{
		String spec = Rap.modify(Rap.LIST, Rap.action("Rename", "Orders list", "<prevName>Revenue</prevName><toName>Income</toName>" + REVENUE));
		// The new title is a locale-conditional static value for en-us, and the original name is
		// kept in an attribute that is not output. The rename also adds a locale report variable.
		assertTrue(spec.contains("<dataItemLabel refDataItem=\"Revenue\"/></dataSource><XMLAttributes><XMLAttribute name=\"rp_originalName_en-us\" value=\"Revenue\" output=\"no\"/>"
			+ "</XMLAttributes><conditionalDataSources refVariable=\"locale\"><conditionalDataSource refVariableValue=\"en-us\"><staticValue>Income</staticValue>"), spec);
		assertTrue(spec.contains("<reportVariable name=\"locale\" type=\"locale\"><reportExpression>ReportLocale()</reportExpression>"));
	}

	@Test
	void deleteAndReorderChangeTheListColumns()
	{
		String deleted = Rap.modify(Rap.LIST, Rap.action("Delete", "Orders list", Rap.selection("<name>Units</name>")));
		assertTrue(title(deleted, "Units") < 0 && title(deleted, "Revenue") > 0, deleted);

		String reordered = Rap.modify(Rap.LIST, Rap.action("Reorder", "Orders list", "<before>Region</before>" + REVENUE));
		assertTrue(title(reordered, "Revenue") < title(reordered, "Region"), reordered);
		assertTrue(title(reordered, "Region") < title(reordered, "Units"));
	}

	@Test
	void groupColumnGroupsTheListAndSummarisesTheNumericColumns()
	{
		String grouped = Rap.modify(Rap.LIST, Rap.action("GroupColumn", "Orders list", Rap.selection("<name>Region</name>")));
		assertTrue(grouped.contains("<listColumnRowSpan refDataItem=\"Region\"/>"), grouped);
		assertTrue(grouped.contains("<listGroups><listGroup refDataItem=\"Region\">"));
		// Grouping adds a list summary for the numeric Units item, named Units1.
		assertTrue(grouped.contains("<dataItemListSummary name=\"Units1\" aggregateMethod=\"aggregate\" refDataItem=\"Units\"/>"));
		// The grouped Region column gets no summary of its own.
		assertFalse(grouped.contains("refDataItem=\"Region1\""));

		// Grouping the grouped column again removes the group.
		String ungrouped = Rap.modify(grouped, Rap.action("GroupColumn", "Orders list", Rap.selection("<name>Region</name>")));
		assertFalse(ungrouped.contains("<listGroup refDataItem=\"Region\">"), ungrouped);
	}

	@Test
	void swapRowsAndColumnsSwapsTheCrosstabAndTheChartEdges()
	{
		String crosstab = Rap.modify(Rap.CROSSTAB, Rap.action("SwapRowsAndColumns", "Totals crosstab", ""));
		// After the swap, Product is on the columns edge and Year is on the rows edge, shown by
		// the order of the edge openers and item references.
		assertTrue(crosstab.indexOf("<crosstabColumns><crosstabNode><crosstabNodeMembers>") < crosstab.indexOf("refDataItem=\"Product\""), crosstab);
		assertTrue(crosstab.indexOf("<crosstabRows><crosstabNode><crosstabNodeMembers>") < crosstab.indexOf("refDataItem=\"Year\""));
		assertTrue(crosstab.indexOf("refDataItem=\"Year\"") < crosstab.indexOf("</crosstabRows>"));

		String chart = Rap.modify(Rap.CROSSTAB, Rap.action("SwapRowsAndColumns", "Totals chart", ""));
		// In the chart, the clusters edge then holds Revenue and no longer Product.
		String clusters = chart.substring(chart.indexOf("<commonClusters>"), chart.indexOf("</commonClusters>"));
		assertTrue(clusters.contains("refDataItem=\"Revenue\"") && !clusters.contains("refDataItem=\"Product\""), chart);
	}
}
