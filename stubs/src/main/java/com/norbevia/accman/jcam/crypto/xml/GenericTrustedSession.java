// Stand-in for the access manager crypto library's GenericTrustedSession (not served by any registry): the project only creates it.
package com.norbevia.accman.jcam.crypto.xml;

public class GenericTrustedSession
{
	public GenericTrustedSession()
	{
	}
}
