package com.norbevia.viewer.utility;

/**
 * Implemented by objects that can write themselves into a JSONObject.
 * 
 */
public interface JSONable {
	/**
	 * Writes members into oJSON; addArrayObject supplies the enclosing braces.
	 */
	public void toJSON(JSONObject oJSON);
}
