// Stand-in for the maker's JSON library array type (a registry serves only its API jar, without the parser and writer): a list of values that parses and serializes JSON.
package com.ibm.json.java;

import java.io.IOException;
import java.util.ArrayList;

@SuppressWarnings({"rawtypes", "serial"})
public class JSONArray extends ArrayList
{
	public JSONArray()
	{
		super();
	}

	/** Parses a JSON text whose top-level value is an array. */
	public static JSONArray parse(String text) throws IOException
	{
		return asArray(JSON.parse(text));
	}

	private static JSONArray asArray(Object value) throws IOException
	{
		if (!(value instanceof JSONArray))
			throw new IOException("JSON: the top-level value is not an array");
		return (JSONArray) value;
	}

	/** The compact JSON text of this array. */
	public String serialize() throws IOException
	{
		return toString();
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		JSONWriter.write(sb, this);
		return sb.toString();
	}
}
