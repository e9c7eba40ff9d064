/*
 * A command-line tool that writes a pretty-printed XML file of chart palettes to the path given as
 * the first argument. For each key in V5ChartPalette.paletteNVMap it loads that palette's element
 * and turns each child entry into a paletteItem under viewer/palettes. Gradients, solid colours
 * and patterns each get their own layout. Colours are either "#rrggbb" text or names looked up in
 * the static colorMap, and are written as separate hex red, green and blue values with alpha 255.
 */
package com.norbevia.rap.utility;

import com.norbevia.rap.actions.v5spechelpers.V5ChartPalette;
import com.norbevia.rap.exceptions.ActionException;

import java.awt.Color;
import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public class ChartPalettesXMLCreator
{
	public static void main(String[] args) throws Exception
	{
		ChartPalettesXMLCreator creator = new ChartPalettesXMLCreator();
		// With no argument, args[0] throws before any file is created.
		File f = new File(args[0]);
		XMLWriter xmlWriter = null;
		try
		{
			OutputFormat format = OutputFormat.createPrettyPrint();
			xmlWriter = new XMLWriter(new FileWriter(f), format);			
			xmlWriter.write(creator.createChartPalettesXMLForFlex());
		}
		finally
		{
			// The finally block closes the writer even when write throws, which also flushes what
			// was written.
			if(xmlWriter != null)
			{
				xmlWriter.close();
			}
		}

		System.out.println("Created file :" + f.getAbsolutePath());
	}

	
	private Document createChartPalettesXMLForFlex() throws ActionException
	{
		Element palettesE = DocumentHelper.createDocument().addElement("viewer").addElement("palettes");

		// Palettes come out in the key iteration order of the map.
		for (String key : V5ChartPalette.paletteNVMap.keySet())
		{
			Element palette = V5ChartPalette.loadPalette(key);
			Element paletteE = palettesE.addElement("palette");
			paletteE.addAttribute("id", key);
			createPalette(paletteE, palette.elements());
		}
		return palettesE.getDocument();
	}

	private void createPalette(Element paletteElement, List<Element> paletteEntries)
	{
		for (Element entry : paletteEntries)
		{
			// The paletteItem is added before the name checks, so an entry with any other name
			// leaves an empty paletteItem.
			Element paletteItem = paletteElement.addElement("paletteItem");

			if (entry.getName().equals("chartGradient"))
			{
				Element gradient = paletteItem.addElement("gradient");
				// getAngle returns null for any direction other than down, up or left, so for
				// example "right" gives no angle value.
				String angle = getAngle(entry.attributeValue("direction"));
				// makeElement creates the linear element and its angle child as a path below
				// gradient.
				DocumentHelper.makeElement(gradient, "linear/angle").setText(angle);
				processGradientColor(gradient, entry.attributeValue("fromColor"), true);
				processGradientColor(gradient, entry.attributeValue("toColor"), false);
			}
			else if (entry.getName().equals("chartColor"))
			{
				Element pattern = paletteItem.addElement("pattern");
				pattern.addElement("type").setText("ePatternSolid");
				Element fgColor = pattern.addElement("fgColor");
				setColor(fgColor, entry.attributeValue("value"));
			}
			else if (entry.getName().equals("chartPattern"))
			{
				Element pattern = paletteItem.addElement("pattern");
				pattern.addElement("type").setText(getType(entry.attributeValue("patternType")));
				pattern.addElement("bgTransparent").setText("false");
				Element bgColor = pattern.addElement("bgColor");
				setColor(bgColor, entry.attributeValue("backgroundColor"));
				Element fgColor = pattern.addElement("fgColor");
				setColor(fgColor, entry.attributeValue("foregroundColor"));
			}
		}
	}

	private String getType(String patternType)
	{
		// Capitalises the first letter and adds a prefix, so "dots" becomes "ePatternDots"; an
		// empty pattern type throws.
		return "ePattern" + patternType.substring(0, 1).toUpperCase() + patternType.substring(1);
	}

	private String getAngle(String direction)
	{
		if (direction.equals("down"))
		{
			return "270";
		}
		if (direction.equals("up"))
		{
			return "90";
		}
		if (direction.equals("left"))
		{
			return "180";
		}

		return null;
	}

	private void processGradientColor(Element parent, String color, boolean from)
	{
		// Each call adds a new colors element, so a gradient ends up with two colors blocks, each
		// holding one color and one percent.
		Element colorE = parent.addElement("colors").addElement("color");
		setColor(colorE, color);
		// The from colour is placed at 0 percent and the to colour at 100 percent.
		colorE.getParent().addElement("percent").setText(from ? "0.000000" : "100.000000");
	}

	private void setColor(Element colorE, String color)
	{
		// Any value without "#" must be a key in colorMap, such as "navy"; an unknown name throws
		// a RuntimeException.
		if ( ! color.startsWith("#"))
		{
			Color cc = colorMap.get(color);
			if(cc == null)
			{
				throw new RuntimeException("unrecognized color: " + color);
			}
			color = "#" + toHex(colorMap.get(color));
		}
		// Expects "#" followed by six hex digits: "#1a2b3c" gives red 0x1a, green 0x2b and blue
		// 0x3c. A shorter string throws.
		colorE.addElement("red").setText("0x" + color.substring(1, 3));
		colorE.addElement("green").setText("0x" + color.substring(3, 5));
		colorE.addElement("blue").setText("0x" + color.substring(5, 7));
		colorE.addElement("alpha").setText("255");
	}
	
	private String toHex(Color c)
	{
		return  toDoubleDigitsHex(c.getRed()) + toDoubleDigitsHex(c.getGreen()) + toDoubleDigitsHex(c.getBlue()); 
	}
	
	private String toDoubleDigitsHex(int i)
	{
		String hex = Integer.toHexString(i);
		// Pads single-digit values so each channel takes two characters: 10 becomes "a" and then
		// "0a".
		if(hex.length() == 1)
		{
			hex = "0" + hex;
		}
		return hex;
	}

	private static Map<String, Color> colorMap = new HashMap<String, Color>();
	static
	{
		colorMap.put("red", Color.RED);
		colorMap.put("green", Color.GREEN);
		colorMap.put("grey", Color.GRAY);
		colorMap.put("black", Color.BLACK);
		colorMap.put("white", Color.WHITE);
		colorMap.put("blue", Color.BLUE);
		colorMap.put("yellow", Color.YELLOW);
		// The int constructor packs RGB as 0xRRGGBB, so 128 gives red 0, green 0, blue 128,
		// written as "#000080". Likewise 0x800080 gives red 128, green 0, blue 128.
		colorMap.put("navy", new Color( 128));
		colorMap.put("purple", new Color(0x800080));
		
	}
}
