package com.norbevia.viewer.model.marshallers;

import com.norbevia.developer.schemas.bibus._3.GenericOptionXMLEncodedXML;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.io.UnsupportedEncodingException;

/**
 * Variant of GenericOptionXMLEncodedXML whose body is posted as an attachment.
 * Please note that the <code>bus:xmlEncodedXML</code> contains a link just like :
 * <code>
 * <bus:xmlEncodedXML name="bus:xmlEncodedXML" value="cid:00000000-0000-0000-0000-000000000000_doc@host.example"/> 
 * </code>
 */

public class GenericOptionXMLEncodedXMLAsAttachment extends GenericOptionXMLEncodedXML {
	
	private static final long serialVersionUID = 1L;
	private String cid;
	private InputStream attachment;
	
	/**
	 * Sets an attachment to the marshaled SOAP envelope
	 * 
	 * @param cid the Content-ID of the attachment
	 * @param value the attached XML text
	 */
	public void setAttachment(String cid, String value) {
		try {
			// The cid is stored first, so getCid returns it even if building the stream fails.
			this.cid = cid;
			
			StringBuilder headers = new StringBuilder();
			// Header lines end in CRLF, and a blank line separates the headers from the body, as a
			// MIME part requires.
			headers.append("Content-Type: text/xml; charset=UTF-8\r\n");
			// The cid is wrapped in angle brackets here: cid "abc" gives "Content-ID: <abc>".
			headers.append("Content-ID: <").append(cid).append(">\r\n");
			headers.append("\r\n");
			InputStream headerStream = new ByteArrayInputStream(headers.toString().getBytes("UTF-8"));
			// A null value throws a NullPointerException here; it is not caught.
			InputStream contentStream = new ByteArrayInputStream(value.getBytes("UTF-8"));
			// Yields the headers, then the body. Both come from byte arrays, so the stream can be
			// read through only once.
			this.attachment = new SequenceInputStream(headerStream, contentStream);
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always available on a JVM
			this.attachment = null;
		}
	}
	
	/**
	 * Returns the Content-ID for the attached data
	 * 
	 * @return the Content-ID
	 */
	public String getCid() {
		return this.cid;
	}
	
	/**
	 * Returns the attachment input stream
	 * 
	 * @return the headers followed by the content, or null
	 */
	public InputStream getAttachment() {
		return this.attachment;
	}
}
