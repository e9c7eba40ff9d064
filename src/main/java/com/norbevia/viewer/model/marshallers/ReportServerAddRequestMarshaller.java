/*
 * Builds the body of an add request by running three marshallers in a fixed order, search path,
 * then object, then options, each writing its siblings under the same parent. It holds no data of
 * its own.
 */
package com.norbevia.viewer.model.marshallers;

import com.norbevia.viewer.controller.NorbeviaViewerException;

import org.dom4j.Element;

public class ReportServerAddRequestMarshaller implements IArgumentMarshaller
{
    private SingleSearchPathMarshaller m_searchPath;
    private ElementMarshaller          m_object;
    private AddOptionsMarshaller       m_options;

	/**
	 * The marshallers are stored as given and used each time marshall runs.
	 */
	public ReportServerAddRequestMarshaller ( SingleSearchPathMarshaller searchPathMarshaller ,
											  ElementMarshaller          object ,
											  AddOptionsMarshaller       optionsMarshaller )
	{
	    m_searchPath = searchPathMarshaller;
	    m_object    = object;
	    m_options   = optionsMarshaller;
	}

	public void marshall( Element parentNode ) throws NorbeviaViewerException
	{
		try
		{
			// All three marshallers must be non-null; a failure in any one is rethrown as
			// NorbeviaViewerException, and the earlier siblings stay written.
			m_searchPath.marshall(parentNode);
			m_object.marshall(parentNode);
			m_options.marshall(parentNode);
		}
		catch (Exception ex)
		{
			NorbeviaViewerException norbeviaViewerException =
				new NorbeviaViewerException(null, ex.getMessage(), ex);
			throw norbeviaViewerException;
		}
	}
}
