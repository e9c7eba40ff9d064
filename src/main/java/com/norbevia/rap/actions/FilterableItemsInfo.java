/*
 * Keeps the filterable items of a report, one per name, and writes them as JSON split into visible
 * and invisible arrays. Each item's range and visible flags are fixed by the first add for that
 * name. Later adds only update the label, and only while it is not customized. Both arrays, and
 * getItemLabels, follow HashMap iteration order rather than insertion order.
 */
package com.norbevia.rap.actions;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class FilterableItemsInfo 
{
	private HashMap<String, FilterableItemInfo> _filterableItemInfoMap = null;

	public FilterableItemsInfo() 
	{
		initialize();
	}
	
	private void initialize()
	{
		_filterableItemInfoMap = new HashMap<String, FilterableItemInfo>();
	}

	public List<ItemLabel> getItemLabels()
	{
		List<ItemLabel> result = new ArrayList<ItemLabel>();
		// The returned list holds the items' own ItemLabel objects, so changes made through it
		// change what appendJSON writes.
		for (FilterableItemInfo fi : _filterableItemInfoMap.values())
		{
			result.add(fi._itemLabel);
		}
		return result;
	}
	
	public class FilterableItemInfo 
	{
		String _name = null;
		ItemLabel _itemLabel = null;
		
		boolean _visible = false;
		

		boolean _isModel = false;
		boolean _isRange = false;
		
		FilterableItemInfo(String name, boolean isRange, boolean visible) 
		{
			_name = name;
			_itemLabel = new ItemLabel(_name);
			_visible = visible;
			_isRange = isRange;
		}
		
		public void setLabel(String label)
		{
			_itemLabel.setLabel(label);
		}
		
		public boolean labelIsCustomized()
		{
			return _itemLabel.labelIsCustomized();
		}
		
		public void setIsModel(boolean value)
		{
			_isModel = value;
		}
		
		public boolean isVisible()
		{
			return _visible;
		}
		
		public void appendJSON(JSONArray items, FilterableItemInfo fii) 
		{
			JSONObject filterableItem = new JSONObject();
			filterableItem.put("name", _name);
			// The label, model and range keys are written only when set, so a plain item writes
			// just its name.
			if(_itemLabel.getLabel() != null) filterableItem.put("label", _itemLabel.getLabel());
			if(_isModel) filterableItem.put("model", Boolean.TRUE);
			if(_isRange) filterableItem.put("range", Boolean.TRUE);
			
			items.add(filterableItem);
		}
	}
	
	public FilterableItemInfo add(String name, String label, boolean isRange, boolean visible)
	{
		// Duplicate names reuse the existing entry; the isRange and visible arguments are ignored
		// for it.
		FilterableItemInfo item = _filterableItemInfoMap.get(name);
		if(item == null) 
		{
			item = new FilterableItemInfo(name, isRange, visible);
			_filterableItemInfoMap.put(name,item);
		}
		
		// A customized label is never overwritten
		if(label!= null && !item.labelIsCustomized()) item.setLabel(label);
		
		return item;
	}
	
	
	public void appendJSON(StringBuilder JSON) 
	{
		Collection<FilterableItemInfo> filterableItems = _filterableItemInfoMap.values();
		
		JSONObject filterableItemsJSON = new JSONObject();
		JSONObject filterableItemsJSONContents = new JSONObject();
		filterableItemsJSON.put("filterableItems", filterableItemsJSONContents);
		
		JSONArray visibleItems = new JSONArray();
		JSONArray invisibleItems = new JSONArray();		
		filterableItemsJSONContents.put("visible", visibleItems);	
		filterableItemsJSONContents.put("invisible", invisibleItems);	
		
		for (FilterableItemInfo filterableItem : filterableItems) 
		{
			// Two passes split the items by visibility; appendJSON appends one JSON object to the
			// builder and adds nothing before or after it.
			if (filterableItem.isVisible()) 
				filterableItem.appendJSON(visibleItems, filterableItem);
		}
		
		for (FilterableItemInfo filterableItem : filterableItems) 
		{
			if (!filterableItem.isVisible()) 
				filterableItem.appendJSON(invisibleItems, filterableItem);
		}

		JSON.append(filterableItemsJSON.toString());
	}

}
