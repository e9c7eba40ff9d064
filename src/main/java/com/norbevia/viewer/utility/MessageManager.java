package com.norbevia.viewer.utility;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * translate messages
 */

public final class MessageManager
{
	// singleton
	private static final MessageManager m_instance = new MessageManager();
	/**
	 * Maps a locale key such as "en_US" to its list of loaded bundles.
	 */
	private HashMap m_oMsgResourceMap = new HashMap();		
	/**
	 * Bundle base names to load; "viewer" is always registered.
	 */
	private HashMap m_oMsgFileMap = new HashMap();		
	private boolean m_bInitialized = false;
	
	private static MessageManager getInstance()
	{
		return m_instance;
	}
	
	private MessageManager()
	{
		m_oMsgFileMap.put("viewer", "viewer");
	}
	
	// translate a key
	private String getMessage(Locale locale,String key)
	{
		// Return the message from the resource bundle for the given locale.
		ArrayList msgFilesList = getMsgFiles(locale);
		
		// Bundles are searched in map iteration order and the first one holding the key wins. A
		// missing key is logged as an error, and the key itself is returned.
		if (msgFilesList == null) {
			return key;
		}
		
		String sMessage = null;
		for (int i = 0; i < msgFilesList.size(); i++ ) {
			ResourceBundle bundle = (ResourceBundle)msgFilesList.get(i);
			try {
				sMessage = bundle.getString(key);
				if (sMessage == null) {
					continue;
				} else {
					return sMessage;
				}
			} catch (MissingResourceException ex) {
				IPFLogger.getInstance().error(ex.getMessage(), ex, this.getClass().getName());
				
			}
		}
		
		return key;
	}
	
	// translate a key
	private String getMessage(Locale locale, String sKey, Object[] args)
	{
		String rawMessage = getInstance().getMessage(locale, sKey);
		if(rawMessage == null) return sKey;
		
		// MessageFormat treats "'" as a string delimiter so we need to allow for strings that actually contain "'"
		// To do this we will search for "'" and if found replace with "''", being sure to start each search at the
		// last found character...
		
        // Replace all "'" with "''"

		StringBuffer newMsgFormat = new StringBuffer(rawMessage.length());
		// Doubles each apostrophe so MessageFormat prints it literally, e.g. "it's {0}" becomes
		// "it''s {0}". Quoting can therefore no longer escape braces.
		int idx = 0;
		while ((idx = rawMessage.indexOf('\'')) != -1) {
			newMsgFormat.append(rawMessage.substring(0, idx));
			newMsgFormat.append("''");
			rawMessage = rawMessage.substring(idx + 1);
			}
		newMsgFormat.append(rawMessage);

		return MessageFormat.format(newMsgFormat.toString(), args);
	}		
	
	/**
	 * initialize the class - must be called before attempting to translate
	 */
	public static void initialize()
	{
		// Until this is called, convert returns keys unchanged.
		getInstance().m_bInitialized = true;
	}
	
	/**
	 * terminate the class - no longer translate anything
	 */
	public static void terminate()
	{
		getInstance().m_bInitialized = false;
	}
	
	/**
	 * Check if the class has been initialized
	 * @return true if initialized, false otherwise
	 */
	public static boolean isInitialized()
	{
		return getInstance().m_bInitialized;
	}
	
	/**
	 * "en-us" gives Locale("en","us") and "fr" gives Locale("fr",""). Only the first dash splits,
	 * so "zh-Hant-TW" has country "Hant-TW". A null argument throws.
	 */
	public static Locale getLocale(String locale)
	{
		int indexOfDash = locale.indexOf('-');
		if(indexOfDash == -1)
			return new Locale(locale, "");
		
		return new Locale(locale.substring(0, indexOfDash), locale.substring(indexOfDash + 1));
	}
	
	/**
	 * Simple convert method that translates the specified key (by calling the singleton to get the
	 * localized message for the key within the current context)
	 * 
	 * @param key
	 * @return the translated message if initialized, the passed in key if not initialized
	 */
	public static String convert (String key, String sLocale)
	{
		// if we haven't properly initialized, don't attempt to localize yet
		if(!isInitialized())
			return key;
		else
		{   		    
    		Locale locale = getLocale(sLocale);
    		return getInstance().getMessage(locale, key);
		}
	}	
	
	/**
	 * convert method that translates the specified key (by calling the singleton to get the
	 * localized message for the key within the current context) and then formats the message using the 
	 * given arguments
	 * 
	 * @param sKey
	 * @return the translated message if initialized, the passed in key if not initialized
	 */
	public static String convert (String sKey, String sLocale, Object[] args)
	{
		// if we haven't properly initialized, don't attempt to localize yet
		if(!isInitialized())
			return sKey;
		else
		{   		    
    		Locale locale = getLocale(sLocale);
    		return getInstance().getMessage(locale, sKey, args);
		}
	}
	/**
	 * Registering the same file twice has no effect.
	 */
	public static synchronized void addMessageFile(String sFile) {
		synchronized (getInstance()) {
			if (!getInstance().m_oMsgFileMap.containsKey(sFile))
				getInstance().m_oMsgFileMap.put(sFile, sFile);
		}
	}
	
	/**
	 * The cached list is rebuilt when its size differs from the number of registered files, so
	 * later addMessageFile calls are picked up. A file with no bundle makes the list shorter, so
	 * that locale is rebuilt on every call.
	 */
	public synchronized ArrayList getMsgFiles(Locale locale) {
		String mapkey = toJavaString(locale);
		
		if ((m_oMsgResourceMap.containsKey(mapkey)) && (((ArrayList)m_oMsgResourceMap.get(mapkey)).size() == m_oMsgFileMap.size())) {
			return (ArrayList)m_oMsgResourceMap.get(mapkey);
		}
		ArrayList list = new ArrayList();
		
		Iterator iterator = m_oMsgFileMap.entrySet().iterator();
		
		int iIndex = 0; 
		while(iterator.hasNext()) {
			Map.Entry mapEntry = (Map.Entry) iterator.next();
			String msgfile = (String)mapEntry.getValue();
				
			// Get a ResourceBundle object specific to this locale.
			try {
				list.add(ResourceBundle.getBundle(msgfile,locale));
			} catch (MissingResourceException e) {
				IPFLogger.getInstance().error("Caught exceptinon in getMsgFiles. " + e.getMessage(), this.getClass().getName());
			}
			
			iIndex++;
		}
		
		m_oMsgResourceMap.put(mapkey, list);
		
		return (ArrayList)m_oMsgResourceMap.get(mapkey);	
	}
	
	/**
	 * Maps a <code>Locale</code> to a Java <code>Locale.toString</code>
	 * style String.
	 */
	public static String toJavaString(Locale locale)
		{
		// Language "en" with country "us" gives "en_US"; with no country it gives the language
		// alone.
		if (locale == null)
			{
			return null;
			}

		String country = locale.getCountry();
		if (country.length() == 0)
			{
			return locale.getLanguage();
			}

		StringBuffer ret = new StringBuffer();
		ret.append(locale.getLanguage()).append("_").append(country.toUpperCase());

		return ret.toString();
		}

	public static MessageManager getSingletonInstance()
	{
		return getInstance();
	}
}
