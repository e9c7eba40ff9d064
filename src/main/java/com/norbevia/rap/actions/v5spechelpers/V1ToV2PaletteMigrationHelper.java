/*
 * Moves a chart's v1 palette into the v2 palette elements of a target chart, then removes the
 * source palette. migratePalette finds the target's palette parents and palette name through
 * ChartElements maps and rebuilds the entries container under each parent. It turns each source
 * entry into a solid palette entry, and migrateFillEffect fills that entry in. When a palette's
 * entries container is not v2_solidPaletteEntries, convertPaletteEntry reshapes that solid entry
 * into the palette's own entry type.
 */
package com.norbevia.rap.actions.v5spechelpers;

import com.norbevia.rap.utility.XMLUtility;

import java.util.List;

import org.dom4j.DocumentFactory;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

public class V1ToV2PaletteMigrationHelper
{
	private static final String ENTRIES = "Entries";
	private static final String ENTTRY = "Entry";
	private static final String XPATH_SPLITTER = "/";
	private static final String FILL_COLOR = "fillColor";
	private static final String SOLID_COLOR = "solidColor";
	private static final String PATTERN = "pattern";
	private static final String V2_PREFIX = "v2_";
	private static final String EMPTY_STRING = "";

	public static void migratePalette(Element sourceChart, Element targetChart)
	{
		String srcChartName = sourceChart.getName();
		String tgtChartName = targetChart.getName();
		// palettes of progressive charts are left unprocessed
		if (!srcChartName.equals("progressiveChart")
				&& !tgtChartName.equals("progressiveChart"))
		{
			// Without a source palette, the target palettes are left as they are.
			Element eleSrcPalette = V5X.selectSingleNode(sourceChart, "chartPalette", "//V5X//CHILD");
			if (eleSrcPalette != null)
			{
				// Every child element of the palette counts as an entry, in document order. Each
				// target parent receives one entry per source entry.
				List<Element> srcPaletteEntries = XMLUtility.selectNodes(V5X.selectSingleNode(sourceChart, "chartPalette"), "child::*");
				List<Element> tgtPaletteParentList = XMLUtility.selectNodes(targetChart, ChartElements.V2PaletteParentPath.get(tgtChartName));
				String tgtPaletteParentNS = null;
				for (Element tgtPaletteParent:tgtPaletteParentList)
				{		
					tgtPaletteParentNS = tgtPaletteParent.getNamespaceURI();
					// Existing palette content is cleared before rebuilding, so old entries do not
					// stay next to the new ones.
					String tgtPaletteName = ChartElements.V2PaletteType.get(tgtPaletteParent.getName());
					if (tgtPaletteParent.element(tgtPaletteName) != null) {
						tgtPaletteParent.element(tgtPaletteName).clearContent();
					}
					// makeElement walks the path palette/paletteEntries, reusing elements that
					// exist and creating missing ones. For example, v2_linePalette yields
					// v2_linePalette/v2_linePaletteEntries, and the call returns the entries
					// element.
					Element eleTgtPaletteEntries = DocumentHelper.makeElement(tgtPaletteParent, new StringBuilder(tgtPaletteName).append(XPATH_SPLITTER).append(tgtPaletteName).append(ENTRIES).toString());

					for (Element srcPaletteEntry:srcPaletteEntries)
					{
						// Each entry starts as a v2_solidPaletteEntry in the parent's namespace,
						// holding a v2_fillEffect that gets v2_-prefixed content.
						Element tgtPaletteEntry =  new DocumentFactory().createElement("v2_solidPaletteEntry",tgtPaletteParentNS);
						Element tgtPaletteFillEffect =  tgtPaletteEntry.addElement("v2_fillEffect",tgtPaletteParentNS);
						migrateFillEffect(srcPaletteEntry, tgtPaletteFillEffect, false);
				        Element eleTgtPaletteEntry_clone = (Element)tgtPaletteEntry.clone();
				        // Only the solid palette takes the entry as built. Other palettes get an
				        // entry named palette name + "Entry", such as v2_linePaletteEntry.
				        if (!"v2_solidPaletteEntries".equals(eleTgtPaletteEntries.getName())){
				        	convertPaletteEntry(eleTgtPaletteEntry_clone, eleTgtPaletteEntries, tgtPaletteName + ENTTRY);
				        }else{
				        	eleTgtPaletteEntries.add(eleTgtPaletteEntry_clone);
				        }					    
					}
					
					if (srcPaletteEntries.isEmpty()){
						
					}
				}
			}
		}
		// This runs for progressive charts too, so the source palette is always removed.
		// A direct chartPalette child of sourceChart, when present, is detached.
		Element eleChartPalette = sourceChart.element("chartPalette");
		if (eleChartPalette != null)
		{
			eleChartPalette.detach();
		}
	}
	/**
	 * Adds a child named tgtPaletteEntryName to the parent. When neither name is
	 * v2_linePaletteEntry, the source's first child element is copied in. A line entry target
	 * wraps the source in a point entry and adds a line fill. A line entry source bound for
	 * another type gives up only its point entry's fill effect.
	 */
	private static void convertPaletteEntry(Element eleSrcPaletteEntry, Element eleTgtPaletteEntryParent, String tgtPaletteEntryName){
	    Element eleTgtPaletteEntry = eleTgtPaletteEntryParent.addElement(tgtPaletteEntryName);
	    if(!(eleSrcPaletteEntry.getName().equals("v2_linePaletteEntry")) &&
	    		!(eleTgtPaletteEntry.getName().equals("v2_linePaletteEntry")))
	    {
	    	// For a source built by migratePalette, this first child is the v2_fillEffect.
	    	eleTgtPaletteEntry.add((Element)eleSrcPaletteEntry.selectSingleNode("*").clone());
	    }
	    else
	    {
	    	if (tgtPaletteEntryName.equals("v2_linePaletteEntry")) 
	    	{
	    		if (eleSrcPaletteEntry.getName().equals("v2_pointPaletteEntry")) 
	    		{
	    			// A point entry is copied whole; any other source has its first child element
	    			// placed in a new v2_pointPaletteEntry.
	    			eleTgtPaletteEntry.add((Element)eleSrcPaletteEntry.clone()); 
	    		}
	    		else
	    		{
	    	    	Element elePointEntry = eleTgtPaletteEntry.addElement("v2_pointPaletteEntry");
	    	    	Node containedNode = eleSrcPaletteEntry.selectSingleNode("*");
	    	    	if (containedNode != null){
	    	    		elePointEntry.add((Element)containedNode.clone());
	    	    	}
	    		}
	    		
	    		Element eleLineFill = eleTgtPaletteEntry.addElement("v2_lineFill");
	    		
    			// The line fill colour is picked in this order: a v2_solidColor, then any of the
    			// three gradient kinds, then the fill effect's defaultColor. That last one stays
    			// an empty string when the element is not found.
    			Element eleSrcGradient = V5X.selectSingleNode(eleSrcPaletteEntry, "v2_linearGradient", "//V5X//OR", "v2_radialRectGradient", "//V5X//OR", "v2_radialLinearGradient");
	            Element eleSolidColor = V5X.selectSingleNode(eleSrcPaletteEntry, "v2_solidColor");
	    		Element eleDefaultColor = V5X.selectSingleNode(eleSrcPaletteEntry, "//V5X//CHILD", "v2_fillEffect", "//V5X//ATTR_DEFINED", "defaultColor");
	            String defaultColor = EMPTY_STRING;
	            if ( eleDefaultColor!= null )
	            {
	            	defaultColor = eleDefaultColor.attributeValue("defaultColor");
	            }
	            if (eleSolidColor != null)
	            {
	            	Element v_nColor = eleLineFill.addElement("v2_color");
	            	v_nColor.addAttribute("color", eleSolidColor.attributeValue("color"));
	            }
	            else if (eleSrcGradient != null)
	            {
	            	// Every gradient kind becomes a v2_linearGradient holding copies of the
	            	// source's child elements. gradientAngle is carried over only from a linear
	            	// source.
	            	Element eleLinearGradient = eleLineFill.addElement("v2_linearGradient");
	    			List<Element> nodes = (List<Element>) XMLUtility.selectNodes(eleSrcGradient, "*");
	    			for( Element ele : nodes )
	    			{
	    				eleLinearGradient.add((Element)ele.clone());
	    			}
	                Element eleImportedGradient = (Element)eleSrcGradient.clone();
	                if (eleImportedGradient.getName().equals("v2_linearGradient"))
	                {
		    			eleLinearGradient.addAttribute("gradientAngle", eleImportedGradient.attributeValue("gradientAngle"));
	                }
	            }
	            else
	            {
	            	Element eleDefaultColorValue =  eleLineFill.addElement("v2_color");
	            	eleDefaultColorValue.addAttribute("color", defaultColor);
	            }
	    	}
	        else
	        {
	    		// Reached when the source is a line entry and the target is not. Nothing is added
	    		// when this path is absent.
	    		Element v_nFillEffect = (Element)eleSrcPaletteEntry.selectSingleNode("v2_pointPaletteEntry" + XPATH_SPLITTER + "v2_fillEffect");
	    		if (v_nFillEffect != null)
	    		{
	    			eleTgtPaletteEntry.add((Element)v_nFillEffect.clone());
	    		}
	        }
	    }

	}
	/**
	 * Writes one fill element by source name. chartColor becomes a solid colour, chartGradient a
	 * two-stop gradient at positions 0 and 100, and chartPattern a pattern. Legend charts use
	 * unprefixed names, fillColor, and no defaultColor attribute. Example: a non-legend chartColor
	 * with value V gives v2_solidColor color=V and defaultColor=V. For any other name, no fill
	 * element is added.
	 */
	public static void migrateFillEffect(Element eleSrcPalette, Element eleFillEffect, boolean isLegendChart){
		String chartNamePrefix = isLegendChart?EMPTY_STRING:V2_PREFIX;
		String colorEleName = isLegendChart?FILL_COLOR:SOLID_COLOR;
		String defaultColor = EMPTY_STRING;

		
        String eleSrcPaletteEntryName =  eleSrcPalette.getName();
        if ( eleSrcPaletteEntryName.equals("chartColor"))
        {
        	
        	Element eleColor = eleFillEffect.addElement(chartNamePrefix + colorEleName);

			eleColor.addAttribute("color", eleSrcPalette.attributeValue("value"));
			defaultColor = eleSrcPalette.attributeValue("value");
		}
		else if(eleSrcPaletteEntryName.equals("chartGradient"))
		{
			Element eleGradient = eleFillEffect.addElement(chartNamePrefix +  "linearGradient");
			Element eleFirstColor = eleGradient.addElement(chartNamePrefix +  "gradientColor");
			eleFirstColor.addAttribute("gradientColor", eleSrcPalette.attributeValue("fromColor"));
			eleFirstColor.addAttribute("colorPosition", "0");
			Element eleSecondColor = eleGradient.addElement(chartNamePrefix +  "gradientColor");
			eleSecondColor.addAttribute("gradientColor", eleSrcPalette.attributeValue("toColor"));
			eleSecondColor.addAttribute("colorPosition", "100");
			eleGradient.addAttribute("gradientAngle", getV1GradientAngle_From_V2PaletteGradientDirection(eleSrcPalette.attributeValue("direction")));
			defaultColor = eleSrcPalette.attributeValue("fromColor");	
		}
		else if ( eleSrcPaletteEntryName.equals("chartPattern"))
		{
			Element elePattern  = eleFillEffect.addElement(chartNamePrefix + PATTERN);
			elePattern.addAttribute("foregroundColor", eleSrcPalette.attributeValue("foregroundColor"));
			elePattern.addAttribute("backgroundColor", eleSrcPalette.attributeValue("backgroundColor"));
			elePattern.addAttribute("patternType", eleSrcPalette.attributeValue("patternType"));
			defaultColor = eleSrcPalette.attributeValue("foregroundColor");
		}
		if (!isLegendChart)
		{
			eleFillEffect.addAttribute("defaultColor", defaultColor);
		}
	}
	
	/**
	 * A null direction, or one with no entry in directionAngleMap, falls back to "180".
	 */
	private static String getV1GradientAngle_From_V2PaletteGradientDirection(String direction)
	{
        if (direction != null)
        {
        	String result = (String) V5.Attr.directionAngleMap.get(direction);
        	if (result != null)
        		return result;
        }
        return "180";
	}
	
}
