// Stand-in for the application firewall library's CAFLibrary (not served by any registry): context ids and the browser-side configuration.
package com.norbevia.caf;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.accman.jcam.crypto.CAMFactory;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class CAFLibrary
{
	/**
	 * An opaque id of the application and passport: the application name, "_", and the URL-safe
	 * base64 of the first 16 bytes of their HMAC-SHA256 under this process's key.
	 */
	public static String getContextId(String sApplication, String sPassportId) throws CAFLibraryException
	{
		try
		{
			byte[] mac = new CAMFactory("CAF").createSigningSession().sign((sApplication + "\u0000" + sPassportId).getBytes(StandardCharsets.UTF_8));
			byte[] shortMac = new byte[16];
			System.arraycopy(mac, 0, shortMac, 0, shortMac.length);
			return sApplication + "_" + Base64.getUrlEncoder().withoutPadding().encodeToString(shortMac);
		}
		catch (CAMCryptoException e)
		{
			throw new CAFLibraryException(e.getMessage(), e);
		}
	}

	/**
	 * The script that configures the browser side of the firewall. This stand-in has no browser
	 * side, so there is nothing to configure and the text is empty.
	 */
	public static String getJavascriptConfig() throws CAFLibraryException
	{
		return "";
	}
}
