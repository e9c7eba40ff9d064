/*
 * Checks that each calculation action on two selected Orders columns of the list adds a data item
 * with solve order 1 and the given expression. It also checks the list column for that item, whose
 * body style depends on the action. The table holds one row per action, and each row modifies the
 * unchanged list spec.
 */
package com.norbevia.rap;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CalculationTest
{
	private static final String UNITS_AND_REVENUE = Rap.selection("<name>Units</name><queryName>Orders</queryName>",
		"<name>Revenue</name><queryName>Orders</queryName>");

	@Test
	void eachCalculationAddsACalculatedItemAndItsFormattedListColumn()
	{
		// action, new item name, its expression, the body style of its column
		String[][] calculations = { { "Addition", "Units + Revenue", "[Units] + [Revenue]", "</defaultStyles></style>" },
			{ "Subtraction", "Units - Revenue", "[Units] - [Revenue]", "</defaultStyles></style>" },
			{ "Multiplication", "Units * Revenue", "[Units] * [Revenue]", "</defaultStyles></style>" },
			{ "Division", "Units / Revenue", "[Units] / [Revenue]", "</defaultStyles><dataFormat><numberFormat/></dataFormat></style>" },
			{ "PercentDifference", "% Difference (Units, Revenue)", "([Revenue]-[Units])/[Units]",
				"</defaultStyles><dataFormat><percentFormat/></dataFormat></style>" } };
		for (String[] calculation : calculations)
		{
			String spec = Rap.modify(Rap.LIST, Rap.action(calculation[0], "Orders list", UNITS_AND_REVENUE));
			assertTrue(spec.contains("<dataItem name=\"" + calculation[1] + "\" solveOrder=\"1\"><expression>" + calculation[2]
				+ "</expression></dataItem></selection>"), calculation[0] + ": " + spec);
			// Division adds a number format and percent difference adds a percent format to the
			// column body. Addition, subtraction and multiplication add no data format.
			assertTrue(spec.contains("<listColumnBody><contents><textItem><dataSource><dataItemValue refDataItem=\"" + calculation[1]
				+ "\"/></dataSource></textItem></contents><style><defaultStyles><defaultStyle refStyle=\"cv\"/>" + calculation[3]
				+ "</listColumnBody>"), calculation[0] + ": " + spec);
		}
	}
}
