// Stand-in for the chart recommendation library's DOM4JUtil (not served by any registry): dom4j document helpers.
package com.ibm.cognos.aurora.core.xml;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;

public class DOM4JUtil
{
	private DOM4JUtil()
	{
	}

	/** An empty document that declares the given encoding. */
	public static Document createDocument(String encoding)
	{
		Document doc = DocumentHelper.createDocument();
		doc.setXMLEncoding(encoding);
		return doc;
	}
}
