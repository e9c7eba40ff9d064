// Stand-in for the maker's JSON library (a registry serves only its API jar, without the parser and writer): writes values as compact JSON text.
package com.ibm.json.java;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

class JSONWriter
{
	static void write(StringBuilder sb, Object value)
	{
		if (value == null)
		{
			sb.append("null");
		}
		else if (value instanceof Map)
		{
			sb.append('{');
			boolean bFirst = true;
			for (Iterator it = ((Map) value).entrySet().iterator(); it.hasNext();)
			{
				Map.Entry entry = (Map.Entry) it.next();
				if (!bFirst)
					sb.append(',');
				bFirst = false;
				writeString(sb, String.valueOf(entry.getKey()));
				sb.append(':');
				write(sb, entry.getValue());
			}
			sb.append('}');
		}
		else if (value instanceof Collection)
		{
			sb.append('[');
			boolean bFirst = true;
			for (Iterator it = ((Collection) value).iterator(); it.hasNext();)
			{
				if (!bFirst)
					sb.append(',');
				bFirst = false;
				write(sb, it.next());
			}
			sb.append(']');
		}
		else if (value instanceof Boolean)
		{
			sb.append(value.toString());
		}
		else if (value instanceof Number)
		{
			double d = ((Number) value).doubleValue();
			if (Double.isNaN(d) || Double.isInfinite(d))
				sb.append("null");
			else
				sb.append(value.toString());
		}
		else
		{
			writeString(sb, value.toString());
		}
	}

	private static void writeString(StringBuilder sb, String s)
	{
		sb.append('"');
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '"': sb.append("\\\""); break;
				case '\\': sb.append("\\\\"); break;
				case '\b': sb.append("\\b"); break;
				case '\f': sb.append("\\f"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				default:
					if (c < 0x20 || c == '\u2028' || c == '\u2029')
						sb.append(String.format("\\u%04x", (int) c));
					else
						sb.append(c);
			}
		}
		sb.append('"');
	}
}
