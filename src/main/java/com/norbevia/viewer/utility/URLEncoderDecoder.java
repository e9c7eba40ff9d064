package com.norbevia.viewer.utility;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * URLEncoderDecoder
 * <p>
 * URL encoding in a given character set; a space becomes "+" only when asked for, "%20" otherwise.
 * </p>
 */
public class URLEncoderDecoder
{
	public static String encode(String sValue, String sCharset, boolean bSpaceAsPlus) throws UnsupportedEncodingException
	{
		String sEncoded = URLEncoder.encode(sValue, sCharset);
		return bSpaceAsPlus ? sEncoded : sEncoded.replace("+", "%20");
	}
}
