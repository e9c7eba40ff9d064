// Stand-in for the access manager crypto library's SecureStateSession (not served by any registry): checks a secure state token against the passport it was made for.
package com.norbevia.accman.jcam.crypto;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * A token reads "requestExternal=<true|false>.<signature>": the signature is the URL-safe base64
 * (no padding) HMAC-SHA256, under this process's key, of the passport id and the text before the
 * dot. A token made for another passport, or changed, does not verify.
 */
public class SecureStateSession
{
	private static final String PURPOSE = "secureState";
	private static final String REQUEST_EXTERNAL = "requestExternal=";

	private final String m_sPassportId;
	private final String m_sToken;
	private Boolean m_verified = null;

	SecureStateSession(byte[] passportId, byte[] secureState)
	{
		m_sPassportId = passportId == null ? "" : new String(passportId, StandardCharsets.UTF_8);
		m_sToken = secureState == null ? "" : new String(secureState, StandardCharsets.UTF_8);
	}

	public boolean verifySecureStateToken() throws CAMCryptoException
	{
		if (m_verified == null)
		{
			boolean bValid = false;
			int iDot = m_sToken.lastIndexOf('.');
			if (iDot > 0 && m_sToken.startsWith(REQUEST_EXTERNAL))
			{
				try
				{
					byte[] signature = Base64.getUrlDecoder().decode(m_sToken.substring(iDot + 1));
					bValid = CAMKey.verify(PURPOSE, signedText(m_sToken.substring(0, iDot)), signature);
				}
				catch (IllegalArgumentException e)
				{
					bValid = false;
				}
			}
			m_verified = Boolean.valueOf(bValid);
		}
		return m_verified.booleanValue();
	}

	public boolean getRequestExternal() throws CAMCryptoException
	{
		if (!verifySecureStateToken())
			throw new CAMCryptoException("the secure state token does not verify");
		String sFlags = m_sToken.substring(0, m_sToken.lastIndexOf('.'));
		return "true".equals(sFlags.substring(REQUEST_EXTERNAL.length()));
	}

	private byte[] signedText(String sFlags)
	{
		return (m_sPassportId + "\u0000" + sFlags).getBytes(StandardCharsets.UTF_8);
	}
}
