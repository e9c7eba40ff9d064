/*
 * Collects string encoding helpers: Java serialization wrapped in base64, URL, XML and HTML
 * escaping, and a reversible encoding for session values that swaps percent signs for asterisks.
 * The URL helpers log any failure and fall back to returning their input, while the XML and HTML
 * helpers turn null into the empty string.
 */
package com.norbevia.viewer.utility;

import com.norbevia.xts.ext.XTSExt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class EncodingUtility {

	public static String web64encodeObject(Object object) // base64 of the serialized object
			throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(baos);
		oos.writeObject(object);
		// Mode 1 is passed to base64 both here and in web64decodeObject, so the decoder reads the
		// same form this writes.
		return base64.encode(1, baos.toByteArray());

	}

	public static String web64decodeObject(String sEncodedString)
			throws IOException, ClassNotFoundException {

		ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(
				base64.decode(1, sEncodedString));

		// Rejects every class descriptor other than java.lang.String before it is resolved, so a
		// stream holding any other type fails with InvalidClassException instead of being turned
		// into an object.
		ObjectInputStream oin = new ObjectInputStream(byteArrayInputStream) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc)
					throws IOException, ClassNotFoundException {
				if (!String.class.getName().equals(desc.getName())) {
					throw new InvalidClassException(desc.getName(),
							"Unexpected class in encoded value");
				}
				return super.resolveClass(desc);
			}
		};

		return (String) oin.readObject();
	}

	public static String urldecode(String sValue) {
		try {
			return URLDecoder.decode(sValue, "UTF-8");
		} catch (Exception e) {
			IPFLogger.getInstance().error(e.getMessage(), e,
					EncodingUtility.class.getName());
		}
		// Reached after any failure, such as a malformed percent escape, has been logged; the
		// caller then gets the undecoded input, or null for a null input.
		return sValue;
	}

	public static String urlencode(String sValue) {
		try {
			return XTSExt.urlencode(sValue);
		} catch (Exception e) {
			IPFLogger.getInstance().error(e.getMessage(), e,
					EncodingUtility.class.getName());
		}
		return sValue;
	}

	public static String xmlencode(String value) {
		if (value != null) {
			return XTSExt.xmlencode(value);

		}
		return "";
	}

	/**
	 * A null value throws NullPointerException, unlike xmlencode. "&" must be replaced first, or
	 * the "&" of "&quot;" would be escaped again. Example: a"b&c becomes a&quot;b&amp;c.
	 */
	public static String encodeXMLAttribute(String value) { // replace only & and "
								   
		value = value.replace("&", "&amp;");

		value = value.replace("\"", "&quot;");
		return value;
	}

	public static String htmlencode(String value) {
		if (value != null) {
			return XTSExt.htmlencode(value);
		}
		return "";
	}

	public static String decodeCCSessionValue(String value) {
		String sDecoded = EncodingUtility.urldecode(XTSExt.replace(XTSExt
				.replace(value, "*", "%"), "%%", "*"));
		return sDecoded;
	}

	public static String encodeCCSessionValue(String value)
			throws UnsupportedEncodingException {
		String str = URLEncoderDecoder.encode(value, "UTF-8", false);
		// A literal asterisk must be doubled before the next line turns every percent into an
		// asterisk, or the decoder could not tell it from an escaped character. Example: a*b%2F
		// becomes a%%b%2F here and a**b*2F on return.
		str = XTSExt.replace(str, "*", "%%", false);
		return str.replace('%', '*');

	}

}
