/*
 * Collects what the client needs to know about one data container, named by its layout ID, and
 * turns it into a single JSON object string. Callers fill it piece by piece through the add and
 * set methods, whose lists and map are created only on first use, then call toJSON once everything
 * is gathered. toJSON writes each section only when its backing field is non-null or its flag is
 * true, so an instance with nothing added yields just the container member. Several members are
 * spliced in as raw JSON text, so the strings handed to those setters must already be valid JSON
 * fragments.
 */
package com.norbevia.rap.actions;

import com.norbevia.rap.utility.JSONUtility;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * DataContainerInfo class.
 * <p>
 * An instance of the DataContainerInfo class is used to store various properties of
 * different status values within a particular data container.
 */
public class DataContainerInfo {

	// Here we keep the essential data necessary to describe a container - in
	// this case it's primarily the filter information array.
	private String _layoutID = null;

	/**
	 * The layout ID becomes the container member, which toJSON always writes first.
	 */
	public DataContainerInfo(String layoutID) {
		_layoutID = layoutID;
	}

	private ArrayList<FilterInfo> _filterInfoList = null;
	private ArrayList<SlicerInfo> _slicerInfoList = null;
	private ArrayList<ItemInfo> _itemInfoList = null;
	private ArrayList<DrillabilityInfo> _drillabilityInfoList = null;
	/**
	 * Sort entries keyed by item name; a second SortInfo with the same key replaces the first, so
	 * at most one sort per item is kept.
	 */
	private HashMap<String,SortInfo> _sortInfoMap=null;
	private boolean _promptWidget = false; // by default, assume not a prompt
											// widget
	private String _displayTypeId = null;
	private Set<String> _possibleDisplayTypeIds = null;
	private String _recommendedDisplayTypes = null;
	private String _recommendedDisplayVariations = null;
	private boolean _recommendedDisplayTypesEnabled = false;
	private String _parentContainerName = null;

	public void addFilterInfo(FilterInfo fi) {
		if (_filterInfoList == null)
			_filterInfoList = new ArrayList<FilterInfo>();
		_filterInfoList.add(fi);
	}

	public void addSlicerInfo(SlicerInfo si) {
		if (_slicerInfoList == null)
			_slicerInfoList = new ArrayList<SlicerInfo>();
		_slicerInfoList.add(si);
	}

	public void addDrillabilityInfo(DrillabilityInfo di) {
		if (_drillabilityInfoList == null)
			_drillabilityInfoList = new ArrayList<DrillabilityInfo>();
		_drillabilityInfoList.add(di);
	}

	public void addItemInfo(ItemInfo ii) {
		if (_itemInfoList == null)
			_itemInfoList = new ArrayList<ItemInfo>();
		_itemInfoList.add(ii);
	}

	public void setPromptWidget(boolean value) {
		_promptWidget = value;
	}

	public SortInfo addSortInfo(SortInfo si) {
		if (_sortInfoMap == null)
			_sortInfoMap = new HashMap<String,SortInfo>();

        // When sorting is set and references exist, the key is the first reference's item, so the
        // reference list must hold at least one entry; otherwise the sort item itself is the key.
        // The same SortInfo is returned to the caller.
        if(si._setSorting && si._sortReferences != null) {

			_sortInfoMap.put(si._sortReferences.get(0)._referenceItem,si);
        } else
        {
			_sortInfoMap.put(si._sortItem,si);
        }
		return si;
	}
	
	/**
	 * Counts distinct keys, not calls: two adds for the same item give 1.
	 */
	public int getSortInfoCount() {
		if (_sortInfoMap != null)
			return _sortInfoMap.size();
		else
			return 0;
	}

	/**
	 * Raw JSON member text spliced in after a comma, so it must be one or more key: value pairs
	 * without surrounding braces.
	 */
	private String _lockedFilterInfo = null;

	public void setLockedFilterInfo(String lockedFilterSpecAsJSON) {
		_lockedFilterInfo = lockedFilterSpecAsJSON;
	}
	
	public void setParentContainerName(String parentContainerName) {
		_parentContainerName = parentContainerName;
	}
	
	private List<String> _dynamicDataFilterDescriptors = null;
	
	/**
	 * The first list is kept by reference, not copied, so later calls append into the caller's own
	 * list.
	 */
	public void setDynamicDataFilterDescriptors(List<String> dynamicDataFilterDescriptors) {
		if (_dynamicDataFilterDescriptors != null) {
			_dynamicDataFilterDescriptors.addAll(dynamicDataFilterDescriptors);
		} else {
			_dynamicDataFilterDescriptors = dynamicDataFilterDescriptors;
		}
	}

	public String toJSON() throws IOException {
		StringBuilder JSON = new StringBuilder();
		
		JSON.append("{\"container\": \"");
		JSON.append(JSONUtility.javascriptencode(_layoutID));
		JSON.append("\"");
		
		if (_parentContainerName != null) {
			JSON.append(", \"parentContainer\": \"");
			JSON.append(JSONUtility.javascriptencode(_parentContainerName));
			JSON.append("\"");
		}
		
		
		if (_sortInfoMap != null) {
			boolean first = true;
			// Values come out in HashMap order, so sort entries in the output need not follow the
			// order they were added.
			Collection<SortInfo> sortInfoList = _sortInfoMap.values();
		
			JSON.append(", \"sort\": [");			
			for (SortInfo sortInfo : sortInfoList) {	
				
				if (!first) {
					JSON.append(",");
				}
				first = false;
				JSON.append(sortInfo.createJSON().toString());
			}
			JSON.append("]");			
		}

		// Filters and slicers share one filter array, filters first; entries whose createJSON
		// returns null are skipped, and the member is left out if nothing remains.
		if (_filterInfoList != null || _slicerInfoList != null) {
			JSONArray filterArray = new JSONArray();
			
			if (_filterInfoList != null) {
				for (FilterInfo filterInfo : _filterInfoList) {
					JSONObject filterJSON = filterInfo.createJSON();
					if (filterJSON != null) {
						filterArray.add(filterJSON);
					}
				}
			}
			if (_slicerInfoList != null) {
				for (SlicerInfo slicerInfo : _slicerInfoList) {
					JSONObject slicerJSON = slicerInfo.createJSON();
					if (slicerJSON != null) {
						filterArray.add(slicerJSON);
					}
				}
			}
			if (filterArray.size() > 0) {
				JSON.append(", \"filter\": ");
				JSON.append(filterArray.toString());
			}
		}

		if (_lockedFilterInfo != null) {
			JSON.append(", ");
			JSON.append(_lockedFilterInfo);
		}

		if (_dynamicDataFilterDescriptors != null) {
			boolean first = true;
			JSON.append(", \"sliders\": [");
			// Each descriptor is appended verbatim, so each must already be valid JSON.
			for (String descriptor : _dynamicDataFilterDescriptors) {
				if (!first) {
					JSON.append(",");
				}
				first = false;
				JSON.append(descriptor);
			}
			JSON.append("]");
		}
		
		if (_drillabilityInfoList != null) {
			boolean first = true;
			JSON.append(", \"drillability\": [");
			for (DrillabilityInfo drillabilityInfo : _drillabilityInfoList) {
				if (!first) {
					JSON.append(",");
				}
				first = false;
				drillabilityInfo.appendJSON(JSON);
			}
			JSON.append("]");
		}

		if (_itemInfoList != null) {
			boolean first = true;
			JSON.append(", \"itemInfo\": [");
			for (ItemInfo itemInfo : _itemInfoList) {
				if (!first) {
					JSON.append(",");
				}
				first = false;
				itemInfo.appendJSON(JSON);
			}
			JSON.append("]");
		}

		if (_promptWidget)
			JSON.append(", \"promptWidget\": true");

		// Type IDs follow the Set's iteration order, and they and displayTypeId are quoted but not
		// passed through javascriptencode, unlike the container and parent names.
		if (_possibleDisplayTypeIds != null) {
			JSON.append(", \"possibleDisplayTypes\": [");
			boolean first = true;
			for (String id : _possibleDisplayTypeIds) {
				if (!first) {
					JSON.append(",");
				}
				first = false;
				JSON.append( "\"" +id + "\"");
			}
			JSON.append("]");
		}

		if (_displayTypeId != null)
			JSON.append(", \"displayTypeId\":\"" + _displayTypeId + "\"");
		
		// Written only when true, and then as the string "true" rather than a JSON boolean.
		if (_recommendedDisplayTypesEnabled)
			JSON.append(", \"suggestedDisplayTypesEnabled\":\"" + _recommendedDisplayTypesEnabled + "\"");
		
		// Variation groups and suggested types are appended as raw JSON text.
		if (_recommendedDisplayVariations != null)
			JSON.append(", \"variationGroups\":" + _recommendedDisplayVariations);

		if (_recommendedDisplayTypes != null)
			JSON.append(", \"suggestedDisplayTypes\":" + _recommendedDisplayTypes);

		// For layout ID L1 with a prompt widget and nothing else, the result is {"container":
		// "L1", "promptWidget": true}.
		JSON.append("}");

		return JSON.toString();
	}
	
	public void setDisplayTypeId(String id)  {
		_displayTypeId = id;
	}
	
	public String getDisplayTypeId() {
		return _displayTypeId;
	}
	
	public void setPossibleDisplayTypeIds(Set<String>  ids)  {
		_possibleDisplayTypeIds = ids;
	}
	
	public Set<String> getPossibleDisplayTypeIds()  {
		return _possibleDisplayTypeIds;
	}	
	
	public void setRecommendedDisplayTypes(String RecommendedDisplayTypes) {
		_recommendedDisplayTypes = RecommendedDisplayTypes;
	}
	
	public String getRecommendedDisplayTypes() {
		return _recommendedDisplayTypes;
	}
	
	public void setRecommendedDisplayVariations(String recommendedDisplayVariations) {
		_recommendedDisplayVariations = recommendedDisplayVariations;
	}
	
	public String getRecommendedDisplayVariations() {
		return _recommendedDisplayVariations;
	}
	
	public void setRecommendedDisplayTypesEnabled(boolean recommendedDisplayTypesEnabled) {
		_recommendedDisplayTypesEnabled = recommendedDisplayTypesEnabled;
	}
	
	public boolean getSuggestedDisplayTypesEnabled() {
		return _recommendedDisplayTypesEnabled;
	}
}
