package com.norbevia.rap.controller;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * This class provides a container for any options that
 * are to be passed to the spec execution methods in the
 * INorbeviaServiceRequest.
 * 
 * Options are stored in the container organized by
 * key/value pair.
 */
public class NorbeviaServiceOptions {

	/**
	 * Keys are option names. A later addOption with the same name replaces the earlier value.
	 */
	private HashMap<String,String> _norbeviaServiceOptions =
			new HashMap<String,String>();
	
	private boolean rapWaitDisabled;
	
	/**
	 * Add an option to the container.
	 * 
	 * If the given optionName already exists in the container,
	 * then it will be overwritten by the given newOptionValue.
	 * 
	 * @param optionName
	 * @param newOptionValue
	 */
	public void addOption(String optionName, String newOptionValue) {
		if (_norbeviaServiceOptions == null)
		{
			_norbeviaServiceOptions = new HashMap<String,String>();
		}
		_norbeviaServiceOptions.put(optionName, newOptionValue);
	}
	
	/**
	 * Retrieve options from the storage container as
	 * a Set of key/value pairs.
	 * 
	 * @return A set of Map.Entry objects
	 */
	public Set<Map.Entry<String,String>> getOptions()
	{
		// Returns the map's live entry view, so changes made through it alter the stored options.
		return _norbeviaServiceOptions.entrySet();
	}

	/**
	 * Retrieve a specific option value from the container. You
	 * need to know the name of the option you wish to retrieve.
	 * 
	 * @param optionName
	 * @return A string value or null if no option by that name exists
	 */
	public String getOption(String optionName)
	{
		// An unknown name gives null, and so does a name stored with a null value.
		return (_norbeviaServiceOptions == null) ?
				null : _norbeviaServiceOptions.get(optionName);
	}

	public void setRapWaitDisabled(boolean b) {
		rapWaitDisabled = b;
	}
	
	public boolean getRapWaitDisabled() {
		return rapWaitDisabled;
	}
}
