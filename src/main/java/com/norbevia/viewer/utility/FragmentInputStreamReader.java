package com.norbevia.viewer.utility;

import com.norbevia.viewer.model.fragments.FragmentState;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * FragmentInputStreamReader
 * <p>
 * Reads report markup for a fragment response. The style sheet links and script sources of the
 * markup are moved into the fragment state, which writes them in the fragment's own header.
 * </p>
 */
public class FragmentInputStreamReader extends InputStreamReader
{
	private static final Pattern LINK_PATTERN = Pattern.compile("<link[^>]*>", Pattern.CASE_INSENSITIVE);
	private static final Pattern HREF_PATTERN = Pattern.compile("href\\s*=\\s*(\"|')([^\"']*?)(\"|')", Pattern.CASE_INSENSITIVE);
	private static final Pattern SCRIPT_PATTERN = Pattern.compile("<script[^>]*\\bsrc\\s*=\\s*(\"|')([^\"']*?)(\"|')[^>]*>\\s*</script>", Pattern.CASE_INSENSITIVE);

	private final FragmentState m_fragmentState;
	private StringBuilder m_sbContent = null;
	private int m_iPosition = 0;

	public FragmentInputStreamReader(InputStream in, FragmentState fragmentState) throws UnsupportedEncodingException
	{
		super(in, "UTF-8");
		m_fragmentState = fragmentState;
	}

	public int read(char[] cbuf, int off, int len) throws IOException
	{
		if (m_sbContent == null)
		{
			m_sbContent = new StringBuilder();
			char[] buffer = new char[8192];
			int count;
			while ((count = super.read(buffer, 0, buffer.length)) > -1)
				m_sbContent.append(buffer, 0, count);
			fragmentizeBuffer(m_sbContent, m_fragmentState);
		}
		if (m_iPosition >= m_sbContent.length())
			return -1;
		int n = Math.min(len, m_sbContent.length() - m_iPosition);
		m_sbContent.getChars(m_iPosition, m_iPosition + n, cbuf, off);
		m_iPosition += n;
		return n;
	}

	public int read() throws IOException
	{
		char[] c = new char[1];
		return read(c, 0, 1) == -1 ? -1 : c[0];
	}

	/**
	 * Removes the link and script tags from the markup, in place, and records them in the fragment state.
	 */
	public static void fragmentizeBuffer(StringBuilder sbMarkup, FragmentState fragmentState)
	{
		String sMarkup = sbMarkup.toString();
		Matcher linkMatcher = LINK_PATTERN.matcher(sMarkup);
		while (linkMatcher.find())
		{
			Matcher hrefMatcher = HREF_PATTERN.matcher(linkMatcher.group());
			if (hrefMatcher.find())
				fragmentState.addLinkTag(new UrlType("dynamic", hrefMatcher.group()));
		}
		sMarkup = linkMatcher.replaceAll("");

		Matcher scriptMatcher = SCRIPT_PATTERN.matcher(sMarkup);
		while (scriptMatcher.find())
			fragmentState.addScriptHref(scriptMatcher.group(2));
		sMarkup = scriptMatcher.replaceAll("");

		sbMarkup.replace(0, sbMarkup.length(), sMarkup);
	}
}
