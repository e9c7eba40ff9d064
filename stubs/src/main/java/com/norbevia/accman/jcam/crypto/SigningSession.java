// Stand-in for the access manager crypto library's SigningSession (not served by any registry): signs and verifies data with HMAC-SHA256.
package com.norbevia.accman.jcam.crypto;

public class SigningSession
{
	private final String m_sPurpose;

	SigningSession(String sApplication)
	{
		m_sPurpose = "sign:" + sApplication;
	}

	public byte[] sign(byte[] data) throws CAMCryptoException
	{
		return CAMKey.mac(m_sPurpose, data);
	}

	public boolean verify(byte[] data, byte[] signature) throws CAMCryptoException
	{
		return CAMKey.verify(m_sPurpose, data, signature);
	}
}
