// Stand-in for the access manager crypto library's key handling (not served by any registry): HMAC-SHA256 with a key made once per process.
package com.norbevia.accman.jcam.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;

class CAMKey
{
	private static final String ALGORITHM = "HmacSHA256";

	private static SecretKey s_key = null;

	private static synchronized SecretKey getKey() throws CAMCryptoException
	{
		if (s_key == null)
		{
			try
			{
				KeyGenerator generator = KeyGenerator.getInstance(ALGORITHM);
				generator.init(256, new SecureRandom());
				s_key = generator.generateKey();
			}
			catch (GeneralSecurityException e)
			{
				throw new CAMCryptoException("no signing key: " + e.getMessage(), e);
			}
		}
		return s_key;
	}

	/**
	 * The MAC of the data under this process's key. The purpose is part of the MAC input, so a
	 * value signed for one purpose does not verify for another.
	 */
	static byte[] mac(String purpose, byte[] data) throws CAMCryptoException
	{
		try
		{
			Mac mac = Mac.getInstance(ALGORITHM);
			mac.init(getKey());
			mac.update(purpose.getBytes(StandardCharsets.UTF_8));
			mac.update((byte) 0);
			return mac.doFinal(data);
		}
		catch (GeneralSecurityException e)
		{
			throw new CAMCryptoException("signing failed: " + e.getMessage(), e);
		}
	}

	static boolean verify(String purpose, byte[] data, byte[] signature) throws CAMCryptoException
	{
		return signature != null && MessageDigest.isEqual(mac(purpose, data), signature);
	}
}
