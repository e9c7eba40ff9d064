package com.norbevia.rap.utility;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Utility Class to Convert a message string from key.
 *
 */
public class RAPMessageManager
{
    /**
     * One instance backs the static convert methods, so its bundle cache is shared by all callers.
     */
    private static final RAPMessageManager instance = new RAPMessageManager();

    // Cache of Resource Bundles keyed by Locale String
    private HashMap<String, ResourceBundle> resourceMap = new HashMap<String, ResourceBundle>();

    private final static String resourceFile = "viewer";

    protected RAPMessageManager()
    {
    }

    // Method to be called as a static method to convert a key to message
    public static String convert(String key, String language)
    {
        // Convert language String to Locale Object
        return instance.getMessage(new Locale(language),key);
    }

    // Method to be called as a static method to convert a key to message
    public static String convert(String key, String language, Object[] params)
    {
        // Convert language String to Locale Object
    	return instance.getMessage(new Locale(language),key,params);
    }

    /**
     * Convert Locale To a String Representation
     * Use the ISO form of language and country code
     * @param pLocale Locale to be converted
     * @return String Representation of Java Locale Object
     */
    public static String toJavaString(Locale pLocale)
    {

        // Language and upper-cased country, e.g. "en" with "ca" gives "en_CA"; with no country,
        // just "en". The variant is ignored, so locales differing only by variant share one cache
        // entry.
        if (pLocale == null)
        {
            return null;
        }

        String country = pLocale.getCountry();

        if (country.length() == 0)
        {
            return pLocale.getLanguage();
        }

        StringBuffer ret = new StringBuffer();

        ret.append(pLocale.getLanguage()).append("_").append(country.toUpperCase());

        return ret.toString();
    }
    /*
     * Method to look up a message based on Key & Locale
     */
    protected String getMessage(Locale pLocale, String pKey)
    {
        //ResourceBundle
        ResourceBundle resourceBundle = getResourceBundle(pLocale);

        if (resourceBundle != null)
        {
            // getString throws MissingResourceException for an unknown key; the key is returned
            // only when there is no bundle.
            return resourceBundle.getString(pKey);
        }
        else
        {
            return pKey;
        }
    }

    /*
     * Method to Format based on Key & Locale with arguments; single quotes are doubled
     * so that MessageFormat keeps them as literal text
     */
    protected String getMessage(Locale pLocale, String sKey , Object[] args)
    {
        String msg = getMessage(pLocale,sKey);

        if(msg == null)
        {
            return sKey;
        }
        final StringBuffer newMsgFormat = new StringBuffer(msg.length());
        int idx = 0;
        // Each single quote is doubled so MessageFormat keeps it as text: "It's {0}" becomes
        // "It''s {0}" and formats as "It's x".
        while((idx=msg.indexOf('\'')) != -1)
        {
            newMsgFormat.append(msg.substring(0,idx));
            newMsgFormat.append("''");
            msg = msg.substring(idx+1);
        }
        newMsgFormat.append(msg);

        return MessageFormat.format(newMsgFormat.toString(),args);
    }


    /*
     * Method to get Resource Bundle - cached in a hash map based on locale String
     */
    private synchronized ResourceBundle getResourceBundle(Locale pLocale)
    {
        //Get ResourceBundle based on Resource File and Locale Info

        String mapKey = toJavaString(pLocale);

        // Each locale's bundle is loaded once from base name "viewer".
        if (!resourceMap.containsKey(mapKey))
        {
            resourceMap.put(mapKey, ResourceBundle.getBundle(resourceFile, pLocale));
        }

        return resourceMap.get(mapKey);
    }

}
