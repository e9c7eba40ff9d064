/*
 * Reads the palette pair from the format attribute, maps it to a display palette name and appends
 * a "ChangePalette" reportAction that carries that name.
 */
package com.norbevia.rap.preprocessor;

import com.norbevia.viewer.model.INorbeviaViewerState;

import java.util.HashMap;

import org.dom4j.Element;

public class PaletteOptionProperty implements IFlexParamProperty
{
	/**
	 * The table is static and shared by every instance, and its keys are case-sensitive. Several
	 * keys map to one name, such as "excel" and "normalExcel", or both grey spellings.
	 */
	private static HashMap<String, String> m_paletteName = new HashMap<String, String>();
	static
	{

		m_paletteName.put( "normalCorporate", "Corporate" );
		m_paletteName.put( "excel", "Excel" );
		m_paletteName.put( "normalExcel", "Excel" );		
		m_paletteName.put( "normalModern", "Modern" );
		m_paletteName.put( "normalClassic", "Classic" );
		m_paletteName.put( "normalContemporary", "Contemporary" );
		m_paletteName.put( "normalJazz", "Jazz" );
		m_paletteName.put( "normalGradients", "Gradients" );
		m_paletteName.put( "normalPatterns", "Patterns" );
		m_paletteName.put( "normalGrayScale", "Grey Scale" );
		m_paletteName.put( "normalGreyScale", "Grey Scale" );
		m_paletteName.put( "normalMixed", "Mixed" );
		m_paletteName.put( "normalDefault", "DefaultGD" );		
	}
	
	
	public void convert(INorbeviaViewerState state, Element flexParamProperties, Element eRAPCommand)
	{
		
		String paletteNameKey = getPaletteNameKey( flexParamProperties );
		
		// A format with no palette pair, or with an unknown palette name, falls back to the Jazz palette.
		if( paletteNameKey == null || !m_paletteName.containsKey( paletteNameKey ) )
		{
			paletteNameKey = "normalJazz";
		}
		
		Element reportActionNode = eRAPCommand.addElement( "reportAction" ).addAttribute( "name", "ChangePalette" );
		
		reportActionNode.addElement("name").addText( m_paletteName.get( paletteNameKey ) );
	}

	/**
	 * Unlike DisplayTypeProperty, the key is matched exactly without lowercasing and the value is
	 * returned unchanged. The first palette pair wins. For example, "type:pie,palette:normalJazz"
	 * gives "normalJazz", which maps to "Jazz".
	 */
	private String getPaletteNameKey(Element flexParamProperties) {
		
		String formatValue = flexParamProperties.attribute("format").getValue() ;
		
		String[] formats = formatValue.split( "," );		
		
		for(String f : formats)
		{
			String[] format = f.split( ":" );
			if("palette".equals(format[0]))
			{
				return format[1];
			}
		}

		return null;
	}
	
}
