// Stand-in for the access manager crypto library's ReportSpecProtectionSession (not served by any registry): signs a report spec and checks the signature.
package com.norbevia.accman.jcam.crypto;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * A protected spec is the spec followed by the comment "<!--specSignature:S-->", where S is the
 * URL-safe base64 (no padding) HMAC-SHA256 of the spec's UTF-8 bytes under this process's key. The
 * comment keeps the spec a well-formed XML document.
 */
public class ReportSpecProtectionSession
{
	private static final String PURPOSE = "reportSpec";
	private static final String SIGNATURE_START = "<!--specSignature:";
	private static final String SIGNATURE_END = "-->";

	private String m_sSpec = "";

	ReportSpecProtectionSession()
	{
	}

	public void setSpec(byte[] spec)
	{
		m_sSpec = spec == null ? "" : new String(spec, StandardCharsets.UTF_8);
	}

	/** The spec with its signature comment appended, as UTF-8 bytes. */
	public byte[] protectData() throws CAMCryptoException
	{
		byte[] signature = CAMKey.mac(PURPOSE, m_sSpec.getBytes(StandardCharsets.UTF_8));
		String sProtected = m_sSpec + SIGNATURE_START + Base64.getUrlEncoder().withoutPadding().encodeToString(signature) + SIGNATURE_END;
		return sProtected.getBytes(StandardCharsets.UTF_8);
	}

	/** Whether the spec ends with a signature comment (whether or not that signature is right). */
	public boolean isProtected()
	{
		return locateSignature() >= 0;
	}

	/** The character index where the signature comment starts, or -1 without one. */
	public int locateSignature()
	{
		int iStart = m_sSpec.lastIndexOf(SIGNATURE_START);
		if (iStart < 0 || !m_sSpec.endsWith(SIGNATURE_END) || m_sSpec.length() < iStart + SIGNATURE_START.length() + SIGNATURE_END.length())
			return -1;
		return iStart;
	}

	/** Throws unless the spec carries a signature that matches the text before it. */
	public void verifyData() throws CAMCryptoException
	{
		int iStart = locateSignature();
		if (iStart < 0)
			throw new CAMCryptoException("the report specification is not signed");
		String sSignature = m_sSpec.substring(iStart + SIGNATURE_START.length(), m_sSpec.length() - SIGNATURE_END.length());
		byte[] signature;
		try
		{
			signature = Base64.getUrlDecoder().decode(sSignature);
		}
		catch (IllegalArgumentException e)
		{
			throw new CAMCryptoException("the report specification signature is malformed", e);
		}
		if (!CAMKey.verify(PURPOSE, m_sSpec.substring(0, iStart).getBytes(StandardCharsets.UTF_8), signature))
			throw new CAMCryptoException("the report specification signature does not match");
	}
}
