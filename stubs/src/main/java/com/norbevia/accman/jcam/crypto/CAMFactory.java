// Stand-in for the access manager crypto library's CAMFactory (not served by any registry): creates the signing and protection sessions.
package com.norbevia.accman.jcam.crypto;

import com.norbevia.accman.jcam.crypto.xml.GenericTrustedSession;

public class CAMFactory
{
	private final String m_sApplication;

	public CAMFactory(String sApplication) throws CAMCryptoException
	{
		m_sApplication = sApplication;
	}

	public SigningSession createSigningSession() throws CAMCryptoException
	{
		return new SigningSession(m_sApplication);
	}

	public GenericTrustedSession createGenericTrustedSession() throws CAMCryptoException
	{
		return new GenericTrustedSession();
	}

	public SecureStateSession createSecureStateSession(byte[] passportId, byte[] secureState) throws CAMCryptoException
	{
		return new SecureStateSession(passportId, secureState);
	}

	public ReportSpecProtectionSession createReportSpecProtectionSession() throws CAMCryptoException
	{
		return new ReportSpecProtectionSession();
	}
}
