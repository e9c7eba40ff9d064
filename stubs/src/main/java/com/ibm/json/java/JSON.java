// Stand-in for the maker's JSON library entry point (a registry serves only its API jar, without the parser and writer): parses JSON text into JSONObject/JSONArray.
package com.ibm.json.java;

import java.io.IOException;
import java.io.StringReader;

public class JSON
{
	/**
	 * Parses a JSON text. Objects become JSONObject, arrays JSONArray, strings String, whole numbers
	 * Long, other numbers Double, true/false Boolean and null null.
	 */
	public static Object parse(String text) throws IOException
	{
		if (text == null)
			throw new NullPointerException("JSON text is null");
		return new JSONParser(new StringReader(text)).parseDocument();
	}
}
