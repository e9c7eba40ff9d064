/*
 * Yields the gzip-compressed form of a source stream, compressing it as it is read. fill feeds
 * source chunks into a GZIPOutputStream that writes to an in-memory buffer, then hands the bytes
 * produced so far to both read methods. At the end of the source it finishes the gzip stream, so
 * the last bytes read include its trailer. close shuts the source first and the compressor after
 * it, even when closing the source fails.
 */
package com.norbevia.viewer.utility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPOutputStream;

/**
 * GZIPCompressorInputStream
 * <p>
 * Reads another stream and gives its content gzip-compressed, compressing while it is read.
 * </p>
 */
public class GZIPCompressorInputStream extends InputStream
{
	private final InputStream m_in;
	private final ByteArrayOutputStream m_compressed = new ByteArrayOutputStream(8192);
	private final GZIPOutputStream m_gzip;
	private final byte[] m_chunk = new byte[8192];
	private byte[] m_buffer = new byte[0];
	private int m_pos = 0;
	private boolean m_finished = false;

	public GZIPCompressorInputStream(InputStream in) throws IOException
	{
		m_in = in;
		m_gzip = new GZIPOutputStream(m_compressed);
	}

	private boolean fill() throws IOException
	{
		// Loops because a chunk may produce no compressed bytes yet, since the deflater holds them
		// back. It keeps reading until some bytes appear or the source is done.
		while (m_pos >= m_buffer.length && !m_finished)
		{
			int n = m_in.read(m_chunk);
			if (n < 0)
			{
				m_gzip.finish();
				m_finished = true;
			}
			else
			{
				m_gzip.write(m_chunk, 0, n);
			}
			m_buffer = m_compressed.toByteArray();
			m_compressed.reset();
			m_pos = 0;
		}
		return m_pos < m_buffer.length;
	}

	public int read() throws IOException
	{
		if (!fill())
			return -1;
		return m_buffer[m_pos++] & 0xff;
	}

	public int read(byte[] b, int off, int len) throws IOException
	{
		if (len == 0)
			return 0;
		if (!fill())
			return -1;
		int n = Math.min(len, m_buffer.length - m_pos);
		System.arraycopy(m_buffer, m_pos, b, off, n);
		m_pos += n;
		return n;
	}

	public void close() throws IOException
	{
		try
		{
			m_in.close();
		}
		finally
		{
			m_gzip.close();
		}
	}
}
