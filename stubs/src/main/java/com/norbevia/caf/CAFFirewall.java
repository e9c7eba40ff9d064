// Stand-in for the application firewall that Protect loads by name (not served by any registry): signs values the viewer sends to the browser and refuses changed ones when they come back.
package com.norbevia.caf;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.accman.jcam.crypto.CAMFactory;
import com.norbevia.accman.jcam.crypto.SigningSession;
import com.norbevia.pogo.pdk.CAFFactory;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Actions:
 * - "sign_wrap..." and "sign_reporturl..." (e.g. "sign_wrap_setpassportid_ID"): the value followed
 *   by "." and the URL-safe base64 (no padding) HMAC-SHA256 of the value under this process's key;
 * - "sign_unwrap": the value before the last "." when the signature after it matches; a missing or
 *   wrong signature throws SecurityException, so a changed value is never used;
 * - "get_configsignedreporturls": "true", as this firewall signs report URLs;
 * - "encoding_..." (from Protect.protect): the value as it is, the callers having encoded it.
 */
public class CAFFirewall implements CAFFactory
{
	private final SigningSession m_signingSession;

	public CAFFirewall() throws CAMCryptoException
	{
		m_signingSession = new CAMFactory("CAF").createSigningSession();
	}

	public String protect(String sActions, String sValue)
	{
		if (sActions == null)
			return sValue;
		if (sActions.startsWith("get_configsignedreporturls"))
			return "true";
		if (sValue == null)
			return null;
		try
		{
			if (sActions.startsWith("sign_wrap") || sActions.startsWith("sign_reporturl"))
				return sValue + "." + signature(sValue);
			if (sActions.startsWith("sign_unwrap"))
				return unwrap(sValue);
		}
		catch (CAMCryptoException e)
		{
			throw new SecurityException(e.getMessage(), e);
		}
		return sValue;
	}

	private String signature(String sValue) throws CAMCryptoException
	{
		return Base64.getUrlEncoder().withoutPadding().encodeToString(m_signingSession.sign(sValue.getBytes(StandardCharsets.UTF_8)));
	}

	private String unwrap(String sWrapped) throws CAMCryptoException
	{
		int iDot = sWrapped.lastIndexOf('.');
		if (iDot < 0)
			throw new SecurityException("refused: the value carries no signature");
		String sValue = sWrapped.substring(0, iDot);
		byte[] signature;
		try
		{
			signature = Base64.getUrlDecoder().decode(sWrapped.substring(iDot + 1));
		}
		catch (IllegalArgumentException e)
		{
			throw new SecurityException("refused: the signature is malformed");
		}
		if (!m_signingSession.verify(sValue.getBytes(StandardCharsets.UTF_8), signature))
			throw new SecurityException("refused: the signature does not match the value");
		return sValue;
	}
}
