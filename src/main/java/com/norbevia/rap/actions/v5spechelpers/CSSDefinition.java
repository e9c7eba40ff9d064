package com.norbevia.rap.actions.v5spechelpers;

import java.util.Iterator;
import java.util.Map;

import org.dom4j.Element;

/**
 * Holds the declarations of an element's "value" attribute as a name-to-value map. Shorthand
 * border and padding values are expanded into per-side entries on construction and collapsed again
 * by toString.
 */
public class CSSDefinition {
	//border convenience value for border-width, border-style and border-color
	public static String border = "border";
	
	//Definitions for css border-x-color, border-x-style and border-x-width.
	public static final String border_top_color = "border-top-color";
	public static final String border_bottom_color = "border-bottom-color";
	public static final String border_left_color = "border-left-color";
	public static final String border_right_color = "border-right-color";
	
	public static final String border_top_style = "border-top-style";
	public static final String border_bottom_style = "border-bottom-style";
	public static final String border_left_style = "border-left-style";
	public static final String border_right_style = "border-right-style";
	
	public static final String border_top_width = "border-top-width";
	public static final String border_bottom_width = "border-bottom-width";
	public static final String border_left_width = "border-left-width";
	public static final String border_right_width = "border-right-width";
	
	//Definitions for css border-x convenience values
	public static final String border_top = "border-top";
	public static final String border_bottom = "border-bottom";
	public static final String border_left = "border-left";
	public static final String border_right = "border-right";
	
	//Definitions for padding css
	public static final String padding = "padding";
	public static final String padding_top = "padding-top";
	public static final String padding_right = "padding-right";
	public static final String padding_bottom = "padding-bottom";
	public static final String padding_left = "padding-left";
	
	
	private String m_sCSSValue = null;
	//Hash to track properties in this css.
	private Map<String, String> m_mCSSProperties;
	public CSSDefinition(Element eCSS)
	{
		// The element must carry a value attribute, because getCSSProperties needs a non-null string.
		m_sCSSValue = eCSS.attributeValue("value");
		m_mCSSProperties = V5SpecHelper.getCSSProperties(m_sCSSValue);
		
		//Look for the following convenience values and expand them.
		expandBorder();
		expandPadding();
	}
	
	/**
	 * This returns the live map, so changes made through it show up in toString.
	 */
	public Map<String, String> getProperties()
	{
		return m_mCSSProperties;
	}
	
	public String getProperty(String propName)
	{
		return m_mCSSProperties.get(propName);
	}
	
	public void setProperty(String name, String value)
	{
		// A null value is stored as "", and toString skips empty values, so this drops the
		// property from the output.
		m_mCSSProperties.put(name, (value == null)? "" : value);
	}
	

	//
	//  If the css has a border convenience value ("width style color"), expand it out to the
	//  individual border-top/bottom/left/right -width, -style and -color css properties
	//
	private void expandBorder()
	{
		// The "border" entry is left in the map. The border-x sides are expanded after it, so
		// "border:1px solid red;border-top:2px" ends with border-top-width 2px.
		String sBorderValue = m_mCSSProperties.get(border);
		if(sBorderValue != null && sBorderValue.length() > 0)
		{
			sBorderValue = sBorderValue.trim(); //  Clear up space on either side.
			
			// Parts are positional (width, style, color) and must be separated by single spaces.
			// Two spaces yield an empty part and shift the count. With more than three parts
			// nothing is set.
			String[] propValues = sBorderValue.split(" ");
			
			//Split into width style color 
			switch(propValues.length)
			{
			case 1:
				setBordersWidth(propValues);
				break;
			case 2:
				setBordersStyle(propValues);
				setBordersWidth(propValues);
				break;
			case 3:
				setBordersColor(propValues);
				setBordersStyle(propValues);
				setBordersWidth(propValues);
				break;
			}
		}
		
		//Expand the border-x convenience values.
		if (m_mCSSProperties.containsKey(border_top))
			expandBorderSide(border_top);
		if (m_mCSSProperties.containsKey(border_bottom))
			expandBorderSide(border_bottom);
		if (m_mCSSProperties.containsKey(border_left))
			expandBorderSide(border_left);
		if (m_mCSSProperties.containsKey(border_right))
			expandBorderSide(border_right);
	}
	
	private void setBordersWidth(String [] propValues)
	{
		m_mCSSProperties.put(border_top_width, propValues[0]);
		m_mCSSProperties.put(border_bottom_width, propValues[0]);
		m_mCSSProperties.put(border_left_width, propValues[0]);
		m_mCSSProperties.put(border_right_width, propValues[0]);
	}

	private void setBordersStyle(String [] propValues)
	{
		m_mCSSProperties.put(border_top_style, propValues[1]);
		m_mCSSProperties.put(border_bottom_style, propValues[1]);
		m_mCSSProperties.put(border_left_style, propValues[1]);
		m_mCSSProperties.put(border_right_style, propValues[1]);
	}
	
	private void setBordersColor(String [] propValues)
	{
		m_mCSSProperties.put(border_top_color, propValues[2]);
		m_mCSSProperties.put(border_bottom_color, propValues[2]);
		m_mCSSProperties.put(border_left_color, propValues[2]);
		m_mCSSProperties.put(border_right_color, propValues[2]);
	}
	
	//
	//  If the css has a border-x convenience value ("width style color") for the given side,
	//  expand it out to the side's -width, -style and -color css properties and drop the
	//  convenience value.
	//
	private void expandBorderSide(String sBorderSide)
	{
		String value = m_mCSSProperties.get(sBorderSide);
		if(value == null || value.length() == 0)
			return;
		
		value = value.trim(); //  Clear up space on either side.
		String[] propValues = value.split(" ");
		switch(propValues.length)
		{
		case 1:
			m_mCSSProperties.put(sBorderSide + "-width", propValues[0]);
			break;
		case 2:
			m_mCSSProperties.put(sBorderSide + "-style", propValues[1]);
			m_mCSSProperties.put(sBorderSide + "-width", propValues[0]);
			break;
		case 3:
			m_mCSSProperties.put(sBorderSide + "-color", propValues[2]);
			m_mCSSProperties.put(sBorderSide + "-style", propValues[1]);
			m_mCSSProperties.put(sBorderSide + "-width", propValues[0]);
			break;
		}
		// This runs for any part count, so a side value with more than three parts is dropped
		// without being expanded.
		m_mCSSProperties.remove(sBorderSide); //We no longer need the border-x value
	}
	
	//Handle the following values for padding
//	padding: 5px;
//	padding: 5px 6px;
//	padding: 5px 6px 5px 7px;
//	padding: 5px 6px 7px;
	private void expandPadding()
	{
		// Shorthands always overwrite explicit per-side entries, whatever their order in the
		// source. For "5px 6px 7px" the result is top 5px, left and right 6px, bottom 7px. The
		// "padding" entry itself stays.
		String sPaddingValue = m_mCSSProperties.get(padding);
		if(sPaddingValue == null || sPaddingValue.length() == 0)
			return;
		
		sPaddingValue = sPaddingValue.trim();
		String arr[] = sPaddingValue.split(" ");
		switch (arr.length)
		{
			case 1:
			{
				setProperty(padding_top, arr[0]);
				setProperty(padding_bottom, arr[0]);
				setProperty(padding_left, arr[0]);
				setProperty(padding_right, arr[0]);
				break;
			}
			case 2:
			{
				setProperty(padding_top, arr[0]);
				setProperty(padding_bottom, arr[0]);
				setProperty(padding_left, arr[1]);
				setProperty(padding_right, arr[1]);
				break;
			}
			case 3:
			{
				setProperty(padding_top, arr[0]);
				setProperty(padding_left, arr[1]);
				setProperty(padding_right, arr[1]);
				setProperty(padding_bottom, arr[2]);
				break;
			}
			case 4:
			{
				setProperty(padding_top, arr[0]);
				setProperty(padding_right, arr[1]);
				setProperty(padding_bottom, arr[2]);
				setProperty(padding_left, arr[3]);
				break;
			}
			default:
				break;
		}
	}
	
	/**
	 * Collapses a side only when its width, style and color are all non-empty. Any existing
	 * "border" entry is replaced only when all four sides end up equal.
	 */
	private void optimizeBorder()
	{
		String aBorders[] = new String[] { border_top, border_bottom, border_left, border_right };
		
		// If we have the individual parts for any of the sides, collapse those into shorthand form if we have all parts. i.e border-top-width, -style, and -color, convert to border-top: xxx.
		for (int i = 0; i < aBorders.length; ++i)
		{
			String sWidth = m_mCSSProperties.get(aBorders[i] + "-width");
			String sStyle = m_mCSSProperties.get(aBorders[i] + "-style");
			String sColor = m_mCSSProperties.get(aBorders[i] + "-color");
			if(sWidth != null && sWidth.length() != 0 &&
				sStyle != null && sStyle.length() != 0 &&
				sColor != null && sColor.length() != 0)
			{
				String sTemp = sWidth + " ";
				sTemp += sStyle + " ";
				sTemp += sColor;
				
				m_mCSSProperties.put(aBorders[i], sTemp);
				m_mCSSProperties.remove(aBorders[i] + "-width");
				m_mCSSProperties.remove(aBorders[i] + "-style");
				m_mCSSProperties.remove(aBorders[i] + "-color");
			}
		}
				
		// If all border sides collapsed are equivalent collapse to border:xxx
		String sBorder_0 = m_mCSSProperties.get(aBorders[0]);
		String sBorder_1 = m_mCSSProperties.get(aBorders[1]);
		String sBorder_2 = m_mCSSProperties.get(aBorders[2]);
		String sBorder_3 = m_mCSSProperties.get(aBorders[3]);
		
		if((sBorder_0 != null && sBorder_0.length() != 0 &&
			sBorder_1 != null && sBorder_1.length() != 0 &&
			sBorder_2 != null && sBorder_2.length() != 0 &&
			sBorder_3 != null && sBorder_3.length() != 0)
			&&
			(sBorder_0.equals(sBorder_1) &&
			sBorder_1.equals(sBorder_2) &&
			sBorder_2.equals(sBorder_3)))
		{
			m_mCSSProperties.put(border, sBorder_0);
			m_mCSSProperties.remove(aBorders[0]);
			m_mCSSProperties.remove(aBorders[1]);
			m_mCSSProperties.remove(aBorders[2]);
			m_mCSSProperties.remove(aBorders[3]);
		}
	}
	
	private void optimizePadding()
	{
		String sPaddingTop = m_mCSSProperties.get(padding_top);
		String sPaddingRight = m_mCSSProperties.get(padding_right);
		String sPaddingBottom = m_mCSSProperties.get(padding_bottom);
		String sPaddingLeft = m_mCSSProperties.get(padding_left);
		if (sPaddingTop != null				&& sPaddingTop.length() != 0 &&
			sPaddingRight != null		&& sPaddingRight.length() != 0 &&
			sPaddingBottom != null	&& sPaddingBottom.length() !=0 &&
			sPaddingLeft != null		&& sPaddingLeft.length() !=0)
		{
			String sTemp = sPaddingTop;
			
			// The shorthand is a single value only when all four sides are equal. Top 5px, right
			// 6px, bottom 5px, left 6px gives "5px 6px 5px 6px", not the two-value form.
			if (!sPaddingTop.equals(sPaddingBottom) || !sPaddingBottom.equals(sPaddingLeft) || !sPaddingLeft.equals(sPaddingRight))
			{
				sTemp += " ";
				sTemp += sPaddingRight;
				sTemp += " ";
				sTemp += sPaddingBottom;
				sTemp += " ";
				sTemp += sPaddingLeft;
			}
			
			m_mCSSProperties.put(padding, sTemp);
			m_mCSSProperties.remove(padding_top);
			m_mCSSProperties.remove(padding_right);
			m_mCSSProperties.remove(padding_bottom);
			m_mCSSProperties.remove(padding_left);
		}
	}
	
	@Override
	public String toString()
	{
		// This changes the map, so after toString the per-side entries that were collapsed are no
		// longer returned by getProperty.
		optimizeBorder();
		optimizePadding();
		
		// Output follows HashMap iteration order, not the input order.
		Iterator it = m_mCSSProperties.entrySet().iterator();
		StringBuilder str = new StringBuilder();
		while(it.hasNext())
		{
			Map.Entry<String, String> nameValuePair = (Map.Entry<String, String>)it.next();
			if((nameValuePair.getValue() != null) && (nameValuePair.getValue().length() != 0))
			{
				str.append(nameValuePair.getKey());
				str.append(":");
				str.append(nameValuePair.getValue());
				// When the last entries have empty values, the output ends with a ";".
				if(it.hasNext())
				{
					str.append(";");
				}
			}
		}
		return str.toString();
	}
}
