package com.norbevia.rap.actions;

/**
 * This class is used to keep and retrieve label information.
 * Labels will be retrived using item names on a report.
 * Item name is fixed and will be same as layout element and item id 
 * mainly it will be used to get unique label in case of dimensional reports 
 */

public class ItemLabel {
	
	private String _label =  null;
	private String _name = null;

	public ItemLabel (String name){
		this._name = name;
		this._label = null;;
	}

	public void setLabel(String label){
		_label = label;
	}

	public String getName(){
		return _name;
	}

	public String getLabel(){
		return _label;
	}
	
	/**
	 * True only once a label is set that differs from the name. A label equal to the name is not
	 * customized.
	 */
	public boolean labelIsCustomized() {
		return _label != null && !_name.equals(_label);
	}
}
