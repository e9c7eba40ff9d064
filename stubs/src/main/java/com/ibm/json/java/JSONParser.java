// Stand-in for the maker's JSON library (a registry serves only its API jar, without the parser and writer): the recursive-descent parser behind JSON.parse.
package com.ibm.json.java;

import java.io.IOException;
import java.io.Reader;

class JSONParser
{
	private final Reader m_reader;
	private int m_next;
	private int m_position = 0;

	JSONParser(Reader reader) throws IOException
	{
		m_reader = reader;
		read();
	}

	Object parseDocument() throws IOException
	{
		skipWhitespace();
		Object value = parseValue();
		skipWhitespace();
		if (m_next != -1)
			throw error("unexpected text after the value");
		return value;
	}

	private int read() throws IOException
	{
		m_next = m_reader.read();
		m_position++;
		return m_next;
	}

	private IOException error(String message)
	{
		return new IOException("JSON: " + message + " at character " + m_position);
	}

	private void skipWhitespace() throws IOException
	{
		while (m_next == ' ' || m_next == '\t' || m_next == '\n' || m_next == '\r')
			read();
	}

	private void expect(char c) throws IOException
	{
		if (m_next != c)
			throw error("expected '" + c + "'");
		read();
	}

	private Object parseValue() throws IOException
	{
		switch (m_next)
		{
			case '{':
				return parseObject();
			case '[':
				return parseArray();
			case '"':
				return parseString();
			case 't':
				parseWord("true");
				return Boolean.TRUE;
			case 'f':
				parseWord("false");
				return Boolean.FALSE;
			case 'n':
				parseWord("null");
				return null;
			case -1:
				throw error("unexpected end of text");
			default:
				if (m_next == '-' || (m_next >= '0' && m_next <= '9'))
					return parseNumber();
				throw error("unexpected character '" + (char) m_next + "'");
		}
	}

	private void parseWord(String word) throws IOException
	{
		for (int i = 0; i < word.length(); i++)
			expect(word.charAt(i));
	}

	private JSONObject parseObject() throws IOException
	{
		JSONObject object = new JSONObject();
		expect('{');
		skipWhitespace();
		if (m_next == '}')
		{
			read();
			return object;
		}
		while (true)
		{
			skipWhitespace();
			if (m_next != '"')
				throw error("expected a member name");
			String name = parseString();
			skipWhitespace();
			expect(':');
			skipWhitespace();
			object.put(name, parseValue());
			skipWhitespace();
			if (m_next == ',')
			{
				read();
				continue;
			}
			expect('}');
			return object;
		}
	}

	private JSONArray parseArray() throws IOException
	{
		JSONArray array = new JSONArray();
		expect('[');
		skipWhitespace();
		if (m_next == ']')
		{
			read();
			return array;
		}
		while (true)
		{
			skipWhitespace();
			array.add(parseValue());
			skipWhitespace();
			if (m_next == ',')
			{
				read();
				continue;
			}
			expect(']');
			return array;
		}
	}

	private String parseString() throws IOException
	{
		expect('"');
		StringBuilder sb = new StringBuilder();
		while (m_next != '"')
		{
			if (m_next == -1)
				throw error("unterminated string");
			if (m_next == '\\')
			{
				read();
				switch (m_next)
				{
					case '"': sb.append('"'); break;
					case '\\': sb.append('\\'); break;
					case '/': sb.append('/'); break;
					case 'b': sb.append('\b'); break;
					case 'f': sb.append('\f'); break;
					case 'n': sb.append('\n'); break;
					case 'r': sb.append('\r'); break;
					case 't': sb.append('\t'); break;
					case 'u':
						int code = 0;
						for (int i = 0; i < 4; i++)
						{
							read();
							int digit = Character.digit(m_next, 16);
							if (digit < 0)
								throw error("bad \\u escape");
							code = code * 16 + digit;
						}
						sb.append((char) code);
						break;
					default:
						throw error("bad escape");
				}
				read();
			}
			else
			{
				sb.append((char) m_next);
				read();
			}
		}
		read();
		return sb.toString();
	}

	private Number parseNumber() throws IOException
	{
		StringBuilder sb = new StringBuilder();
		boolean bDecimal = false;
		while (m_next == '-' || m_next == '+' || m_next == '.' || m_next == 'e' || m_next == 'E' || (m_next >= '0' && m_next <= '9'))
		{
			if (m_next == '.' || m_next == 'e' || m_next == 'E')
				bDecimal = true;
			sb.append((char) m_next);
			read();
		}
		String text = sb.toString();
		try
		{
			if (!bDecimal)
			{
				try
				{
					return Long.valueOf(text);
				}
				catch (NumberFormatException tooLong)
				{
					// falls through to a double
				}
			}
			return Double.valueOf(text);
		}
		catch (NumberFormatException e)
		{
			throw error("bad number '" + text + "'");
		}
	}
}
