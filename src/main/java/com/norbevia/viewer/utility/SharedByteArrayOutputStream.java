package com.norbevia.viewer.utility;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * SharedByteArrayOutputStream
 * <p>
 * A byte array output stream whose content can be read back as a stream without copying the buffer.
 * </p>
 */
public class SharedByteArrayOutputStream extends ByteArrayOutputStream
{
	public SharedByteArrayOutputStream(int size)
	{
		super(size);
	}

	public InputStream toStream()
	{
		return new ByteArrayInputStream(buf, 0, count);
	}
}
