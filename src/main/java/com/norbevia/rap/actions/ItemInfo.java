/*
 * Holds the properties of one report item given to the constructor and writes them as one JSON
 * object onto a caller's StringBuilder. appendJSON always writes item, numeric, canExpand and
 * alwaysCanExpandCollapse, and adds each other key only when its value carries information.
 * Expanded members are written as a nested object built by getSetExpandMemberMUNs.
 */
package com.norbevia.rap.actions;

import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.util.List;

public class ItemInfo 
{
	String 			_itemName = null;
	String 			_itemLabel = null;
	String 			_numericFlagValue = null;
	String 			_isSingleMember = null;
	List<String> 	_setExpandMemberList = null;
	boolean 		_canExpand = false;
	boolean 		_alwaysCanExpandCollapse = false;
	boolean			_isRSDrillParent = false; //if line item is report studio Drill Parent   
	boolean			_hierarchyHasExpandedMembers = false; //if line item has expanded members   
	String 			_hun = null;
	String 			_dimensionName = null;
	String 			_queryName = null;

	public ItemInfo(String itemName, String itemLabel, String numericFlagValue, String isSingleMember, List<String> expandedMembersList, boolean bCanExpand, 
			 boolean bAlwaysCanExpandCollapse, boolean bIsDrillParent, boolean bHierarchyHasExpandedMembers, 
			String sHUN, String sDimensionName, String sQueryName)
	{
		_itemName = itemName;
		_itemLabel = itemLabel;
		_numericFlagValue = numericFlagValue;
		_isSingleMember = isSingleMember;
		_setExpandMemberList = expandedMembersList;
		_canExpand = bCanExpand;
		_alwaysCanExpandCollapse = bAlwaysCanExpandCollapse;
		_isRSDrillParent = bIsDrillParent;
		_hierarchyHasExpandedMembers = bHierarchyHasExpandedMembers;
		_hun = sHUN;
		_dimensionName = sDimensionName;
		_queryName = sQueryName;
	}

	public void appendJSON(StringBuilder JSON) throws IOException
	{
		JSONObject itemJSON = new JSONObject();

		itemJSON.put("item",_itemName);
		
		// The label is written only when it is set and differs from the name: for name "Revenue",
		// label "Revenue" or null omits itemLabel.
		if (_itemLabel != null && !_itemLabel.equals(_itemName)) {
			itemJSON.put("itemLabel",_itemLabel);
		}
		
		itemJSON.put("numeric",_numericFlagValue);
		
		// "single" is only written when its value is known
		if (!_isSingleMember.equals("unknown")){
			itemJSON.put("single",_isSingleMember);
		}		
		
		// A null or empty list omits expandedMembers rather than writing an empty object.
		if (_setExpandMemberList != null && _setExpandMemberList.size() > 0) {
			itemJSON.put("expandedMembers",getSetExpandMemberMUNs());
		}

		itemJSON.put("canExpand",new Boolean(_canExpand));
		
		itemJSON.put("alwaysCanExpandCollapse",new Boolean(_alwaysCanExpandCollapse));
		
		// These two flags are written only when true, so a reader treats a missing key as false.
		if(this._isRSDrillParent)
			itemJSON.put("isRSDrillParent",new Boolean(this._isRSDrillParent));
			
		if(this._hierarchyHasExpandedMembers)	
			itemJSON.put("hierarchyHasExpandedMembers",new Boolean(true));
		
		// hun, dimensionName and queryName are each skipped when null or empty.
		if (_hun != null  &&  _hun.length() > 0)
			itemJSON.put("hun", _hun);
		
		if (_dimensionName != null  &&  _dimensionName.length() > 0)
			itemJSON.put("dimensionName", _dimensionName);
		
		if (_queryName != null  &&  _queryName.length() > 0)
			itemJSON.put("queryName", _queryName);

		// The serialized text is appended after whatever the builder already holds, and any
		// IOException from serialize passes to the caller.
		JSON.append(itemJSON.serialize());
	}
	
	/**
	 * Each member string becomes a key with value true, so duplicates collapse: ["a","b","a"]
	 * gives {"a":true,"b":true}.
	 */
	private JSONObject getSetExpandMemberMUNs()
	{
        JSONObject munsJSON = new JSONObject();
		for (String eMUN : _setExpandMemberList)
		{
	        munsJSON.put(eMUN, new Boolean(true) );
		}
		return munsJSON;
	}
	
}
