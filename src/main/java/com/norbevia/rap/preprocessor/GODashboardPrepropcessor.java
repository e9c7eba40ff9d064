/*
 * Parses the flex param properties XML once in the constructor and reads its format attribute and
 * child nodes to choose the converters that apply. The converters are stored in a fixed order:
 * column reorder, sort, display type, palette, then filter. evaluate later runs each of them
 * against the same RAP commands element, so their reportActions appear in that order. Any
 * exception raised while parsing or checking becomes an ActionException with a fixed message, and
 * the cause is not attached.
 */
package com.norbevia.rap.preprocessor;

import com.norbevia.rap.exceptions.ActionException;
import com.norbevia.viewer.model.INorbeviaViewerState;
import com.norbevia.viewer.utility.XMLUtility;

import java.util.ArrayList;

import org.dom4j.Document;
import org.dom4j.Element;

public class GODashboardPrepropcessor {

	public static final String ANSUpgrade = "ANSUpgrade";
	
	
	private Element m_flexParamProperties = null;
	private String m_containerId = null;
	private String m_reportSpec = null;
	private ArrayList<IFlexParamProperty> m_properties = new ArrayList<IFlexParamProperty>();
	private INorbeviaViewerState m_state = null;
	
	public GODashboardPrepropcessor(INorbeviaViewerState state, String reportFlexParamProperties, String containerId, String reportSpec) throws ActionException
	{
		try
		{
			m_containerId = containerId;
			m_reportSpec = reportSpec;
			m_state = state;

			Document xmlDocument = XMLUtility.createXMLDocument( reportFlexParamProperties );
			m_flexParamProperties = xmlDocument.getRootElement();
			// Every check reads the root's format attribute, so a root without one throws inside
			// these calls and ends in the catch below.
			if( convertReorder() ) 
			{
				m_properties.add( new ColumnsOrderProperty( containerId ) );
			}

			if( convertSort() ) 
			{
				m_properties.add( new SortProperty( getContainerId(), getReportSpec() ) );
			}

			if( convertDisplayType() ) 
			{
				m_properties.add( new DisplayTypeProperty( getContainerId() ) );
			}

			if( convertPaletteOption() ) 
			{
				m_properties.add( new PaletteOptionProperty() );
			}

			if( convertFilter() ) 
			{
				m_properties.add( new FilterProperty() );
			}
		}
		catch(Exception e)
		{
			throw new ActionException( "LDX customization spec could not be loaded" );
		}
	}
	
	/**
	 * This is true whenever "type:" occurs anywhere in the format value.
	 */
	private boolean convertDisplayType() 
	{
		String formatValue = m_flexParamProperties.attribute("format").getValue();		
		if(formatValue != null && formatValue.length() != 0 && formatValue.indexOf("type:") != -1)
		{ return true; }
		
		return false;
	}
	
	/**
	 * Only an exact format of "type:crosstab" counts, so "type:crosstab,palette:x" returns false.
	 */
	public boolean isCrosstab() 
	{
		return "type:crosstab".equals(m_flexParamProperties.attributeValue("format"));
	}
	
	private boolean convertSort() 
	{
		return m_flexParamProperties.selectSingleNode("sort") != null;
	}
	
	private boolean convertFilter() 
	{
		return m_flexParamProperties.selectSingleNode("currentFilter") != null;
	}
	
	/**
	 * Any non-empty format qualifies unless it mentions "chart" without a "palette:" pair. For
	 * example, "type:list" returns true, and PaletteOptionProperty then falls back to its default
	 * palette.
	 */
	private boolean convertPaletteOption() 
	{		
		String formatValue = m_flexParamProperties.attribute("format").getValue();
		if(formatValue != null && formatValue.length() != 0)
		{
			boolean isChart = formatValue.indexOf("chart") != -1;
			if(isChart && formatValue.indexOf("palette:") == -1)
			{return false;}
			return true; 
		}
		return false;
	}
	
	/**
	 * A list format needs a gridpos child here, in addition to the substring "list".
	 */
	private boolean convertReorder() 
	{
		String format = m_flexParamProperties.attributeValue("format");
		return (format.indexOf("list") != -1 && m_flexParamProperties.selectSingleNode("gridpos") != null);
	}
	
	/**
	 * The passed element is modified in place and is also returned.
	 */
	public Element evaluate(Element RAPCommands)
	{
		
		for(IFlexParamProperty pc : m_properties)
		{
			pc.convert( m_state, m_flexParamProperties, RAPCommands );
		}
		
		return RAPCommands;
	}

	public String getContainerId() {
		return m_containerId;
	}

	public String getReportSpec() {
		return m_reportSpec;
	}

}
