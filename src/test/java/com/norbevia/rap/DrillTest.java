/*
 * Checks drilling down, drilling up and expanding members of a dimensional crosstab. A helper
 * builds a Products member selection whose member unique name is the Product line level followed
 * by a path of child members. The assertions check the member set data items and crosstab node
 * references that the modifier writes. In the written XML, the path's arrows appear escaped.
 */
package com.norbevia.rap;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DrillTest
{
	private static final String PRODUCT_LINE = "[Sales].[Products].[Products].[Product line]";

	/** A Products member cell of the crosstab, with the member unique name below the Product line level. */
	private static String member(String name, String path)
	{
		String caption = path.substring(path.lastIndexOf('[') + 1, path.length() - 1);
		return Rap.selection("<name>" + name + "</name><queryName>Cube</queryName><nodeUse>" + PRODUCT_LINE + path + "</nodeUse>"
			+ "<nodeDisplay>" + caption + "</nodeDisplay>"
			+ "<nodeType>memberUniqueName</nodeType><nodeUsage>nonMeasure</nodeUsage>"
			+ "<nodeHierarchyUniqueName>[Sales].[Products].[Products]</nodeHierarchyUniqueName>");
	}

	@Test
	void drillDownShowsTheChildrenOfTheMember()
	{
		String spec = Rap.modify(Rap.DIMENSIONAL, Rap.action("DrillDown", "Cube crosstab", member("Products", "->[Product line 1]")));
		assertTrue(spec.contains("<dataItemChildrenSet name=\"children(Product line 1)\" label=\"Product line 1\"><dmMember><MUN>"
			+ PRODUCT_LINE + "-&gt;[Product line 1]</MUN>"), spec);
		assertTrue(spec.contains("<crosstabNodeMember refDataItem=\"children(Product line 1)\">"));
	}

	@Test
	void drillUpShowsTheMembersOfTheParentsLevelFromTheServicesAncestors()
	{
		// From the third level, drilling up shows the children of the first-level member. From the
		// second level it shows the hierarchy's root members instead.
		String fromThirdLevel = Rap.modify(Rap.DIMENSIONAL,
			Rap.action("DrillUp", "Cube crosstab", member("Products", "->[Product line 1]->[Product line 1 2]->[Product line 1 2 3]")));
		assertTrue(fromThirdLevel.contains("<crosstabNodeMember refDataItem=\"children(Product line 1)\">"), fromThirdLevel);
		assertTrue(fromThirdLevel.contains("<MUN>" + PRODUCT_LINE + "-&gt;[Product line 1]</MUN>"));

		String fromSecondLevel = Rap.modify(Rap.DIMENSIONAL,
			Rap.action("DrillUp", "Cube crosstab", member("Products", "->[Product line 1]->[Product line 1 2]")));
		assertTrue(fromSecondLevel.contains("<expression>rootMembers([Sales].[Products].[Products])</expression>"), fromSecondLevel);
		assertTrue(fromSecondLevel.contains("<crosstabNodeMember refDataItem=\"root(Product line 1)\">"));
	}

	@Test
	void expandThenCollapseAMemberOfTheLevelSet()
	{
		String expand = Rap.action("ExpandCollapseMember", "Cube crosstab", member("Products", "->[Product line 1]"));
		String expanded = Rap.modify(Rap.DIMENSIONAL, expand);
		assertTrue(expanded.contains("<dataItemMemberSet name=\"Products\">"), expanded);
		assertTrue(expanded.contains("<setDefinition><setExpandMember><baseSet><setLevelMembers><dmLevel><LUN>" + PRODUCT_LINE + "</LUN>"));
		assertTrue(expanded.contains("<indentation type=\"relative\" indentationLength=\"20\"/>"));

		// Running the same action on the expanded spec collapses the member. It wraps the expand
		// set in a collapse set and records the expanded member, as JSON keyed by the level, in an
		// attribute.
		String collapsed = Rap.modify(expanded, expand);
		assertTrue(collapsed.contains("<setDefinition><setCollapseMember><baseSet><setExpandMember>"), collapsed);
		assertTrue(collapsed.contains("<XMLAttribute name=\"expandedMemberInfo\" value=\"{&quot;" + PRODUCT_LINE + "&quot;:[&quot;"
			+ PRODUCT_LINE + "-&gt;[Product line 1]&quot;]}\"/>"));
	}
}
