/*
 * Maps an HTTP User-Agent string to a short browser code by ordered substring tests; isSafari and
 * isChrome reuse that mapping, while the IE and Firefox checks test tokens directly.
 */
package com.norbevia.viewer.utility;

public class BrowserUtility
{
	
	public final static String BROWSER_SAFARI = "safari";
	public final static String BROWSER_CHROME = "chrome";
	
	
	public static String getBrowser(String sHttpUserAgent)
	{
		if (isInternetExplorer(sHttpUserAgent)){ 
			return "ie";
		}
		else if (sHttpUserAgent.indexOf("Chrome") != -1){
			return BROWSER_CHROME;
		}
		else if (sHttpUserAgent.indexOf("Safari") != -1){
			return BROWSER_SAFARI;
		}
		else if (sHttpUserAgent.indexOf("Mozilla/5.0") != -1){
			return "moz";
		}
		else if (sHttpUserAgent.indexOf("Mozilla/4.") != -1){
			return "ns4";
		}
		else if (sHttpUserAgent.length() == 0){
			return "undefined";
		}
		else{
			return "other";
		}
	}

	public static boolean isInternetExplorer(String sHttpUserAgent){
		return sHttpUserAgent.indexOf("MSIE") != -1 ||
			   sHttpUserAgent.indexOf("Trident") != -1;
	}

	public static boolean isSafari(String sHttpUserAgent){
		return BROWSER_SAFARI.equals(getBrowser(sHttpUserAgent));
	}

	public static boolean isChrome(String sHttpUserAgent){
		return BROWSER_CHROME.equals(getBrowser(sHttpUserAgent));
	}

	public static boolean isFirefox(String sHttpUserAgent){
		return (sHttpUserAgent.indexOf("Firefox") != -1);
	}


}
