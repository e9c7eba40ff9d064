/*
 * Converts the format attribute of the flex param properties into a "ChangeDataContainerType"
 * reportAction that names a target chart or container id. getTargetType splits the attribute into
 * comma-separated key:value pairs and lowercases both parts. getBUXChartId then picks an id from
 * the type, using a per-type helper where subtype, depth, display, style or hole refine it. When
 * no usable id comes out, convert logs a warning with the properties XML and the ui.object form
 * field, and it adds nothing.
 */
package com.norbevia.rap.preprocessor;

import com.norbevia.viewer.model.INorbeviaViewerState;

import org.dom4j.Element;

public class DisplayTypeProperty implements IFlexParamProperty
{
	private String m_containerId = null;
	
	public DisplayTypeProperty(String containerId)
	{
		m_containerId = containerId;
	}
	
	/**
	 * The warning path and the append path exclude each other, so eRAPCommand gains at most one
	 * reportAction per call.
	 */
	public void convert(INorbeviaViewerState state, Element flexParamProperties, Element eRAPCommand)
	{
		
		String containerId = getContainerId();
		String targetType = getTargetType( flexParamProperties );
		
		// An empty target comes from an unknown or absent type, and a null target comes from a
		// helper that had no matching case. For example, type:column with depth:3d gives null
		// because the column helper only knows no depth or 2.5d.
		if( "".equals( containerId ) || targetType == null || "".equals( targetType ) )
		{
			state.getIPFLogger().warn( "Failed to upgrade Go Dashboard customization : " + flexParamProperties.asXML() + 
					  " for report : " + state.getFormFieldAsString( "ui.object" ), getClass().getName());
			return;
		}
		
		Element reportActionNode = eRAPCommand.addElement( "reportAction" ).addAttribute( "name", "ChangeDataContainerType" );
		reportActionNode.addElement("id").addText( containerId );
		reportActionNode.addElement("target").addText( targetType );
	}
		
	private String getContainerId() {
		return m_containerId;
	}

	/**
	 * This method expects the element to carry a format attribute, because attribute("format") is
	 * dereferenced directly.
	 */
	public String getTargetType(Element flexParamProperties) {
		
		String formatValue = flexParamProperties.attribute("format").getValue() ;
		
		String[] formats = formatValue.split( "," );
		
		String sType = null;
		String sSubtype = null;
		String sDepth = null;
		String sDisplay = null;
		String sStyle = null;
		String sHole = null;
		
		for(String f : formats)
		{
			// Keys are matched after lowercasing, and a later pair with the same key overwrites an
			// earlier one. For example, "Type:Line,Display:LinesOnly" gives type "line" and
			// display "linesonly", with every other setting left null.
			String[] format = f.split( ":" );
			
			if("type".equals(format[0].toLowerCase()))
			{ sType = format[1].toLowerCase(); }
			else if("subtype".equals(format[0].toLowerCase()))
			{sSubtype = format[1].toLowerCase();}
			else if("depth".equals(format[0].toLowerCase()))
			{sDepth = format[1].toLowerCase();}
			else if("display".equals(format[0].toLowerCase()))
			{sDisplay = format[1].toLowerCase();}
			else if("style".equals(format[0].toLowerCase()))
			{sStyle = format[1].toLowerCase();}
			else if("hole".equals(format[0].toLowerCase()))
			{sHole = format[1].toLowerCase();}
		}
		return getBUXChartId( sType, sSubtype, sDepth, sDisplay, sStyle, sHole );
	}
	
	/**
	 * The 3d types map to fixed axis ids, and "scatter" returns the type string itself. Style
	 * reaches only the line helper, and hole reaches only the pie helper.
	 */
	private String getBUXChartId(String type, String subtype, String depth, String sDisplay, String style, String hole)
	{
		String buxChartId = null;
		
		if("column".equals(type))
		{buxChartId = getBUXColumnChartId( subtype, depth );}
		else if("bar3d".equals(type))
		{buxChartId = "column_3daxis";}
		else if("bar".equals(type))
		{buxChartId = getBUXBarChartId( subtype, depth );}
		else if("line3d".equals(type))
		{buxChartId = "line_3daxis";}
		else if("line".equals(type))
		{buxChartId = getBUXLineChartId( subtype, depth, sDisplay, style );}
		else if("pie".equals(type))
		{buxChartId = getBuxPieChartId( depth, hole );}
		else if("area3d".equals(type))
		{buxChartId = "area_3daxis";}
		else if("area".equals(type))
		{buxChartId = getBUXAreaChartId( subtype, depth );}
		else if("scatter".equals(type))
		{buxChartId = type;}
		else if("gauge".equals(type))
		{buxChartId = "gauge_dial";}
		else if("list".equals(type))
		{buxChartId = "list";}
		else if("crosstab".equals(type))
		{buxChartId = "crosstab";}
		else
		{buxChartId = "";}
		
		return buxChartId;
	}
	
	/**
	 * Only depth "2.5d" gives the non-flat ids, and any other depth, absent included, gives the
	 * flat ones. For example, depth:2.5d with hole:donut gives "pie_hole".
	 */
	private String getBuxPieChartId(String depth, String hole)
	{
		String buxPieChartId = null;
		if("2.5d".equals(depth))
		{
			if("donut".equals(hole)){
				buxPieChartId = "pie_hole";}
			else{
				buxPieChartId = "pie";
			}
		}
		else
		{
			if("donut".equals(hole)){
				buxPieChartId = "pie_flat_hole";												
			}
			else{
				buxPieChartId =  "pie_flat";
			}
		}
		
		return buxPieChartId;
	}
	
	/**
	 * Subtype "stacked" or "stacked100" picks that family, and any other subtype or none gives
	 * clustered. With no depth the id ends in _flat, "2.5d" drops the suffix, and any other depth
	 * leaves null.
	 */
	private String getBUXAreaChartId(String subtype, String depth)
	{
		String buxAreaChartId = null;
		
		if("stacked".equals(subtype))
		{
			if(depth == null)
			{buxAreaChartId = "area_stacked_flat";}
			else if("2.5d".equals(depth))
			{buxAreaChartId = "area_stacked";}
		}
		else if("stacked100".equals(subtype))
		{
			if(depth == null)
			{buxAreaChartId = "area_percent_flat";}
			else if("2.5d".equals(depth))
			{buxAreaChartId = "area_percent";}
		}
		else
		{
			if(depth == null)
			{buxAreaChartId = "area_clustered_flat";}
			else if("2.5d".equals(depth))
			{buxAreaChartId = "area_clustered";}
		}
		
		return buxAreaChartId;
	}
	
	private String getBUXLineChartId(String subtype, String depth, String display, String style)
	{
		String buxLineChartId = null;
		
		// For stacked and stacked100 lines, only "linesonly" consults depth, and every other
		// display value gets the flat markers id.
		if("stacked".equals(subtype))
		{
			if("linesandpoints".equals(display))
			{buxLineChartId = "line_stacked_flat_markers";}
			else if("linesonly".equals(display))
			{
				if(depth == null)
				{buxLineChartId = "line_stacked_flat";}
				else if("2.5d".equals(depth))
				{buxLineChartId = "line_stacked";}
			}
			else
			{buxLineChartId = "line_stacked_flat_markers";}
		}
		else if("stacked100".equals(subtype))
		{
			if("linesandpoints".equals(display))
			{buxLineChartId = "line_percent_flat_markers";}
			else if("linesonly".equals(display))
			{
				if(depth == null)
				{buxLineChartId = "line_percent_flat";}
				else if("2.5d".equals(depth))
				{buxLineChartId = "line_percent";}
			}
			else
			{buxLineChartId = "line_percent_flat_markers";}
		}
		else
		{
			// With display "linesonly" and no depth, style decides the id: none gives
			// "line_clustered_flat", "stepat" gives "line_stepAtPoint_clustered_flat", and any
			// other style leaves null.
			if("linesonly".equals(display))
			{
				if(depth == null)
				{
					if(style == null)
					{buxLineChartId = "line_clustered_flat";}
					else if("stepat".equals(style))
					{buxLineChartId = "line_stepAtPoint_clustered_flat";}
				}
				else if("2.5d".equals(depth))
				{buxLineChartId = "line_clustered";}
			}
			else if("pointsonly".equals(display))
			{buxLineChartId = "points_clustered_markers";}
			else
			{
				// This branch covers "linesandpoints", any unrecognised display and no display at
				// all, and it uses the same style rule with markers.
				if(style == null)
				{buxLineChartId = "line_clustered_flat_markers";}
				else if("stepat".equals(style))
				{buxLineChartId = "line_stepAtPoint_clustered_flat_markers";}
			}
		}
		
		return buxLineChartId;
	}
	
	/**
	 * This follows the same subtype and depth rules as the area helper, but with bar ids.
	 */
	private String getBUXBarChartId(String subtype, String depth)
	{
		String buxBarChartId = null;
		
		if("stacked".equals(subtype))
		{
			if(depth == null)
			{buxBarChartId = "bar_stacked_flat";}
			else if("2.5d".equals(depth))
			{buxBarChartId = "bar_stacked";}
		}
		else if("stacked100".equals(subtype))
		{
			if(depth == null)
			{buxBarChartId = "bar_percent_flat";}
			else if("2.5d".equals(depth))
			{buxBarChartId = "bar_percent";}
		}
		else
		{
			if(depth == null)
			{buxBarChartId = "bar_clustered_flat";}
			else if("2.5d".equals(depth))
			{buxBarChartId = "bar_clustered";}
		}
		
		return buxBarChartId;
	}
	
	/**
	 * This follows the same subtype and depth rules as the area helper, but with column ids.
	 */
	private String getBUXColumnChartId(String subtype, String depth)
	{
		String buxColumnChartId = null;
		
		if("stacked".equals(subtype))
		{
			if(depth == null)
			{buxColumnChartId = "column_stacked_flat";}
			else if("2.5d".equals(depth))
			{buxColumnChartId = "column_stacked";}
		}
		else if("stacked100".equals(subtype))
		{
			if(depth == null)
			{buxColumnChartId = "column_percent_flat";}
			else if("2.5d".equals(depth))
			{buxColumnChartId = "column_percent";}
		}
		else
		{
			if(depth == null)
			{buxColumnChartId = "column_clustered_flat";}
			else if("2.5d".equals(depth))
			{buxColumnChartId = "column_clustered";}
		}
		
		return buxColumnChartId;
	}
}
