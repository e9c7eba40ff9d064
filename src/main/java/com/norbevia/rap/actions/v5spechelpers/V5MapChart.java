/*
 * Chart container for map charts: it tags itself as a map chart and gathers its layout nodes from
 * map region and map point locations, with their refinements, plus the chart's measure elements.
 */
package com.norbevia.rap.actions.v5spechelpers;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

public class V5MapChart extends V5Chart
{
	public V5MapChart(Element chartDataContainer)
	{
		super(chartDataContainer);
		_typeID = containerTypeID.mapChart;
	}
	
	/*
	 * Overridden here because the layouts are identified by map region and map point locations
	 */
	@Override
	public List<Element> collectNodes()
	{
		// Collected once and cached; later calls return the same list.
		if (_layoutItems == null)
		{
			_layoutItems = selectNodes("mapRegionLocation", "//V5X//OR", "mapRegionRefinementLocation", "//V5X//OR", "mapPointLocation", "//V5X//OR", "mapPointRefinementLocation");
			List<Element> measureItems = V5Chart.collectMeasureElements(_container);
			if (measureItems != null)
			{
				if (_layoutItems == null)
					_layoutItems = new ArrayList<Element>();
				_layoutItems.addAll(measureItems);
			}
		}
		return _layoutItems;
	}
}
