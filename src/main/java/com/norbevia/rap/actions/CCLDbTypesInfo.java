package com.norbevia.rap.actions;

import java.util.HashSet;

/**
CCLDbTypesInfo
==============================================================================
Helper class with reference to CCL metadata data type values.
*/
public class CCLDbTypesInfo
{
	private static final int cclDTypeString = 1;
	private static final int cclDTypeDate = 13;
	private static final int cclDTypeYMInterval = 17;
	public static final int cclDTypeNumeric = 54;
	public static final int cclDTypeDateTime = 59;
	private static final int firstKnownDateType = cclDTypeDate;
	private static final int lastKnownDateType = cclDTypeYMInterval;
	/**
	 * A fractional-seconds part is required, and each digit group may be empty. For example,
	 * "1-2-3T4:5:6.0" matches but "1-2-3T4:5:6" does not.
	 */
	private static final String _dateTimeValuePattern = "^\\s*([0-9]*)-([0-9]*)-([0-9]*)T([0-9]*):([0-9]*):([0-9]*)\\.([0-9]*)$";
	
    public static boolean isUnsupportedType( int dataType )
	{
        // Every code above 17 counts as unsupported except 54 and 59. Codes 17 and below are never
        // flagged here.
        return ( dataType > lastKnownDateType  && dataType != cclDTypeDateTime && dataType != cclDTypeNumeric) ? true : false;
	}
    
    public static boolean isDateTimeType( int dataType ) 
    {
    	return ( dataType == cclDTypeDateTime ) ? true : false;
    }
    
    public static boolean isDateTimeFormat( String value ) 
    {
    	// value must be non-null. The whole string must match, and leading whitespace is allowed
    	// but trailing whitespace is not.
    	return value.matches(_dateTimeValuePattern) ? true : false;
    }
    
    public static boolean isKnownDateType( int dataType)
    {
    	// Inclusive range, codes 13 through 17.
    	return ( dataType >= firstKnownDateType && dataType <= lastKnownDateType ) ? true : false;
    }
    
    public static boolean isKnownNumericType( int dataType)
    {
    	// Codes 2 through 12, plus 54. Code 1 is the string type, and 13 starts the date range.
    	boolean returnValue = ( ( dataType > cclDTypeString ) && ( dataType < firstKnownDateType ) ) || ( dataType == cclDTypeNumeric ) ? true : false;
    	
    	return returnValue;
    }
    
    public static boolean isStringType( int dataType)
    {
    	return ( dataType == cclDTypeString ) ? true: false;
    }
    
	/**
	 * Lookups are exact, case-sensitive matches against the type strings from the MA response.
	 */
	private static final HashSet<String> numericTypes = new HashSet<String>();
	static {
		numericTypes.add("xsdDecimal");
		numericTypes.add("xsdDouble");
		numericTypes.add("xsdFloat");
		numericTypes.add("xsdByte");
		numericTypes.add("xsdInt");
		numericTypes.add("xsdLong");
		numericTypes.add("xsdShort");
		numericTypes.add("xsdUnsignedInt");
		numericTypes.add("xsdUnsignedLong");
		numericTypes.add("xsdUnsignedShort");
	}
	
	private static final HashSet<String> dateTimeTypes = new HashSet<String>();
	static {
		dateTimeTypes.add("xsdDate");
		dateTimeTypes.add("xsdDateTime");
		dateTimeTypes.add("xsdDuration");
		dateTimeTypes.add("xsdTime");
	}
	
	//takes in the originalDataType string from the MA response
	//test whether we support it, and whether it is a numeric type
	//return true if so, false if not
	public static boolean isKnownNumericTypeString(String xsdTypeString) {
		return numericTypes.contains(xsdTypeString);
	}
	
	/**
	 * Determines whether the specified XSD type string is a dimensional type such as memberUniqueName or hierarchyUniqueName
	 * @param xsdTypeString
	 * @return
	 */
	public static boolean isKnownDimensionalTypeString(String xsdTypeString) {
		return "hierarchyUniqueName".equals(xsdTypeString) || "memberUniqueName".equals(xsdTypeString);
	}
	
	/**
	 * Determines whether the specified XSD type string is a date type such as xsdDate or xsdDateTime
	 * @param xsdTypeString
	 * @return
	 */
	public static boolean isKnownDateTypeString(String xsdTypeString) {
		return dateTimeTypes.contains(xsdTypeString);
	}

}
