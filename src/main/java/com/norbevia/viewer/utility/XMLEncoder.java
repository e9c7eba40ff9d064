package com.norbevia.viewer.utility;

/**
 * XMLEncoder
 * <p>
 * Escapes text for use in XML element content and attribute values.
 * </p>
 */
public class XMLEncoder
{
	public static String XMLEncode(String sValue)
	{
		if (sValue == null)
			return "";
		StringBuilder sb = new StringBuilder(sValue.length() + 16);
		for (int i = 0; i < sValue.length(); i++)
		{
			char c = sValue.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
