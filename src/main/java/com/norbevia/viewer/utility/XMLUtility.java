/*
 * Parses XML text or an XML file into a dom4j Document with a reader borrowed from SAXReaderPool.
 * The reader goes back to the pool in a finally block whether or not parsing succeeds. Any parse
 * failure is logged and gives a null result, so callers must check for null.
 */
package com.norbevia.viewer.utility;

import com.norbevia.pogo.pdk.xml.PooledSAXReader;
import com.norbevia.pogo.pdk.xml.SAXReaderPool;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.dom4j.Document;

public class XMLUtility
{

	public static Document createXMLDocument( String xmlString )
	{
		PooledSAXReader saxReader = null;
		ByteArrayInputStream bis = null;
		try
		{
			// Encoding the string as UTF-8 bytes lets the parser decode it however its declaration
			// says. An encoding or parse failure is caught below and gives null.
			bis = new ByteArrayInputStream(xmlString.getBytes("UTF-8")); //$NON-NLS-1$
			saxReader = SAXReaderPool.getInstance().get();
			return saxReader.read(bis);
		}
		catch( Exception ex )
		{
			IPFLogger.getInstance().error(ex.getMessage(), ex, XMLUtility.class.getName());
		}
		finally
		{
			if( saxReader != null )
			{
				saxReader.release();
			}
		}
		return null;
	}
	
	/**
	 * Failures inside the try are logged and give null. Only an IOException from closing the
	 * stream can escape, which is why the method declares it.
	 */
	public static Document createXMLDocument( File file ) throws IOException 
	{
		PooledSAXReader saxReader = null;
		FileInputStream fis = null;
		try
		{
			fis = new FileInputStream(file);
			saxReader = SAXReaderPool.getInstance().get();
			return saxReader.read(fis);
		}
		catch( Exception ex )
		{
			IPFLogger.getInstance().error(ex.getMessage(), ex, XMLUtility.class.getName());
		}
		finally
		{
			if( saxReader != null )
			{
				saxReader.release();
			}
			if( fis != null )
			{
				fis.close();
			}
		}
		return null;
	}
	
}
