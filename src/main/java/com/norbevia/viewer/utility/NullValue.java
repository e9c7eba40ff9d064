/*
 * Value that always renders as the same simple item whose use text is true.
 */
package com.norbevia.viewer.utility;

class NullValue extends Value
{
	protected NullValue()
	{
	}

	public String getXML()
	{
		return "<item xsi:type=\"bus:simpleParmValueItem\"><use xsi:type=\"xsd:string\">true</use></item>";
	}

}
