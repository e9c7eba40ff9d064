/*
 * Checks the JSON the info helper returns for the GetInfo, CollectFilterValues and
 * CollectFilterableItems actions on the list spec. GetInfo runs after a sort and a filter, so the
 * container description shows both. The other two report the values, ranges and filterable items
 * given for the Orders data.
 */
package com.norbevia.rap;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class InfoTest
{
	@Test
	void getInfoDescribesTheContainersSortAndFilter()
	{
		String json = Rap.info(Rap.LIST, Rap.action("Sort", "Orders list", "<order>descending</order>" + Rap.selection("<name>Revenue</name>"))
			+ Rap.action("Filter", "Orders list", "<type>in</type>" + Rap.selection("<name>Region</name><nodeUse>Europe</nodeUse><nodeType>1</nodeType>"))
			+ "<reportAction name=\"GetInfo\"/>");
		// the sort icon image in the page body counts as a container the viewer cannot change
		assertTrue(json.startsWith("{\"reportLevelProperties\": {\"singleContainerReport\":false}, \"containers\": [{\"container\": \"unsupported_container\", "
			+ "\"displayTypeId\":\"unknown\"},{\"container\": \"Orders list\", "
			+ "\"sort\": [{\"valuesOf\":\"Revenue\",\"order\":\"descending\"}], \"filter\": [{\"item\":\"Region\",\"in\":[\"Europe\"]}], "), json);
		assertTrue(json.contains("{\"item\":\"Units\",\"numeric\":\"unknown\",\"canExpand\":false,\"alwaysCanExpandCollapse\":false,\"queryName\":\"Orders\"}"));
		assertTrue(json.contains("\"displayTypeId\":\"list\""));
	}

	@Test
	void collectFilterValuesGivesTheServicesValuesOrRange()
	{
		// The first values are the region captions, preceded by the model path of the report's
		// package.
		String regions = Rap.info(Rap.LIST, Rap.action("CollectFilterValues", "Orders list", "<item><name>Region</name></item>"));
		assertTrue(regions.startsWith("{\"filterValues\":{\"name\":\"Region\",\"modelInfo\":{\"path\":\"/content/package[@name='Sales Data']/model[@name='model']\"},"
			+ "\"values\":[{\"caption\":\"Region 1\"},{\"caption\":\"Region 2\"},"), regions);

		String revenue = Rap.info(Rap.LIST, Rap.action("CollectFilterValues", "Orders list", "<item><name>Revenue</name></item>"));
		// A numeric item gives a min and max range instead of values; the display forms are
		// grouped, so 4080.95 shows as 4,080.95.
		assertTrue(revenue.contains("\"range\":{\"min\":\"272.95\",\"minDisplay\":\"272.95\",\"max\":\"4080.95\",\"maxDisplay\":\"4,080.95\""), revenue);
	}

	@Test
	void collectFilterableItemsListsTheItemsWithRangesForNumbers()
	{
		String json = Rap.info(Rap.LIST, "<reportAction name=\"CollectFilterableItems\"/>");
		// The whole JSON is compared, which also fixes the item order and the empty invisible
		// list. Numeric items carry a range flag.
		assertTrue(json.equals("{\"filterableItems\":{\"visible\":[{\"name\":\"Region\",\"label\":\"Region\"},{\"name\":\"Revenue\",\"label\":\"Revenue\",\"range\":true},"
			+ "{\"name\":\"Units\",\"label\":\"Units\",\"range\":true}],\"invisible\":[]}}"), json);
	}
}
