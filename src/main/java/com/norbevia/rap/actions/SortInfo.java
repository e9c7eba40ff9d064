/*
 * Builds the JSON sort description for one item. Callers construct it with the item, optionally
 * set a label, descending order, sort-by-items mode or references, and then call createJSON.
 * Without references, the item itself goes under valuesOf for a list or under labels otherwise.
 * With references, their JSON array goes under byItems or valuesOf, depending on the sort-by-items
 * flag.
 */
package com.norbevia.rap.actions;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;

public class SortInfo {
	
	protected String _sortItem = null;		// will be the query item artifical name
	protected String _sortLabel = null;
	public boolean _setSorting = false;
	public boolean _sortByItems = false;
	private  boolean _isList = false;
	private boolean _ascending = true;
	
	/**
	 * Stays null until the first add call. createJSON relies on that null to choose the layout
	 * without references.
	 */
	protected ArrayList<SortReference> _sortReferences = null;
	
	public SortInfo(	String item, boolean setSorting, boolean isList) {
		_sortItem = item;
		_setSorting = setSorting;
		_isList = isList;
	}
	
	public void setLabel(String label) {
		_sortLabel = label;
	}
	
	public void setDescending() {
		_ascending = false;
	}
	
	public void setSortByItems() {
		_sortByItems = true;
	}
	
	public void addSortByValue( String item, boolean ascending, boolean isDataItemName ) {
		
		if( _sortReferences == null ) {
			_sortReferences = new ArrayList<SortReference>();
		}
		
		SortReference newSortRef = new SortReference(item, ascending, isDataItemName);
		_sortReferences.add(newSortRef);
	}

	/**
	 * Works like addSortByValue, but always marks the reference as a data item name.
	 */
	public void addSortByItem( String item, boolean ascending) {
		
		if( _sortReferences == null ) {
			_sortReferences = new ArrayList<SortReference>();
		}
		
		SortReference newSortRef = new SortReference(item, ascending, true);
		_sortReferences.add(newSortRef);
	}
	
	public ArrayList<SortReference> getSortReferences() {
		return _sortReferences;
	}
	
	public static class ReportInfoJSON {
		public static final String valuesOf	= "valuesOf";
		public static final String byItems	= "byItems";
		public static final String labels	= "labels";
		public static final String itemLabel = "itemLabel";
		public static final String order	= "order";
		public static final String setSorting = "setSorting";
		public static final String descending = "descending";
		public static final String ascending  = "ascending";
	}
	
	public JSONObject createJSON() {
		
		JSONObject SortInfoJSON = new JSONObject();
		
		// if there are no references then use the sort item and set to value or labels
		//
		if( _sortReferences == null ) {
			if( _isList ) {
				SortInfoJSON.put(ReportInfoJSON.valuesOf, _sortItem);
			}
			else {
				SortInfoJSON.put(ReportInfoJSON.labels, _sortItem);
			}
		}
		else {
			// else there are references so update the JSON to have the sort references array
			JSONArray SortRefArray = new JSONArray();
			Iterator<SortReference> sortRefItt = _sortReferences.iterator();
			while( sortRefItt.hasNext() ) {
				SortReference currRef = sortRefItt.next();
				SortRefArray.add(currRef.createJSON());
			}
			
			// if sorting by item then put on the byItems JSON
			if( _sortByItems ) {
				if( _isList ) {
				   SortInfoJSON.put(ReportInfoJSON.valuesOf, _sortItem);
				}
				else {
				   SortInfoJSON.put(ReportInfoJSON.labels, _sortItem);
				}
				SortInfoJSON.put(ReportInfoJSON.byItems, SortRefArray);
			}
			// else put it on valuesOf as the references are for sort values
			else {
				SortInfoJSON.put(ReportInfoJSON.valuesOf, SortRefArray);
		    }
		}	
		// if ascending 
		if( _ascending ) {
			SortInfoJSON.put( SortInfo.ReportInfoJSON.order, ReportInfoJSON.ascending );
		}
		else {
			SortInfoJSON.put( SortInfo.ReportInfoJSON.order, ReportInfoJSON.descending );
		}
		
		// Create item label
		if(_sortLabel != null && !_sortLabel.equals(_sortItem) )
			SortInfoJSON.put(SortInfo.ReportInfoJSON.itemLabel, _sortLabel );

		// The key is added only when true, so a reader sees its absence as no set sorting.
		if( _setSorting ) {
			SortInfoJSON.put(ReportInfoJSON.setSorting, Boolean.TRUE);
		}

		return SortInfoJSON;
	}

}
