/*
 * A coach value parameter of type "V5palette" whose value is the palette XML for one chart type,
 * looked up in a chart groups element. The constructor requires a RAPChartType attribute and
 * throws VisCoachParameterCreationException without it. valueToString selects the first palette
 * element under the matching chartTemplate and returns a copy of it with any v2_pointColorByValue
 * child removed.
 */
package com.norbevia.rap.actions.viscoachhelpers;

import com.ibm.aurora.visCoach.core.parameter.VisCoachParameterCreationException;
import com.ibm.aurora.visCoach.core.parameter.VisValueParameter;

import java.util.Map;

import org.dom4j.Element;
import org.dom4j.Node;

public class VisCoachPaletteParameter extends VisValueParameter
{
	public static final String type = "V5palette";
	
	private String _chartTypeName;
	
	/**
	 * Shared by reference with instances made by the copy constructor, and never modified here,
	 * because valueToString works on a clone.
	 */
	private Element _RAPChartGroupsNode; 
		
	public VisCoachPaletteParameter(String name, Map<String,String> attributes, Element nRAPChartGroupsNode) throws VisCoachParameterCreationException {
		super(name);
		this._RAPChartGroupsNode = nRAPChartGroupsNode;
		String chartType = getAttribute("RAPChartType", attributes);
		if(chartType != null) {
			this._chartTypeName = chartType;
		} else {
			throw new VisCoachParameterCreationException("RAPChartType attribute is missing", getName());
		}
	}

	/*
	 * Copy constructor
	 */
	public VisCoachPaletteParameter(VisCoachPaletteParameter parameter) {
		super(parameter);

		this._chartTypeName =  parameter._chartTypeName;
		this._RAPChartGroupsNode = parameter._RAPChartGroupsNode;
	}
			
	@Override
	public String valueToString() {		
		// Searches below any child of the chartTemplate whose name equals the chart type, taking
		// the first element in document order named v2_solidPalette, v2_linePalette,
		// v2_pointPalette or chartPalette.
		Node paletteNode = _RAPChartGroupsNode.selectSingleNode("xmlFragment/chartTemplate[@name = '"+_chartTypeName+"']/*/descendant::*[name() = 'v2_solidPalette' or name() = 'v2_linePalette' or name() = 'v2_pointPalette' or name() = 'chartPalette']");
		if( paletteNode == null )
		{
			// With no palette for the chart type, the value string is null rather than an error.
			return null;
		}
		// Clone the palette node, so that the original rapChartsGroup is not impacted.
		Node copiedPaletteNode = (Node) paletteNode.clone();
		Node pointColor = copiedPaletteNode.selectSingleNode("v2_pointColorByValue");
		if( pointColor != null )
		{
			pointColor.detach(); // Drop the point colouring by value from the copy
		}
		return copiedPaletteNode.asXML();
	}
}
