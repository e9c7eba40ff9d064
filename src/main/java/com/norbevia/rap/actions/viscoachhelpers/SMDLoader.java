/*
 * Holds one ISmartMetadata instance, created and initialized with empty Properties on the first
 * getSMD call through the lazy holder idiom. Java class initialization runs that creation once,
 * even under concurrent first calls.
 */
package com.norbevia.rap.actions.viscoachhelpers;

import com.ibm.cognos.aurora.api.smd.ISmartMetadata;
import com.ibm.cognos.aurora.api.smd.SMDAPI;

import java.util.Properties;

public class SMDLoader {
	private SMDLoader() {
		
	}

	private static class LazyHolder {
		static final ISmartMetadata SMD = _getSMD();
		private static ISmartMetadata _getSMD(){
			Properties props = new Properties();
			ISmartMetadata smd = SMDAPI.getInstance(props);
			smd.initialize(props);
			return smd;
		}
	}
	
	public static ISmartMetadata getSMD()
	{
		return LazyHolder.SMD;
	}
}
