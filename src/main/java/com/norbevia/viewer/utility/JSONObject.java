/*
 * Builds JSON text by appending to one StringBuilder as members, values, arrays and objects are
 * added in call order. The buffer holds only the body of an outer object, and write wraps it in
 * braces. m_bMore records whether the current scope already holds an item, so the next member or
 * array entry gets a leading comma. Opening a scope clears it and closing one sets it. Array and
 * object depths are checked on each close and at write, so every opened scope has to be closed
 * before write succeeds.
 */
package com.norbevia.viewer.utility;

import com.norbevia.xts.ext.XTSExt;

public class JSONObject
{
	/**
	 * Receives all output. With the second constructor this is the caller's builder, so the text
	 * lands there directly as it is added.
	 */
	private StringBuilder m_sbStringBuffer = null;
	private boolean m_bMore;
	/**
	 * These count opens minus closes for each kind separately, not the order in which scopes were
	 * opened.
	 */
	private int m_iArrayLevel;
	private int m_iObjectLevel;
	
	public JSONObject() 
	{
		m_sbStringBuffer = new StringBuilder();
		m_bMore = false;
		m_iArrayLevel = 0;
		m_iObjectLevel = 0;
	}
	
	public JSONObject(StringBuilder sbStringBuffer) 
	{
		m_sbStringBuffer = sbStringBuffer;
		m_bMore = false;
		m_iArrayLevel = 0;
		m_iObjectLevel = 0;
	}
	
	// Common method to support member/value pairs
	public void addMember(String sName, String sValue, boolean bEncodeMember, boolean bEncodeValue)
	{
		addMember(sName, bEncodeMember);
		addValue(sValue, bEncodeValue);
	}
	
	// Add member/value pair only if value != null
	public void addNotNullMember(String sName, String sValue, boolean bEncodeMember, boolean bEncodeValue)
	{
		if (sValue != null)
		{
			addMember(sName, sValue, bEncodeMember, bEncodeValue);
		}		
	}
	
	// Common method to write a member name, preceded by a separator if needed
	private void addMember(String sName, boolean bEncode)
	{
		// m_bMore is true after any value or closed scope, so a comma appears only between
		// siblings.
		if (m_bMore)
		{
			m_sbStringBuffer.append(',');
			m_sbStringBuffer.append(' ');
		}
		
		m_sbStringBuffer.append("\"");
		if (bEncode)
		{
			// Unencoded names and values are copied as is, so any quote or backslash in them
			// reaches the output unescaped.
			String sEncodedValue = XTSExt.javascriptencode(sName);
			m_sbStringBuffer.append(sEncodedValue);
		}
		else
		{
			m_sbStringBuffer.append(sName);
		}
		m_sbStringBuffer.append("\"");
		m_sbStringBuffer.append(':');
		m_sbStringBuffer.append(' ');
	}	
	
	/**
	 * Unlike addMember, this writes a space and never a comma, whatever m_bMore holds.
	 */
	private void addFirstMember(String sName, boolean bEncode)
	{
		m_sbStringBuffer.append(' ');
		
		m_sbStringBuffer.append("\"");
		if (bEncode)
		{
			String sEncodedValue = XTSExt.javascriptencode(sName);
			m_sbStringBuffer.append(sEncodedValue);
		}
		else
		{
			m_sbStringBuffer.append(sName);
		}
		m_sbStringBuffer.append("\"");
		m_sbStringBuffer.append(':');
		m_sbStringBuffer.append(' ');
	}	

	public void addFirstMember(String sName, String value, boolean bEncodeMember, boolean bEncodeValue)
	{
		addFirstMember(sName, bEncodeMember);
		addValue(value, bEncodeValue);
	}
	
	public void addMember(String sName, int iValue, boolean bEncodeMember)
	{
		addMember(sName, bEncodeMember);
		addValue(iValue);
	}
	
	public void addMember(String sName, boolean bValue, boolean bEncodeMember)
	{
		addMember(sName, bEncodeMember);
		addValue(bValue);
	}	
	
	public void addObjectMember(String sName, boolean bEncode)
	{
		addMember(sName, bEncode);
		addObject();
	}	
	
	public void addArrayMember(String sName, boolean bEncode)
	{
		addMember(sName, bEncode);
		addArray();
	}	
	
	public void addArrayValue(String sValue, boolean bEncode)
	{
		if (m_iArrayLevel <= 0)
		{
			throw new RuntimeException("addArrayValue() called without addArray()");
		}
		if (m_bMore)
		{
			m_sbStringBuffer.append(',');
			m_sbStringBuffer.append(' ');
		}
		addValue(sValue, bEncode);
	}
	
    public void addArrayObject(String sObject, boolean bAddObjectDelimiters)
    {
        if (m_iArrayLevel <= 0)
        {
            throw new RuntimeException("addArrayObject() called without addArray()");
        }
        if (m_bMore)
        {
            m_sbStringBuffer.append(',');
            m_sbStringBuffer.append(' ');
        }
        // When delimiters are off, sObject is inserted exactly as given, with no braces added
        // around it.
        if (bAddObjectDelimiters){
            m_sbStringBuffer.append("{ ");
        }
        m_sbStringBuffer.append(sObject);
        if (bAddObjectDelimiters){
            m_sbStringBuffer.append(" }");
        }
        m_bMore = true;
    }
    
    public void addArrayObject(JSONable obj) 
    {
        if (m_iArrayLevel <= 0)
        {
            throw new RuntimeException("addArrayObject() called without addArray()");
        }
        if (m_bMore)
        {
            m_sbStringBuffer.append(',');
            m_sbStringBuffer.append(' ');
        }
        
        m_sbStringBuffer.append("{ ");
        // Cleared so the object's first member gets no leading comma. toJSON writes into this same
        // buffer and leaves both depths as they were, and a null object yields an empty pair of
        // braces.
        m_bMore = false;
        if (obj != null) {
            obj.toJSON(this);
        }
        m_sbStringBuffer.append(" }");
        m_bMore = true;
    }
    
	private void addObject()
	{
		m_sbStringBuffer.append('{');
		m_sbStringBuffer.append(' ');
		// A newly opened scope has no items yet, so its first entry is written without a comma.
		m_bMore = false;
		m_iObjectLevel++;
	}	
	
	public void endObject()
	{
		if (m_iObjectLevel <= 0)
		{
			throw new RuntimeException("endObject() called without addObject()");
		}
		m_sbStringBuffer.append(' ');
		m_sbStringBuffer.append('}');
		// Set so that the next sibling after this closed object is preceded by a comma.
		m_bMore = true;
		m_iObjectLevel--;		
	}	
	
	private void addArray()
	{
		m_sbStringBuffer.append('[');
		m_sbStringBuffer.append(' ');
		m_bMore = false;
		m_iArrayLevel++;
	}	
	
	public void endArray()
	{
		if (m_iArrayLevel <= 0)
		{
			throw new RuntimeException("endArray() called without addArray()");
		}
		m_sbStringBuffer.append(' ');
		m_sbStringBuffer.append(']');
		m_bMore = true;
		m_iArrayLevel--;		
	}
	
	/**
	 * Appends a closing brace and then a bracket, but decrements only the array depth and leaves
	 * the object depth unchanged.
	 */
	public void endNestedSubArray()
	{
		if (m_iArrayLevel <= 0)
		{
			throw new RuntimeException("endArray() called without addArray()");
		}
		m_sbStringBuffer.append(' ');
		m_sbStringBuffer.append('}');
		m_sbStringBuffer.append(']');
		m_bMore = true;
		m_iArrayLevel--;		
	}
	
	/**
	 * Appends only a closing brace while decrementing the array depth, leaving the object depth as
	 * it was.
	 */
	public void endNestedArray()
	{
		if (m_iArrayLevel <= 0)
		{
			throw new RuntimeException("endArray() called without addArray()");
		}
		m_sbStringBuffer.append(' ');
		m_sbStringBuffer.append('}');
		m_bMore = true;
		m_iArrayLevel--;		
	}
	
	private void addValue(String sValue, boolean bEncode)
	{
		m_sbStringBuffer.append('"');
		if (bEncode)
		{
			String sEncodedValue = XTSExt.javascriptencode(sValue);
			m_sbStringBuffer.append(sEncodedValue);
		}
		else
		{
			m_sbStringBuffer.append(sValue);
		}
		m_sbStringBuffer.append('"');
		m_bMore = true;		
	}

	private void addValue(int iValue)
	{
		// Numbers and booleans are written unquoted, in StringBuilder's own text form.
		m_sbStringBuffer.append(iValue);
		m_bMore = true;		
	}
	
	private void addValue(boolean bValue)
	{
		m_sbStringBuffer.append(bValue);
		m_bMore = true;		
	}	
	
	public void write(StringBuilder sbOut)
	{
		// Example: addMember("a","x"), addArrayMember("b"), addArrayValue("1"), addArrayValue("2")
		// and endArray() leave both depths at zero. This yields { "a": "x", "b": [ "1", "2" ] },
		// where each comma comes from m_bMore being set by the value before it.
		if ((m_iArrayLevel <= 0) && (m_iObjectLevel <= 0))
		{
			sbOut.append('{');
			sbOut.append(' ');
			sbOut.append(m_sbStringBuffer.toString());
			sbOut.append(' ');
			sbOut.append('}');
		}
		else
		{
			throw new RuntimeException("unbalanced nesting objects or arrays");
		}
	}
}
