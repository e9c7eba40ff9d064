/*
 * Adds boolean lookups to Properties: text equal to true in any case reads as true, while any
 * other text, or a missing key with no default, reads as false.
 */
package com.norbevia.viewer.utility;

import java.util.Properties;

public class PropertySet extends Properties
{
    public static final long serialVersionUID = 1L;

    public boolean getBoolean(String sKey)   
    {
        String sValue = getProperty(sKey);
        return Boolean.valueOf(sValue);
    }
    
    public boolean getBoolean(String sKey, boolean boolDefault)
    {
        String sValue = getProperty(sKey, "" + boolDefault);
        return Boolean.valueOf(sValue);
    }  
    
}
