/*
 * Checks the Sort action and ProcessSortLabels on the list spec through Rap.modify. The first test
 * chains ascending, descending and none, each applied to the spec the previous call returned, so
 * each step must replace or remove what the one before it wrote.
 */
package com.norbevia.rap;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SortTest
{
	/**
	 * Builds a Sort action on Orders list for the Revenue cell, with the given order.
	 */
	private static String sort(String order)
	{
		return Rap.action("Sort", "Orders list", "<order>" + order + "</order>" + Rap.selection("<name>Revenue</name>"));
	}

	@Test
	void ascendingDescendingAndNoneChangeTheListSort()
	{
		// Ascending adds a sortItem to the list and an rp_sort attribute with value "a".
		String ascending = Rap.modify(Rap.LIST, sort("ascending"));
		assertTrue(ascending.contains("<sortList><sortItem refDataItem=\"Revenue\" sortOrder=\"ascending\"/></sortList></list>"), ascending);
		assertTrue(ascending.contains("<XMLAttribute name=\"rp_sort\" value=\"a\" output=\"HTML\"/>"));

		String descending = Rap.modify(ascending, sort("descending"));
		assertTrue(descending.contains("<sortItem refDataItem=\"Revenue\" sortOrder=\"descending\"/>"), descending);
		assertFalse(descending.contains("sortOrder=\"ascending\""));

		// The order "none" drops both the sortItem and the rp_sort attribute.
		String none = Rap.modify(descending, sort("none"));
		assertFalse(none.contains("<sortItem"), none);
		assertFalse(none.contains("rp_sort"));
	}

	@Test
	void processSortLabelsRemovesTheSortIconBlocks()
	{
		// ProcessSortLabels removes only the sort icon blocks; the filter icon and the list stay.
		String spec = Rap.modify(Rap.LIST, "<ProcessSortLabels/>");
		assertFalse(spec.contains("sort.gif"), spec);
		assertTrue(spec.contains("filter.gif"));
		assertTrue(spec.contains("<list name=\"Orders list\""));
	}
}
