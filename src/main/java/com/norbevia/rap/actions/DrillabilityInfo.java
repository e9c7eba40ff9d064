/*
 * Carries one item's drill flags and writes them as a JSON object into a shared builder;
 * DataContainerInfo.toJSON calls it once per entry in its drillability list.
 */
package com.norbevia.rap.actions;

import com.norbevia.rap.utility.JSONUtility;

public class DrillabilityInfo
{
	String _itemName = null;
	boolean _drillDownDisabled = false;
	boolean _drillUpDisabled = false;
	boolean _useServerDrillFlags = false;
	boolean _leaf = false;
	boolean _drillUpToRootDisabled = false;
        private boolean _isIsolated = false;
	
	public DrillabilityInfo( String itemName, boolean drillDownDisabled, boolean drillUpDisabled, boolean useServerDrillFlags, boolean leaf, boolean isIsolated )
	{
		_itemName = itemName;
		_drillDownDisabled = drillDownDisabled;
		_drillUpDisabled = drillUpDisabled;
		_useServerDrillFlags = useServerDrillFlags;
		_leaf = leaf;
        this._isIsolated = isIsolated;
	}
	
	/**
	 * Appends to the caller's builder with no leading separator, so the caller inserts commas.
	 * Flags appear only when true, so item Year with only leaf set gives { "item": "Year", "leaf":
	 * true}.
	 */
	public void appendJSON(StringBuilder JSON)
	{
		JSON.append("{ \"item\": \"");
		JSON.append(JSONUtility.javascriptencode(_itemName));
		JSON.append("\"");
		if (_drillDownDisabled)
			JSON.append(", \"disableDown\": true");
		if (_drillUpDisabled)
			JSON.append(", \"disableUp\": true");
		if (_useServerDrillFlags)
			JSON.append(", \"srvrDrill\": true");
		if (_leaf)
			JSON.append(", \"leaf\": true");
        if (_isIsolated)
            JSON.append(", \"isolated\" : true");
		JSON.append("}");
	}
}
