// Stand-in for the maker's JSON library object type (a registry serves only its API jar, without the parser and writer): a map of names to values that parses and serializes JSON.
package com.ibm.json.java;

import java.io.IOException;
import java.util.LinkedHashMap;

@SuppressWarnings({"rawtypes", "serial"})
public class JSONObject extends LinkedHashMap
{
	public JSONObject()
	{
		super();
	}

	/** Parses a JSON text whose top-level value is an object. */
	public static JSONObject parse(String text) throws IOException
	{
		return asObject(JSON.parse(text));
	}

	private static JSONObject asObject(Object value) throws IOException
	{
		if (!(value instanceof JSONObject))
			throw new IOException("JSON: the top-level value is not an object");
		return (JSONObject) value;
	}

	/** The compact JSON text of this object. */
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
