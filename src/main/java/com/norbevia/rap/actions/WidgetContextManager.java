/*
 * Reads a widget context JSON through its nested "com.ibm.widget.context" block. That block may
 * hold "values", mapping item names to arrays of discrete values, and "ranges", mapping item names
 * to arrays of range objects. The constructor reads the block without checking it, so callers can
 * test isValid first. Item names are looked up by position, while discrete values and the first
 * range are looked up by name. A select-value-control sub-context is built on first request and
 * then cached.
 */
package com.norbevia.rap.actions;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WidgetContextManager {
	private static final String _ppWidgetContext	= "com.ibm.widget.context";
	private JSONObject _widgetContextJSON = null;
	/**
	 * Null when the key is missing. Of the methods that read it, only isEmptyValuesSet checks it
	 * for null.
	 */
	private JSONObject _genericWidgetContextBlock = null;
	private WidgetSelectValueControlContext _selectValueControlContext = null;

	public WidgetContextManager(JSONObject widgetContextJSON) {
		_widgetContextJSON = widgetContextJSON;
		_genericWidgetContextBlock = (JSONObject)_widgetContextJSON.get(_ppWidgetContext);
	}
	
	/**
	 * Checks only that the block is present, not what it contains.
	 */
	public static boolean isValid(JSONObject widgetContext) {
		JSONObject genericContext = (JSONObject)widgetContext.get(_ppWidgetContext);
		
		if (genericContext == null) {
			return false;
		}		
		return true;
	}

	public boolean containsRangeSpec() {
		return _genericWidgetContextBlock.get("ranges") != null && !((JSONObject)_genericWidgetContextBlock.get("ranges")).isEmpty();
	}
	
	public boolean containsValueSpec() {
		return _genericWidgetContextBlock.get("values") != null && !((JSONObject)_genericWidgetContextBlock.get("values")).isEmpty();
	}
	
	public String getFirstItemName() {
		return getItemName(0);
	}
	
	/**
	 * Uses values, else ranges, else the whole block, and returns the key at position i in that
	 * object's iteration order. Example: with i=1, the first entry decrements i to 0 and the
	 * second to -1, so the second key is returned. A negative i returns the first key, and an i
	 * past the last entry returns null.
	 */
	public String getItemName(int i) {
		JSONObject genericContext_values = (JSONObject)_genericWidgetContextBlock.get("values");
		
		if( genericContext_values == null ) {
			genericContext_values  = (JSONObject)_genericWidgetContextBlock.get("ranges");
		}
		if( genericContext_values == null ) {
			genericContext_values  = _genericWidgetContextBlock;
		}
		
		Iterator<Map.Entry<String, String>> entries = genericContext_values.entrySet().iterator();
		while(entries.hasNext()) {
			Map.Entry<String, String> entry = entries.next();
			if (--i < 0) {
				return entry.getKey();
			}
		}	
		return null;
	}
	
	
	
	public boolean isEmptyValuesSet() {
		return _genericWidgetContextBlock == null || _genericWidgetContextBlock.size() == 0;
	}
	
	// Currently there is no assumed limit to the number of discrete values returned.
	public List<String> getGenericContextDiscreteValues(String name) {
		List<String> values = null;
		JSONObject genericContext_values = (JSONObject)_genericWidgetContextBlock.get("values");
		
		if( genericContext_values != null ) {
			
			values = new ArrayList<String>();
		    // Get all items in the genericContext section
			
			Set<Map.Entry<String, JSONArray>> genericContextItems = genericContext_values.entrySet(); 
			
			for( Map.Entry<String, JSONArray> genericContextItem : genericContextItems ) {
				
				if( name.equals(genericContextItem.getKey()) ) {
					
					JSONArray arrayOfValues = genericContextItem.getValue();
					
					for( int v = 0; v < arrayOfValues.size(); v++ ) {
						String jsonValuesEntry = (String)arrayOfValues.get(v);
						values.add(jsonValuesEntry);
					}
				}
			}
		}
		return values;
	}
		
	/**
	 * Returns the range array stored under itemName, or null if there is no ranges block or no
	 * such key.
	 */
	private JSONArray getRangeItem(String itemName) {
		
		JSONObject genericContext_ranges = (JSONObject)_genericWidgetContextBlock.get("ranges");
	
		if( genericContext_ranges != null ) {
			
			Set<Map.Entry<String, JSONArray>> genericContextItems = genericContext_ranges.entrySet(); 
			
			for( Map.Entry<String, JSONArray> genericContextItem : genericContextItems ) {
				
				if( itemName.equals(genericContextItem.getKey()) ) {
					return genericContextItem.getValue();
				}
			}
		}
		return null;
	}
	
	// At the moment only the first range is returned in a range set - 
	// if support of range sets occurs, then returing a RangeValue object
	// will to be changed to return an array of RangeValue objects.
	public RangeValue getRangeValue(String name) {
		
		JSONArray jsonRangeItem = getRangeItem(name);
		if( jsonRangeItem != null && jsonRangeItem.size() > 0) {
		

			RangeValue range = new RangeValue();
			
			// For now grab the 1st simple range
			
			JSONObject simpleRange = (JSONObject)jsonRangeItem.get(0);
			
			
			Object min = simpleRange.get("min");
			String sMin = min != null ? min.toString() : null;
			if( sMin != null ) {
				range.setMin(sMin);
				String sMinDisplay = (String)simpleRange.get("minDisplay");
				if( sMinDisplay != null ) {
					range.setMinDisplay(sMinDisplay);
				}
			}
			
			Object max = simpleRange.get("max");
			String sMax = max != null ? max.toString() : null;
			if( sMax != null ) {
				range.setMax(sMax);
				String sMaxDisplay = (String)simpleRange.get("maxDisplay");
				if( sMaxDisplay != null ) {
					range.setMaxDisplay(sMaxDisplay);
				}
			}
		
			range.setValueType((String)simpleRange.get("valuetype"));
			return range;
		}
		
		return null;
	}	
	
	public static boolean isSelectValueControlContext(JSONObject widgetContext) {
		return WidgetContextManager.isValid(widgetContext) && WidgetSelectValueControlContext.getBlock(widgetContext) != null;
	}
	
	/**
	 * The context is cached once a block is found. While the block is missing, null is returned,
	 * and a later call checks again.
	 */
	public WidgetSelectValueControlContext getSelectValueControlContext() {
		JSONObject selectValueControlBlock = WidgetSelectValueControlContext.getBlock(_widgetContextJSON);
		if (_selectValueControlContext == null && selectValueControlBlock != null) {
			_selectValueControlContext = new WidgetSelectValueControlContext(selectValueControlBlock);
		}
		
		return _selectValueControlContext;
	}

}
