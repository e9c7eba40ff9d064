// Stand-in for the maker's i18n Bidi helper (not served by any registry): right-to-left locales and Unicode direction marks, via ICU.
package com.ibm.cognos.i18n.util;

import com.ibm.icu.util.ULocale;

public class Bidi
{
	private static final char LRM = '\u200E';
	private static final char LRE = '\u202A';
	private static final char RLE = '\u202B';
	private static final char PDF = '\u202C';

	/** Whether the locale (e.g. "ar-eg", "he_IL") writes right to left. */
	public static boolean isLocaleRTL(String sLocale)
	{
		if (sLocale == null || sLocale.length() == 0)
			return false;
		return ULocale.forLanguageTag(sLocale.replace('_', '-')).isRightToLeft();
	}

	/**
	 * Structured text of the given type ("email") with a left-to-right mark after each of its
	 * separators, so its parts keep their order inside right-to-left text.
	 */
	public static String sttInjectUCCIntoStr(String sText, String sType)
	{
		if (sText == null || !"email".equals(sType))
			return sText;
		StringBuilder sb = new StringBuilder(sText.length() + 8);
		for (int i = 0; i < sText.length(); i++)
		{
			char c = sText.charAt(i);
			sb.append(c);
			if (c == '@' || c == '.')
				sb.append(LRM);
		}
		return sb.toString();
	}

	/**
	 * The text embedded in the base text direction: "ltr", "rtl", or "auto" (the direction of its
	 * first strong character). Any other direction leaves the text as it is.
	 */
	public static String enforceBTD(String sText, String sBaseTextDirection, String sLocale)
	{
		if (sText == null || sText.length() == 0 || sBaseTextDirection == null)
			return sText;
		String sDirection = sBaseTextDirection;
		if ("auto".equals(sDirection))
			sDirection = firstStrongDirection(sText);
		if ("ltr".equals(sDirection))
			return LRE + sText + PDF;
		if ("rtl".equals(sDirection))
			return RLE + sText + PDF;
		return sText;
	}

	private static String firstStrongDirection(String sText)
	{
		for (int i = 0; i < sText.length(); i++)
		{
			byte direction = Character.getDirectionality(sText.charAt(i));
			if (direction == Character.DIRECTIONALITY_LEFT_TO_RIGHT)
				return "ltr";
			if (direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT || direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC)
				return "rtl";
		}
		return "";
	}
}
