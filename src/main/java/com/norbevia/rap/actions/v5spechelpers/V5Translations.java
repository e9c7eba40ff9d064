package com.norbevia.rap.actions.v5spechelpers;

import com.norbevia.rap.actions.ActionEnv;
import com.norbevia.rap.utility.RAPLogger;
import com.norbevia.xts.ext.XTSExt;
import com.ibm.json.java.JSONObject;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Represents the translations for a particular language
 * 
 */
public class V5Translations
{
	private String _locale = null;

	// Loaded & cached at first use
	boolean _translationsLoaded = false;
		
	private JSONObject _translations = new JSONObject();
	
	public V5Translations(String locale)
	{
		_locale = locale;
	}
	
	/**
	 * Puts or replaces a value 
	 * @param key can be MUN or HUN (and possibly other choices)
	 * @param value new caption
	 */
	@SuppressWarnings("unchecked")
	public void put(String key, String value )
	{
		_translations.put(key, value);
	}
	
	public boolean hasTranslation(String key)
	{
		return _translations.containsKey(key);
	}

	/**
	 * Save off the translations we hold to the report.  Do not call this save unless
	 * you are sure you are done changing things, as it will overwrite the persisted
	 * version.
	 */
	public void saveTranslations(Document reportDocument)
	{
		if (_translations != null)
		{
			// check if value is changed
			String existingValue = V5SpecHelper.getXMLAttribute(reportDocument.getRootElement(), "RAP_LocalizedItemCaptions_" + _locale);
			String newValue = XTSExt.web64encode(_translations.toString(), true);
			
			// The attribute is rewritten only when the encoded map differs from the stored value,
			// so an unchanged set of translations leaves the report untouched.
			if (!newValue.equals(existingValue))
			{
				V5SpecHelper.setXMLAttribute(reportDocument.getRootElement(), "RAP_LocalizedItemCaptions_" + _locale, 
						XTSExt.web64encode(_translations.toString(), true), 
						"no");
			}

		}
		
		
		// If we have removed the last of something that made us dirty, we should remove the member we used to keep dirty, but only if we are in the report native language
		if (V5SpecHelper.compareLocales(_locale, V5SpecHelper.getExpressionLocale(reportDocument.getRootElement()), true))
		{
			// Runs whether or not anything was written: saving in the expression locale always
			// clears the non-native edit marker.
			V5SpecHelper.removeXMLAttribute(reportDocument, "RAP_NonNativeLocaleEdits");
		}			
	}
	
	/**
	 * Load into memory the translations for this locale (if there are any.)
	 */
	public void loadTranslations(Document document)
	{
		// Even when we fail, we must don't want to do this multiple times if it fails, so set this flag early.
		try
		{
			// The flag is set before anything can throw, so a failed parse is not retried on every
			// lookup; after a failure the previous map, initially empty, stays in use.
			_translationsLoaded = true;
			// We are lazy and don't load translations until we are needed
			String translationValueStr = V5SpecHelper.getXMLAttribute(document.getRootElement(), "RAP_LocalizedItemCaptions_" + _locale);
			if (translationValueStr != null)
			{
				_translations = JSONObject.parse(XTSExt.web64decode(translationValueStr, true));
			}
		}
		catch (Exception e)
		{
			RAPLogger.info("Translations for locale " + _locale + " failed to load: " + e.getMessage(), V5Translations.class);
		}
		
	}

	/**
	 * If we have an item caption translation return it, otherwise we return the untranslated item caption if it can be treated
	 * as an item caption already, otherwise we return null. 
	 */
	public String getItemCaption(Element dmElementOrItemCaptionElement)
	{
		// A little confusing here, because we want to accept this element either way...
		Element dmElement = "itemCaption".equals(dmElementOrItemCaptionElement.getName()) ? dmElementOrItemCaptionElement.getParent() : dmElementOrItemCaptionElement;
		
		// Returning null is preferable to blowing up
		String returnCaption = null;

		if (!_translationsLoaded)
		{
			loadTranslations(dmElement.getDocument());
		}

		if (_translations.size() > 0)
		{
			String key = dmElement.elementText("MUN");
			// MUN takes precedence over HUN; with neither child present the key is null and no
			// translation is found.
			key = (key == null) ? dmElement.elementText("HUN") : key; 
			returnCaption = (String) _translations.get(key);
		}
		// Falls back to the untranslated itemCaption text, which is null when the element has no
		// itemCaption child.
		return (returnCaption == null) ? dmElement.elementText("itemCaption") : returnCaption;
	}
	
	public String getTranslatedCaptionForMUNorHUN(Document report, String HUNorMUN)
	{
		// Returning null is preferable to blowing up
		String returnCaption = null;

		if (!_translationsLoaded)
		{
			loadTranslations(report);
		}

		if (_translations.size() > 0)
		{
			// Unlike getItemCaption there is no fallback: a missing key yields null.
			returnCaption = (String) _translations.get(HUNorMUN);
		}
		return returnCaption;
	}
	
	
	/**
	 * Marks the report as edited in a locale other than its expression locale.
	 */
	public static void notifyValuesChanged(ActionEnv env, Document doc)
	{
		// A null env never marks the report.
		if ((env != null) && !V5SpecHelper.compareLocales(env.getLocale(), V5SpecHelper.getExpressionLocale(doc.getRootElement()), true))
		{
			V5SpecHelper.setXMLAttribute(doc, "RAP_NonNativeLocaleEdits", "true");
		}
	}
}
