/*
 * Checks the actions that change a data container's display type, size and palette, using the
 * report modifier helper. A best-visualization request depends on the vis coach configuration
 * flag. With the default configuration the list becomes a combination chart. With the flag off,
 * the requested target is used. A plain target turns the crosstab into that chart, and a dashboard
 * widget's size reaches the chart's CSS.
 */
package com.norbevia.rap;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norbevia.rap.controller.RAPConfigProperties;
import com.norbevia.viewer.ViewerServer;
import com.norbevia.viewer.controller.NorbeviaViewerDispatcherHandler;


import org.junit.jupiter.api.Test;

class DisplayTypeTest
{
	/** The client's context of the list's items: its metadata (md) and data (cd) tables. */
	private static final String LIST_CONTEXT = "<md>{\"0\":{\"q\":\"Orders\"},\"1\":{\"r\":\"Region\",\"q\":0,\"usage\":\"1\",\"dtype\":1},"
		+ "\"2\":{\"r\":\"Units\",\"q\":0,\"usage\":\"2\",\"dtype\":54},\"3\":{\"r\":\"Revenue\",\"q\":0,\"usage\":\"2\",\"dtype\":54}}</md>"
		+ "<cd>{\"10\":{\"r\":1},\"11\":{\"r\":2},\"12\":{\"r\":3}}</cd>";

	/**
	 * Builds a ChangeDataContainerType action that asks for the best visualization of the Orders
	 * list and sends the list's client context. The target argument is inserted as is, so an empty
	 * string sends no target element.
	 */
	private static String best(String target)
	{
		return Rap.action("ChangeDataContainerType", "Orders list", target + "<bestVisualization>true</bestVisualization>" + LIST_CONTEXT);
	}

	@Test
	void withVisCoachOnTheBestVisualizationReplacesTheList()
	{
		// the list alone, as a dashboard widget shows it
		String spec = Rap.modify(Rap.LIST, Rap.action("ExtractReportPart", "Orders list", "") + best(""));
		assertFalse(spec.contains("<list "), spec);
		assertTrue(spec.contains("<v2_combinationChart name=\"Chart\" refQuery=\"Orders\"><v2_commonAxis><v2_ordinalAxis/><chartNodes><chartNode><chartNodeMembers>"
			+ "<chartNodeMember refDataItem=\"Region\">"), spec);
		assertTrue(spec.contains("<v2_defaultChartMeasure refDataItem=\"Revenue\"/></v2_combinationChart>"));
	}

	@Test
	void withVisCoachOffTheTargetReplacesTheList()
	{
		ViewerServer.dispatchURL();
		// The flag is process-wide. The finally block reloads the dispatcher's configuration
		// values so that later tests run with the default again.
		RAPConfigProperties.setVisCoachFlag("false");
		try
		{
			String spec = Rap.modify(Rap.LIST, best("<target>crosstab</target>"));
			// Neither the list nor a chart may remain: the crosstab target is used as asked.
			assertFalse(spec.contains("<list ") || spec.contains("Chart"), spec);
			assertTrue(spec.contains("<crosstab refQuery=\"Orders\" name=\"Crosstab\">"), spec);
			assertTrue(spec.contains("<crosstabColumns><crosstabNode><crosstabNodeMembers><crosstabNodeMember refDataItem=\"Region\""), spec);
		}
		finally
		{
			RAPConfigProperties.initialize(NorbeviaViewerDispatcherHandler.getConfigValues());
		}
	}

	@Test
	void aTemplateTargetChangesTheCrosstabIntoThatChart()
	{
		String spec = Rap.modify(Rap.CROSSTAB, Rap.action("ChangeDataContainerType", "Totals crosstab", "<target>v2_pie</target>"));
		assertFalse(spec.contains("<crosstab "), spec);
		assertTrue(spec.contains("<v2_pieChart refQuery=\"Totals\" name=\"Chart\"><style><CSS value=\"\"/></style>"), spec);

		// a dashboard widget's list alone takes the widget's size, where one is given
		String sized = Rap.modify(Rap.LIST, Rap.action("ExtractReportPart", "Orders list", "")
			+ Rap.action("ChangeDataContainerType", "Orders list", "<target>v2_pie</target><widgetWidth>300px</widgetWidth><widgetHeight></widgetHeight>"));
		// The widget width becomes the chart's CSS width, and the empty height adds no height.
		// Here the chart is named Chart1, unlike Chart in the crosstab case above.
		assertTrue(sized.contains("<v2_pieChart refQuery=\"Orders\" name=\"Chart1\"><style><CSS value=\"width:300px\"/></style>"), sized);
	}

	@Test
	void sizeAndPaletteChangeTheChart()
	{
		String sized = Rap.modify(Rap.CROSSTAB, Rap.action("ChangeDataContainerSize", "Totals chart", "<width>400px</width><height>300px</height>"));
		assertTrue(sized.contains("<style><CSS value=\"width:400px;height:300px\"/></style></combinationChart>"), sized);

		// idSelectAll names Totals instead of a single container, and the sizes without units
		// reach the CSS unchanged.
		String all = Rap.modify(Rap.CROSSTAB, "<ChangeDataContainerSize><idSelectAll>Totals</idSelectAll><height>600</height><width>800</width></ChangeDataContainerSize>");
		assertTrue(all.contains("<style><CSS value=\"width:800;height:600\"/></style></combinationChart>"), all);
		// The crosstab gets no style right after its columns, so only the chart is resized.
		assertFalse(all.contains("</crosstabColumns><style>"));

		String metro = Rap.modify(Rap.CROSSTAB, Rap.action("ChangePalette", "Totals chart", "<name>Metro</name>"));
		assertTrue(metro.contains("<chartPalette><chartGradient direction=\"down\" fromColor=\"#648bd0\" toColor=\"#3868a3\"/>"), metro);
		// An unknown name still writes a chart palette, with gradient colours different from
		// Metro's.
		String unknown = Rap.modify(Rap.CROSSTAB, Rap.action("ChangePalette", "Totals chart", "<name>No such palette</name>"));
		assertTrue(unknown.contains("<chartPalette><chartGradient direction=\"down\" fromColor=\"#8599D3\" toColor=\"#5876AE\"/>"), unknown);
	}
}
