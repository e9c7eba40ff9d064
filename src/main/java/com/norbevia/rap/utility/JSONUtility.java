/*
 * Static JSON helpers. One parses text into a JSONObject after turning backslash-escaped ">" and
 * "&" into plain characters. One escapes a string for use inside a JavaScript string literal. One
 * copies a list of strings into a JSONArray.
 */
package com.norbevia.rap.utility;

import com.norbevia.rap.exceptions.ActionException;
import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.util.List;

public class JSONUtility {

	/**
	 * Parse a String into a JSONObject using IBM JSON library
	 */
	public static JSONObject parse(String sourceText) throws ActionException {
		// For example, "a\>b" becomes "a>b". A null sourceText throws here, before the try, so it
		// is not wrapped in ActionException.
		sourceText = sourceText.replace("\\>", ">");
		sourceText = sourceText.replace("\\&", "&");
		try {
			// When the top-level value is not an object, the cast fails with an exception that
			// neither catch handles.
			return (JSONObject) JSON.parse(sourceText);
		} catch (NullPointerException e) {
			e.printStackTrace();
			throw new ActionException(e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new ActionException(e);
		}
	}
	
    public static String javascriptencode( String str ) {
    	final StringBuilder sbuf = new StringBuilder();
        if ( str != null ) {
        	String strLocal = str, prev;
        	
            // Removal repeats until nothing changes, so a nested form folds away fully.
            // "</scr</scriptipt" becomes "</script" after the first pass and "" after the second.
            // The match ignores case, and only the "</script" prefix is removed, so a trailing ">"
            // stays.
            do {
                prev = strLocal;
                strLocal = strLocal.replaceAll("<\\/[sS][cC][rR][iI][pP][tT]", "");
            }
            while (!strLocal.equals(prev));

            for ( int i = 0; i < strLocal.length( ); i++ ) {
            	final char x = strLocal.charAt( i );
               	// Quotes, backslash, vertical tab, backspace, form feed, newline, carriage return
               	// and tab are replaced with backslash escapes; every other character is copied
               	// unchanged.
               	switch( x ) {
	                case '\'':  sbuf.append("\\'"); break;
	                case '\"':  sbuf.append("\\\""); break;
	                case '\\':  sbuf.append("\\\\"); break;
	                case '\013': sbuf.append("\\v"); break;
	                case '\010':  sbuf.append("\\b"); break;
	                case '\f':  sbuf.append("\\f"); break;
	                case '\n':  sbuf.append("\\n"); break;
	                case '\r':  sbuf.append("\\r"); break;
	                case '\t':  sbuf.append("\\t"); break;
	                default: sbuf.append( x );
               	}
            }
        }
        // A null input yields an empty string.
        return sbuf.toString();
    }	
    
    /**
     * Convert a List of Strings to a new JSONArray of Strings
     */
    @SuppressWarnings("unchecked")
	public static JSONArray StringList2JSONArray(List<String> stringList){
    	// Keeps the list order; a null list throws.
    	JSONArray result = new JSONArray();
    	for(String param : stringList){
    		result.add(param);
    	}
    	return result;
    }
}
