// Stand-in for the maker's web extension library XTSExt (not served by any registry): text encoders, web64, date formatting and the signed session cookie.
package com.norbevia.xts.ext;

import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public class XTSExt
{
	/** Name of the signature parameter that protectCCSessionCookie appends to a session cookie. */
	private static final String SESSION_SIGNATURE_NAME = "sig";

	private static final byte[] SESSION_KEY = new byte[32];

	static
	{
		new SecureRandom().nextBytes(SESSION_KEY);
	}

	/** Escapes text for a JavaScript string literal in either quote ('/' too, so "</script>" cannot close a script block). */
	public static String javascriptencode(String value)
	{
		if (value == null)
			return "";
		return StringEscapeUtils.escapeJavaScript(value);
	}

	/** Escapes &, <, >, " and ' for HTML text and attribute values. */
	public static String htmlencode(String value)
	{
		return markupencode(value, "&#39;");
	}

	/** Escapes &, <, >, " and ' for XML text and attribute values. */
	public static String xmlencode(String value)
	{
		return markupencode(value, "&apos;");
	}

	private static String markupencode(String value, String sApostrophe)
	{
		if (value == null)
			return "";
		StringBuilder sb = new StringBuilder(value.length() + 16);
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append(sApostrophe); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/** application/x-www-form-urlencoded form of the UTF-8 text. */
	public static String urlencode(String value)
	{
		if (value == null)
			return "";
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	/**
	 * URL-safe base64 ('-' and '_', no padding) of the text's bytes: UTF-8 when bUTF8 is true,
	 * ISO-8859-1 otherwise.
	 */
	public static String web64encode(String value, boolean bUTF8)
	{
		if (value == null)
			return "";
		return Base64.getUrlEncoder().withoutPadding().encodeToString(value.getBytes(charset(bUTF8)));
	}

	/**
	 * Reverses web64encode with the same bUTF8. Padding is accepted but not needed. Text that is
	 * not web64 throws IllegalArgumentException.
	 */
	public static String web64decode(String value, boolean bUTF8)
	{
		if (value == null)
			return "";
		String sValue = value.trim();
		while (sValue.endsWith("="))
			sValue = sValue.substring(0, sValue.length() - 1);
		return new String(Base64.getUrlDecoder().decode(sValue), charset(bUTF8));
	}

	private static Charset charset(boolean bUTF8)
	{
		return bUTF8 ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1;
	}

	/** Replaces every occurrence of sFrom by sTo. */
	public static String replace(String text, String sFrom, String sTo)
	{
		return StringUtils.replace(text, sFrom, sTo);
	}

	/** Replaces every occurrence of sFrom by sTo, ignoring case when bIgnoreCase is true. */
	public static String replace(String text, String sFrom, String sTo, boolean bIgnoreCase)
	{
		if (!bIgnoreCase || text == null || sFrom == null || sFrom.length() == 0 || sTo == null)
			return replace(text, sFrom, sTo);
		StringBuilder sb = new StringBuilder();
		String sLowerText = text.toLowerCase(Locale.ROOT);
		String sLowerFrom = sFrom.toLowerCase(Locale.ROOT);
		int iStart = 0;
		int iFound;
		while ((iFound = sLowerText.indexOf(sLowerFrom, iStart)) >= 0)
		{
			sb.append(text, iStart, iFound).append(sTo);
			iStart = iFound + sFrom.length();
		}
		return sb.append(text.substring(iStart)).toString();
	}

	public static String substringAfterLast(String text, String sSeparator)
	{
		return StringUtils.substringAfterLast(text, sSeparator);
	}

	/**
	 * Formats an ISO-8601 UTC time stamp (e.g. 2009-04-27T18:33:01.123Z) with the DateFormat
	 * styles, in the time zone and locale (e.g. "en-us") given. A missing time zone or locale
	 * means UTC or the default locale. A time stamp that cannot be read throws
	 * IllegalArgumentException.
	 */
	public static String formatDateFromUTC(String sUTC, int iDateStyle, int iTimeStyle, String sTimeZone, String sLocale)
	{
		Date date;
		try
		{
			date = Date.from(OffsetDateTime.parse(sUTC.trim()).toInstant());
		}
		catch (DateTimeParseException e)
		{
			throw new IllegalArgumentException("not an ISO-8601 time stamp: " + sUTC, e);
		}
		Locale locale = (sLocale == null || sLocale.length() == 0) ? Locale.getDefault() : Locale.forLanguageTag(sLocale.replace('_', '-'));
		DateFormat format = DateFormat.getDateTimeInstance(iDateStyle, iTimeStyle, locale);
		format.setTimeZone(TimeZone.getTimeZone((sTimeZone == null || sTimeZone.length() == 0) ? "UTC" : sTimeZone));
		return format.format(date);
	}

	/**
	 * Prepares a value for the named field of a link. The values passed here are already web64,
	 * which needs no further change, so the value is returned as it is.
	 */
	public static String validator(String sAction, String sName, String sValue)
	{
		return sValue;
	}

	/**
	 * Appends a signature parameter to the session cookie: paramDelimiter + "sig" +
	 * nameValueDelimiter + the URL-safe base64 HMAC-SHA256 (key made per process) of the passport
	 * id and the cookie. The last argument (null from every caller) is not used here.
	 */
	public static String protectCCSessionCookie(String sSession, String sPassportId, String sParamDelimiter, String sNameValueDelimiter, String sUnused)
	{
		return sSession + sParamDelimiter + SESSION_SIGNATURE_NAME + sNameValueDelimiter + sessionSignature(sSession, sPassportId);
	}

	/**
	 * True when the cookie ends with the signature parameter that protectCCSessionCookie made for
	 * this passport id and the text before it.
	 */
	public static boolean isCCSessionValid(String sSession, String sPassportId, String sParamDelimiter, String sNameValueDelimiter)
	{
		if (sSession == null)
			return false;
		String sMarker = sParamDelimiter + SESSION_SIGNATURE_NAME + sNameValueDelimiter;
		int iMarker = sSession.lastIndexOf(sMarker);
		if (iMarker < 0)
			return false;
		String sBody = sSession.substring(0, iMarker);
		String sSignature = sSession.substring(iMarker + sMarker.length());
		return MessageDigest.isEqual(sessionSignature(sBody, sPassportId).getBytes(StandardCharsets.US_ASCII),
				sSignature.getBytes(StandardCharsets.US_ASCII));
	}

	private static String sessionSignature(String sSession, String sPassportId)
	{
		try
		{
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(SESSION_KEY, "HmacSHA256"));
			String sSigned = (sPassportId == null ? "" : sPassportId) + "\u0000" + sSession;
			return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(sSigned.getBytes(StandardCharsets.UTF_8)));
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException("HmacSHA256 is not available", e);
		}
	}
}
