/*
 * Holds one sort reference (item name, direction and data-item flag) that SortInfo collects and
 * serializes into its references array.
 */
package com.norbevia.rap.actions;

import com.ibm.json.java.JSONObject;

public class SortReference  {
	
	public String _referenceItem = null;
	public boolean _refAscending = true;
	public boolean _isDataItemName;
	
	/**
	 * Package-private, so only code in this package can create references.
	 */
	SortReference(String item, boolean ascending, boolean isDataItemName) {
			_referenceItem = item;
			_refAscending = ascending;
			_isDataItemName = isDataItemName;
	}
	
	public String getReferenceItem() {
		return _referenceItem;
	}
	
	// static class with the JSON string labels used for the externalized SortBy Reference object
	public static class ReportInfoJSON {
		public static final String item			= "item";
		public static final String order		= "order";
		public static final String descending 	= "descending";
		public static final String ascending	= "ascending";
		 
	}
	
	// Create externalized SortBy Reference JSON object
	public JSONObject createJSON() {
		
		JSONObject SorRefJSON = new JSONObject();
		
		// Both branches write the same item key, and only the order text differs. _isDataItemName
		// is not part of the JSON.
		if( _refAscending == false ) {
			SorRefJSON.put(ReportInfoJSON.item, _referenceItem );
			SorRefJSON.put(ReportInfoJSON.order, ReportInfoJSON.descending );
		}
		else {
			SorRefJSON.put(ReportInfoJSON.item, _referenceItem );
			SorRefJSON.put(ReportInfoJSON.order, ReportInfoJSON.ascending );			
		}
		
		return SorRefJSON;
	}
}
