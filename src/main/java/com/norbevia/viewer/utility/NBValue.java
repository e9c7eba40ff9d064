/*
 * Supplies fixed XML for one simple string parameter item whose use value is true.
 */
package com.norbevia.viewer.utility;

class NBValue extends Value 
{
	protected NBValue() 
	{
		
	}
	
	public String getXML() 
	{
		return "<item xsi:type=\"bus:simpleParmValueItem\"><use xsi:type=\"xsd:string\">true</use></item>";
	}
}
