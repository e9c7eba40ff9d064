/*
 * Adds lookahead to PushbackReader for the filter parser: peeking reads a character and pushes it
 * back, and the skip methods pass over space characters only, not tabs or line breaks. At end of
 * input -1 is returned and nothing is pushed back.
 */
package com.norbevia.viewer.utility;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;

class PeekableReader extends PushbackReader
{
	protected PeekableReader(Reader reader, int size)
	{
		super(reader, size);
	}
	
	protected PeekableReader(Reader reader)
	{
		// Two slots, since getEnclosedText can have a peeked character and the closing quote
		// pushed back at the same time.
		super(reader, 2);
	}
	
	public int peek() throws IOException
	{
		int c;
		synchronized (lock)
		{
            c = super.read();
            if (c != -1)
            	super.unread(c);
		}
		return c;
	}
	
	public int skipSpacesAndPeek() throws IOException
	{		
		int c;
		synchronized (lock)
		{
			while (true)
    		{
	            c = super.read();
	            if (c != ' ')
	            {
	            	if (c != -1)
	            		super.unread(c);
	            	break;
	            }
    		}
		}
		return c;
	}

	public int skipSpacesAndRead() throws IOException
	{
		int c;
		synchronized (lock)
		{
			while (true)
    		{
	            c = super.read();
	            if (c != ' ')
	            {
	            	break;
	            }
    		}
		}
        return c;
	}
	
	public String getEnclosedText() throws IOException
	{
		synchronized (lock)
		{
			StringBuffer buf = new StringBuffer();
	        int c;
    		while (true)
    		{
	            c = super.read();
	            // A doubled quote stands for one literal quote, so "ab""c" yields ab"c; a single
	            // quote ends the text and is pushed back for the caller.
	            if (c == '\"')
    			{
    				if (peek() == '\"')
    				{
    					c = super.read();
    					buf.append('\"');
    				}
    				else
    				{
    					super.unread(c);
    					break;
    				}
    			}
    			else if (c == -1)
    			{
    				throw new IOException("Text not ended with double quote");
    			}
    			else
    				buf.append((char)c);
    		}
    		return buf.toString();
		}
	}
}
