/*
 * Gives the rendered output as a string builder, a string or a byte stream.
 */
package com.norbevia.viewer.view;

import java.io.ByteArrayOutputStream;

public interface INorbeviaViewerOutputResponse
{
	public StringBuilder getStringBufferOutput();	
	
	public String getStringOutput();
	
	public ByteArrayOutputStream getByteArrayOutputStream();
}
