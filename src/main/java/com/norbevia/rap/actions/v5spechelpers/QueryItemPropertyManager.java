/*
 * Applies client context data to the selection data items of one query, using a metadata table and
 * a context data table passed as the action arguments "md" and "cd". ClientContextData parses both
 * tables, drops the non-fact metadata entries of items with mixed usage, and groups each item's
 * metadata entry with its context entries in a ContextSummaryRecord keyed "queryName.itemName".
 * apply merges each data item's record into the properties already saved on that item and saves
 * them back. localizeItemLabels separately requests translated labels, query by query.
 */
package com.norbevia.rap.actions.v5spechelpers;

import com.norbevia.rap.actions.ActionEnv;
import com.norbevia.rap.actions.CCLDbTypesInfo;
import com.norbevia.rap.actions.ItemLabel;
import com.norbevia.rap.actions.v5requestcreators.V5LocalizedNamesRequest;
import com.norbevia.rap.exceptions.ActionException;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.Element;

public class QueryItemPropertyManager {
	
	/**
	 * Supplies the action arguments, the locale and the service request manager.
	 */
	protected ActionEnv _env = null;
	private V5Query	_query = null;
	
	// Construction
	public QueryItemPropertyManager(ActionEnv env, V5Query query) {
	
		this._env = env;
		this._query = query;
	
	}

	// Apply the client context summary to the dataItem nodes (well, set it as a BUX property)
	public void apply(boolean temporary) throws ActionException {
		
		// Collect the data items of the query's selection
		String queryName = _query.getQueryName();
		List<Element> dataItems = V5X.selectNodes(_query.getQueryElement(), "//V5X//CHILD", "selection", "dataItem");
		// The context summary is rebuilt from the action arguments on each call. When md or cd is
		// missing or fails to parse, no data item is changed.
		if (!_clientContextData.initializeClientContextSummary()) {
			return;
		}
		
		//loop through the data items
		for (Element dataItem : dataItems) {
			
			String rdiName = dataItem.attributeValue("name");
			
			// The key matches the one built from the metadata entry's query and item names. A data
			// item without a record keeps its attribute unchanged.
			ContextSummaryRecord contextSummaryRecord = getContextSummaryRecord(queryName, rdiName);
			if (contextSummaryRecord != null) {
			
				QueryItemProperties props = new QueryItemProperties();
				// Loading first keeps saved values that the context does not set, such as captions
				// and MUN. The boolean result is ignored, so an item with no attribute starts from
				// defaults.
				props.loadJSONXMLAttribute(dataItem);
				props.setItemName(rdiName);
				// Usage and model item are replaced even when the record has none, which can clear
				// them to null.
				props.setUsage(contextSummaryRecord.getUsage());
				props.setModelItem(contextSummaryRecord.getModelItem());
				
				if (!QueryItemProperties.usageFact.equals(props.getUsage())) {
				
					// Never overwrite a properly defined measure or measure dimension (usage = 2)
				    props._hun = contextSummaryRecord.getHun();
				    props._dun = contextSummaryRecord.getDun();
		        
				    // Dimensionality follows the count of context entries that have a member key.
				    // Example: three such entries with drill level 2 give set, and with level 1
				    // give dimensional. No entries and no HUN give basicValue, while no entries
				    // but a HUN keep the loaded dimensionality.
				    int munCount = contextSummaryRecord.getMunCount();
				    if (munCount > 1) {
				    	if (contextSummaryRecord.canDrillDown()) {
				    		props._dimensionality = QueryItemProperties.Dimensionality.set;
				    	}
				    	else {
				    		props._dimensionality = QueryItemProperties.Dimensionality.dimensional;
				    	}
				    }
				    else if (munCount == 1) {
				    	props._dimensionality = QueryItemProperties.Dimensionality.dimensional;
				    }
				    else if (props._hun == null){
				   		props._dimensionality = QueryItemProperties.Dimensionality.basicValue;
				    }

			        // an item with a model item is marked as non numeric
			        if (contextSummaryRecord.getModelItem() != null) {
			        	
			        	// With no model item and a non-numeric or absent dtype, the loaded numeric
			        	// flag is kept.
			        	props.setNumeric(false);
				    }
			        else if (contextSummaryRecord.isNumericDType()) {
			        	props.setNumeric(true);
			        }
				    
			        // a basic or unknown value is marked as datetime if it has a date/time type or date/time context values
			        if (props._dimensionality == QueryItemProperties.Dimensionality.basicValue || props._dimensionality == QueryItemProperties.Dimensionality.unknown) {
				    	// Tests the dimensionality as it stands after the step above, so an item
				    	// that is dimensional or a set is not flagged as date/time here.
				    	if (contextSummaryRecord.isDateTime() || contextSummaryRecord.hasDateTimeValues()) {
				    		props.setDateTime(true);
				    	}
				    }
				}
			    
			    // Fact items are saved too, so their new usage and model item reach the attribute.
			    props.saveJSONXMLAttribute(dataItem, temporary);
			}
		}
	}
	
	// Localize translatable data items
	public void localizeItemLabels(List<ItemLabel> itemLabelsToTranslate) throws ActionException{
		
		if (itemLabelsToTranslate.size() == 0) {
			return;
		}
		
		// Nothing to do without a query element
		if (_query == null || _query.getQueryElement() == null) {
			return;
		}
		Document report = _query.getQueryElement().getDocument();
		// Returns early when V5SpecHelper.compareLocales returns true for the environment locale
		// and the report's expressionLocale.
		if (V5SpecHelper.compareLocales(_env.getLocale(), report.getRootElement().attributeValue("expressionLocale"),true)) {
			return;
		}
		
		// Request translated labels query by query until every item is processed
		HashSet<String> processedItems = new HashSet<String>();
		// Each query in the report gets its own localized-names request. Names translated for an
		// earlier query are not requested again, and the loop stops once the count of translated
		// names equals the list size. Customized labels are never requested.
		List<Element> queries = V5Query.getQueryNodes(report.getRootElement());
		for (Element query : queries) {
			V5Query v5Query = new V5Query(query, query.attributeValue("name"));
		
			if (processedItems.size() == itemLabelsToTranslate.size()) {
				return;
			}
			
			V5LocalizedNamesRequest localizedNamesRequest = new V5LocalizedNamesRequest(_env, v5Query);
			
			for (ItemLabel itemLabel : itemLabelsToTranslate) {
				if (!processedItems.contains(itemLabel.getName()) && !itemLabel.labelIsCustomized()) {
					localizedNamesRequest.addItem(itemLabel.getName());
				}
			}
			if (localizedNamesRequest.hasItems()) {
				// On success, every label whose name appears in the results takes the translated
				// text and counts as processed.
				if (localizedNamesRequest.execute(_env.getRapServiceRequestManager())){
					for (ItemLabel label : itemLabelsToTranslate) {
						String translatedLabel = (String) localizedNamesRequest.getResults().get(label.getName());
						if (translatedLabel != null){
							label.setLabel(translatedLabel);
							processedItems.add(label.getName());
						}
					}
				}
			}
		}
	}
		
	
	/**
	 * Client Context Data
	 * This class loads and stores
	 * 1. the metadata table
	 * 2. the client data table
	 * 3. the context summary map (query item name, context summary)
	 */
	class ClientContextData {
		
		/**
		 * Entries with an "r" value describe items. The "q" value of such an entry is the key of
		 * another entry whose own "q" value is the query name.
		 */
		protected JSONObject _mdTable = null;
		private  JSONObject _cdTable = null;
		/**
		 * Created on first use; while it is null, getContextSummaryRecord finds no record for any
		 * item.
		 */
		protected HashMap<String, ContextSummaryRecord> _contextSummaryMap = null;
		private HashMap<String, String> _metadataTableKeyToNameKeyMap = new HashMap<String, String>();

		/**
		 * A later metadata entry with the same name key replaces the earlier record.
		 */
		private void addContextSummaryRecord(String mdKey) {
			
			String nameKey = _metadataTableKeyToNameKeyMap.get(mdKey);
			if (_contextSummaryMap == null) {
				_contextSummaryMap = new HashMap<String, ContextSummaryRecord>();
			}
			
			ContextSummaryRecord contextSummaryRecord = new ContextSummaryRecord(_mdTable, mdKey);
			_contextSummaryMap.put(nameKey, contextSummaryRecord);
		}
		
		/**
		 * A context entry is attached only when a record exists under its metadata key's name key;
		 * otherwise it is dropped.
		 */
		private void addContextSummaryValue(String mdKey, JSONObject cdEntry) {
			
			String nameKey = _metadataTableKeyToNameKeyMap.get(mdKey);
			if (_contextSummaryMap == null) {
				_contextSummaryMap = new HashMap<String, ContextSummaryRecord>();
			}
			
			ContextSummaryRecord contextSummaryRecord = _contextSummaryMap.get(nameKey);
			if (contextSummaryRecord != null) {
				contextSummaryRecord.addCDEntry(cdEntry);
			}
		}
		
		/**
		 *  Load the json md and cd tables 
		 * @return true if successful
		 */
		private boolean loadClientContextDataFromActionArguments() {
			
			String mdString = "";
			String cdString = "";
			JSONObject md = null;
			JSONObject cd = null;
			// Both arguments are required, and any parse exception makes the load return false.
			mdString = _env.getActionArg("md");		
			cdString = _env.getActionArg("cd");
					
			if (mdString != null && cdString != null) {
				try {	
					// Remove the non fact entries of items with more than one usage
					_mdTable = removeEntriesOfNone2UsageByItemName(JSONObject.parse(mdString));
					_cdTable = JSONObject.parse(cdString);
					return true;
				} catch (Exception e) {
					return false;
				}		
			}
			return false;
		}
		
		/**
		 * Where an item name has more than one usage, only retain
		 * its entries of usage "2" (fact)
		 * @param mdJSON The metadata table
		 * @return The filtered metadata table
		 */
		private JSONObject removeEntriesOfNone2UsageByItemName(JSONObject mdJSON) {
				
				// Groups metadata keys and, below, the distinct usage values by each entry's "r"
				// value.
				@SuppressWarnings({ "unchecked" })
				HashMap<Object,List<Object>> rValueEntryKeyMap = new HashMap();
				@SuppressWarnings({ "unchecked" })
				HashMap<Object,Set<Object>> rValueUsageMap = new HashMap();
				Object rValue;
				
				// Build maps of entry keys and usages by r value
				for (Object key:mdJSON.keySet()) {
					rValue = ((JSONObject)mdJSON.get(key)).get("r");
					// Entries without "r", such as query entries, are never grouped or removed.
					if (rValue == null) continue;
					
					List<Object> keyList = rValueEntryKeyMap.get(rValue);
					if (keyList == null) {
						keyList =  new ArrayList<Object>();
						rValueEntryKeyMap.put(rValue, keyList);
					}
					keyList.add(key);
					
					Set<Object> usageSet = rValueUsageMap.get(rValue);
					if (usageSet == null) {
						usageSet = new HashSet<Object>();
						rValueUsageMap.put(rValue, usageSet);
					}

					Object usageValue = ((JSONObject)mdJSON.get(key)).get("usage");
					if (usageValue == null) {
						//a missing usage still counts as a usage value
						usageValue = "null";
					}
					usageSet.add(usageValue);
					
				}

				// Cycle through item names.  Where there is multi usage, remove the non fact usage
				for (Object r: rValueUsageMap.keySet()){
					// Example: entries 4 with usage 2 and 7 with usage 0 share an "r" value, so
					// the usage set holds two values and entry 7 is removed. An item whose entries
					// all share one usage keeps all of them. Removal walks the saved key lists
					// rather than the table being changed, and the table is modified in place.
					if (rValueUsageMap.get(r).size() > 1){
						for (Object key:rValueEntryKeyMap.get(r)){
							Object usageValue = ((JSONObject)mdJSON.get(key)).get("usage");
							// String.valueOf makes both a numeric 2 and a string "2" count as
							// fact.
							if (!String.valueOf(usageValue).equals(QueryItemProperties.usageFact)){
						    	mdJSON.remove(key);
							}
						}
					}
				}
				return mdJSON;
		}
		
		/**
		 * Fills the key map and creates one record per item entry. It then attaches each context
		 * entry to the record of the metadata key held in that entry's "r" value. Returns true
		 * once both tables load, even when they contain no item entries.
		 */
		public boolean initializeClientContextSummary() {
	
			if (loadClientContextDataFromActionArguments()) {
				for (Map.Entry<String, JSONObject> mdEntry : (Set<Map.Entry<String, JSONObject>>) _mdTable.entrySet()) {
			
					String rName = (String) mdEntry.getValue().get("r");
					if (rName != null) {
			
						String qKey = (String) mdEntry.getValue().get("q").toString();
						JSONObject qEntry = (JSONObject) _mdTable.get(qKey);
						String qName = null;
						// A missing query entry leaves qName null, so the key begins with "null.".
						if (qEntry != null) qName = (String) qEntry.get("q");
					
				    _metadataTableKeyToNameKeyMap.put(mdEntry.getKey().toString(), qName + "." + rName);
				    addContextSummaryRecord(mdEntry.getKey().toString());
					}
				}
				for (JSONObject cdEntry : (java.util.Collection<JSONObject>) _cdTable.values()) {
					String rKey = cdEntry.get("r").toString();
					addContextSummaryValue(rKey, cdEntry);
				}
				return true;
			}
			return false;
		}
	}
	
	private ClientContextData _clientContextData = this.new ClientContextData();
	
	public ContextSummaryRecord getContextSummaryRecord(String queryName, String rdiName) {
			if (_clientContextData._contextSummaryMap != null) {
				return _clientContextData._contextSummaryMap.get(queryName + "." + rdiName);
			}
			return null;
	}
	
	 /**
     * The record class used for the _contextSummaryMap in ClientContextData
     */
	public class ContextSummaryRecord {
		    
		/**
		 * The item's own metadata entry. Context entries are added in the iteration order of the
		 * context table's values.
		 */
		private JSONObject _mdEntry = null;
		protected ArrayList<JSONObject> _cdEntries = new ArrayList<JSONObject>();
		private JSONObject _mdTable = null;

		protected ContextSummaryRecord(JSONObject mdTable, String mdKey) {
			_mdTable = mdTable;
			_mdEntry = (JSONObject) _mdTable.get(mdKey);
		}

		protected void addCDEntry(JSONObject cdEntry) {
			_cdEntries.add(cdEntry);
		}
		         
		public boolean isNumericDType() {
	                
			// dtype is read as a Long, and an absent dtype counts as not numeric.
			Long dtype = (Long) _mdEntry.get("dtype");
			if (dtype == null) {
				return false;
			}
		    return CCLDbTypesInfo.isKnownNumericType(dtype.intValue());
		}

		public String getUsage() {
			Object usage = _mdEntry.get("usage");
			return usage == null ? null : usage.toString();
		}

		public boolean isDateTime() {
			Long dtype = (Long) _mdEntry.get("dtype");
			if (dtype == null) {
				return false;
			}
			return CCLDbTypesInfo.isDateTimeType(dtype.intValue());
		}

		public String getHun() {
			return getCDPropValueFromMDTable("h");
		}
	          
		public String getDun() {
			return getCDPropValueFromMDTable("d");
		}

		public String getFirstMun() {
			return getCDPropValueFromMDTable("m");
		}
		
		public String getModelItem() {
			return getCDPropValueFromMDTable("i");
		}
		
		public boolean canDrillDown() {

			// An absent drill value means no drilling down.
			Long drill = (Long) _mdEntry.get("drill");
			
		    // a drill level of 2 or 3 allows drilling down
			return (drill != null && (drill.byteValue() == 2 || drill.byteValue() == 3));
		}

		/**
		 * Returns the raw value from the last context entry that carries the tag, unlike the
		 * first-match lookup that resolves through the metadata table.
		 */
		public String getCDPropValue(String propertyTag) {

			String propertyKey = null;
			for (JSONObject cdEntry : _cdEntries) {
				if (cdEntry.get(propertyTag) != null) {
					propertyKey = cdEntry.get(propertyTag).toString();
				}
			}
			return propertyKey;
		}
		
		/**
		 * Collects the "u" values of context entries whose "r" value matches rdiTag, ignoring
		 * case. Entries missing either key are skipped.
		 */
		public ArrayList<String> getCDValues(String usageTag, String rdiTag) {
			
			ArrayList<String> usageTags = new ArrayList<String>();
			
			for (JSONObject cdEntry : _cdEntries) {

				if (cdEntry.get("r") != null && cdEntry.get("u") != null) {
					if (cdEntry.get("r").toString().compareToIgnoreCase(rdiTag) == 0) {
						usageTags.add(cdEntry.get("u").toString());
					}
				}
			}
			return usageTags;
		}
		
		/**
		 * The first context entry carrying the tag wins. Its value is a metadata key whose entry
		 * holds the name under the same tag. Example: a context entry with "h" 30 returns
		 * mdTable["30"]["h"], and no entry with the tag gives null.
		 */
		private String getCDPropValueFromMDTable(String propertyTag) {

			for (JSONObject cdEntry : _cdEntries) {

				if (cdEntry.get(propertyTag) != null) {
					String propertyKey = cdEntry.get(propertyTag).toString();
					JSONObject mdTableEntry = (JSONObject) _mdTable.get(propertyKey);
					return (String) mdTableEntry.get(propertyTag);
				}
			}
			return null;
		}

		/**
		 * Each context entry with an "m" key counts once, so repeated members each add to the
		 * count.
		 */
		public int getMunCount() {

			int munCount = 0;
			for (JSONObject cdEntry : _cdEntries) {
				if (cdEntry.get("m") != null) {
					munCount++;
				}
			}
			return munCount;
		}

		public boolean hasDateTimeValues() {

			// Loop through each of the context values
			for (JSONObject cdEntry : _cdEntries) {
				// The first "u" value in a date/time format decides the result, and null values
				// are skipped.
				String  useValue = (String)cdEntry.get(QueryItemProperties.useValueTag);
				if (useValue != null && CCLDbTypesInfo.isDateTimeFormat(useValue)) {
					return true;
				}
			}
			return false;
		}
	}
}
