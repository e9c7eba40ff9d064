/*
 * Writes a sequence of marshallers under one parent, in array order.
 */
package com.norbevia.viewer.model.marshallers;

import com.norbevia.viewer.controller.NorbeviaViewerException;

import org.dom4j.Element;

public class ReportServerUpdateRequestMarshaller extends ObjectMarshaller implements IArgumentMarshaller
{
	public ReportServerUpdateRequestMarshaller (IArgumentMarshaller[] 	objects)
	{
		m_objects = objects;
	}

	public void marshall( Element parentNode ) throws NorbeviaViewerException
	{
		// Unlike the other marshallers here, this loop does not wrap failures: a
		// NorbeviaViewerException from an entry propagates unchanged with the earlier entries
		// already written, and a null array or entry raises NullPointerException.
		for (int iIndex = 0; iIndex < m_objects.length; iIndex++)
		{
			IArgumentMarshaller marshaller = m_objects[iIndex];
			marshaller.marshall(parentNode);
		}
	}
}
