package com.norbevia.rap.actions.v5spechelpers;

/* 
 * Set of css style constants and builder methods.
 * Since builder methods all return type string, compile-time prevention of passing invalid values is not possible.
 */
public abstract class CSSHelper
{
	/* CSS Defined strings */
	public static final String borderNone = "border: none";
	
	public static final String displayInline = "display:inline";

	public static final String cellpadding = "cellpadding";
	public static final String cellspacing = "cellspacing";
	
	public static final String paddingLeft = "padding-left";
	public static final String paddingRight = "padding-right";
	public static final String paddingTop = "padding-top";
	public static final String paddingBottom = "padding-bottom";
	
	public static final String separator = ";";
	/* style declaration strings*/
	public static final String borderCollapse = "border-collapse:collapse";
	public static final String noWrap = "white-space:nowrap";
	public static final String alignTop = "vertical-align:top";
	public static final String alignSuper="vertical-align:super";
	public static final String alignMiddle = "vertical-align:middle";
	public static final String bold ="font-weight:bold";
	public static final String italic="font-style:italic";
	public static final String lineThrough ="text-decoration:line-through";

	public static class Color
	{
		public static final String red = "red";
	}
	
	public static String fontSizePt(int size)
	{
		// fontSizePt(12) gives "font-size:12pt". There is no range check, so negative sizes pass
		// through.
		return "font-size:" +Integer.toString(size) + "pt";
	}
	
	public static String widthPct(int width)
	{
		return "width:" + Integer.toString(width) +"%";
	}
	
	public static String color(String color)
	{
		// A null color becomes "color:null" through string concatenation.
		return "color:" + color;
	}
	
	public static String cssPropertyInPixels(String property, int pixels)
	{
		return  property + ":" + Integer.toString(pixels) + "px";		
	}
	
	/* Combine multiple css style declarations into a single declaration delimited by semicolon and always ending with a semicolon*/
	public static String concat(String... styles)
	{
		StringBuilder styleValue = new StringBuilder("");
		for(String style:styles)
		{
			styleValue.append(style);
			styleValue.append(CSSHelper.separator);
		}
		
		return styleValue.toString();
	}
}
