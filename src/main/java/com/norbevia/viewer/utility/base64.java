package com.norbevia.viewer.utility;

import java.util.Base64;

/**
 * base64
 * <p>
 * Base64 encoding of byte data. Mode 0 is the standard alphabet, mode 1 the web-safe
 * (URL and file name safe) alphabet.
 * </p>
 */
public class base64
{
	public static String encode(int mode, byte[] data)
	{
		return (mode == 1 ? Base64.getUrlEncoder() : Base64.getEncoder()).encodeToString(data);
	}

	public static byte[] decode(int mode, String data)
	{
		return (mode == 1 ? Base64.getUrlDecoder() : Base64.getMimeDecoder()).decode(data.trim());
	}
}
