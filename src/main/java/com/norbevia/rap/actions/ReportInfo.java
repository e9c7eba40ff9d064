package com.norbevia.rap.actions;

import com.norbevia.rap.controller.IReportInfo;
import com.norbevia.rap.controller.RAPTimer;
import com.norbevia.rap.exceptions.ActionException;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Collects the results of report actions and serializes them as the report info JSON, either from
 * scratch or merged into a previous state.
 */
public class ReportInfo implements IReportInfo {

	public static class ReportInfoJSON
	{
		public static final String reportLevelProperties			= "reportLevelProperties";
		public static final String promptWidget						= "promptWidget";
		public static final String promptWidgetParameters			= "promptWidgetParams";
		public static final String detailFilteringDisabled			= "detailFilteringDisabled";
		public static final String containers						= "containers";
		public static final String container						= "container";
		public static final String singleContainerReport						= "singleContainerReport";
		public static final String shouldNotPassTrackingtoBUA						= "shouldNotPassTrackingtoBUA";
		public static final String drilledOnHUN = "drilledOnHUNs";
		public static final String eventTimings = "eventTimings";
	}
	
	private boolean _shouldDisableReuseResults = false;
	private boolean _shouldNotPassTrackingtoBUA = false;
	private boolean _updateExisting = false;         //whether to update only some of keys for existing somain state inside stashed data or not
	private ArrayList<String> _updatedFeatures = null;   //list of keys to be updated inside stashed data JSON of existing domain state
	private JSONArray _drilledOnHUNs = null;  //JSON array of HUNs that were successfully drilled on
	private RAPTimer _eventTimings = null;

	
	/*
	 * RAPTimer: collect timing event start duration.
	 */
	@Override
	public void setRAPTimer(RAPTimer timer) {
		_eventTimings = timer;
	}
	/*
	 * Whether to update only some of keys for existing somain state inside stashed data or not
	 */
	public void setUpdateExisting(boolean aUpdateExisting)
	{
		this._updateExisting = aUpdateExisting;
	}
	
	@Override
	public boolean getUpdateExisting()
	{
		return _updateExisting;
	}
	
	/**
	 * set shouldNotPassTrackingtoBUA 
	 */
	public void setShouldNotPassTrackingtoBUA()
	{
		this._shouldNotPassTrackingtoBUA = true;
	}	
	
	/**
	 * set shouldDisableReuseResults  
	 */
	public void setShouldDisableReuseResults()
	{
		this._shouldDisableReuseResults = true;
	}
	
	@Override
	public boolean getShouldDisableReuseResults()
	{
		return _shouldDisableReuseResults;
	}
	
	/*
	 * add updated key in stashed data. Features are the JSON key inside containers array overview/filterableItems etc
	 */
	public void addUpdatedFeature(String aFeature)
	{
		// Created lazily. A feature added twice is simply applied twice during the merge.
		if(_updatedFeatures == null)
		{
			_updatedFeatures = new ArrayList<String>();
		}
		
		_updatedFeatures.add(aFeature);
	}

	// report level properties.
	private boolean _detailFilteringDisabled = false;
	private boolean _promptWidget = false;
	private String _promptWidgetParametersJSON = null;
	// parallel support in parallel Prompt widget for non visible items
	private JSONArray non_visible_filter_items_jsonArray = null;
	
	// function fields set for single function for all containers 
	private FilterableItemsInfo _filterableItemsInfo = null;
	private FilterValuesInfo _filterValuesInfo = null;

	// per container data	
	private HashMap<String,DataContainerInfo> _dataContainerInfoMap = null; // Map of data container id to data container informaton
	
	private boolean _singleContainerReport = false;

	/*
	 * Create or Get DataContainerInfo.
	 */
	public DataContainerInfo setDataContainerInfo(String layoutID) 
	{
		// Get-or-create: the same layoutID always returns the same instance, so callers can add
		// data in several passes.
		if (_dataContainerInfoMap == null)
			_dataContainerInfoMap = new HashMap<String,DataContainerInfo>();
		DataContainerInfo containerInfo = _dataContainerInfoMap.get(layoutID);
		if (containerInfo == null)
		{
			containerInfo = new DataContainerInfo(layoutID);
			_dataContainerInfoMap.put(layoutID, containerInfo);
		}
		return containerInfo;
	}
	
	/*
	 * Get DataContainerInfo.
	 */
	@Override
	public DataContainerInfo getDataContainerInfo(String layoutId)
	{
		// Null when no container was created yet or when the id is unknown.
		if (_dataContainerInfoMap != null)
			return _dataContainerInfoMap.get(layoutId);
		return null;
	}
	
	public int getNumberOfDataContainer() {
		return _dataContainerInfoMap.size();
	}
	
	public Set<String> getDataContainerIds() {
		return _dataContainerInfoMap.keySet();
	}
	public void setFilterableItemsInfo(FilterableItemsInfo filterableItemsInfo) {
		_filterableItemsInfo = filterableItemsInfo;
	}

	/*
	 * Set the Filter Values information for the output
	 */
	public void setFilterValuesInfo(FilterValuesInfo filterValuesInfo)
	{
		_filterValuesInfo = filterValuesInfo;
	}
	
	public FilterValuesInfo getFilterValuesInfo()
	{
		return _filterValuesInfo;
	}

	public void setDetailFilteringDisabled(boolean disabled)
	{
		_detailFilteringDisabled = disabled;
	}

	public void setPromptWidget(boolean b)
	{
		_promptWidget = b;
	}
	
	public void setSingleContainerReport(boolean singularReport)
	{
		_singleContainerReport = singularReport;
	}
	
	public boolean isSingleContainerReport()
	{
		return _singleContainerReport;
	}
	
	public void setPromptWidgetParams(String params)
	{
		_promptWidgetParametersJSON = params;
	}

	public void setReportLevelnonVisibleFiltersItemInfo(JSONArray itemInfoJSONArray)
	{
		non_visible_filter_items_jsonArray = itemInfoJSONArray;
	}
	
	private String reportLevelPropertiesToJSON() throws ActionException
	{
		JSONObject reportLevelProps = new JSONObject();
		
		// These flags are written only when true, but singleContainerReport below is always
		// written.
		if (_detailFilteringDisabled)
			reportLevelProps.put(ReportInfoJSON.detailFilteringDisabled, Boolean.TRUE);
		if (_shouldNotPassTrackingtoBUA)
			reportLevelProps.put("shouldNotPassTrackingtoBUA",Boolean.TRUE);
		/*
		 * if the model has at least one non-visible filter we add that JSON array
		 * to the "reportLevelProperties"
		 */
		if(non_visible_filter_items_jsonArray != null)	{
			reportLevelProps.put("nonVisibleFiltersMemberItemInfo", non_visible_filter_items_jsonArray);
		}
		if (_promptWidget)
		{
			reportLevelProps.put(ReportInfoJSON.promptWidget, Boolean.TRUE);
			// parse the parameter string so it is stored as a JSON array in "reportLevelProperties"
			if (_promptWidgetParametersJSON != null && _promptWidgetParametersJSON.length() > 0)
			{
				try
				{
					// Parsed only when the prompt widget flag is on. A malformed string becomes an
					// ActionException carrying only the parser message.
					JSONArray promptWidgetParametersJSON = JSONArray.parse(_promptWidgetParametersJSON);
					reportLevelProps.put(ReportInfoJSON.promptWidgetParameters, promptWidgetParametersJSON); 
				}
				catch (IOException e) 
				{
					throw new ActionException(e.getMessage());
				}
			}
		}
		if (_drilledOnHUNs != null && !_drilledOnHUNs.isEmpty()) {
			reportLevelProps.put(ReportInfoJSON.drilledOnHUN, _drilledOnHUNs);
		}
		
		reportLevelProps.put(ReportInfoJSON.singleContainerReport, _singleContainerReport);
		if (_eventTimings != null) {
			// Logging adds one more event before the array is taken, so every serialization leaves
			// a marker in the timer.
			_eventTimings.addEventTiming("Logging eventTimings....");
			reportLevelProps.put(ReportInfoJSON.eventTimings, _eventTimings.asJSONArray());
		}
		// Returns a "key": value fragment, not an object, for toJSON to splice into its own
		// braces.
		return "\"" + ReportInfoJSON.reportLevelProperties + "\": " + reportLevelProps.toString();
	}
	
	/* outputs the filterable items JSON, the filter values JSON, or otherwise:
	 * 
	 * {
	 * "reportLevelProperties": {...},
	 * "containers": [...]
	 * }
	 */
	@Override
	public String toJSON() throws ActionException, IOException
	{
		StringBuilder JSON = new StringBuilder();
		
		// Only one output is produced. Filterable items take precedence over filter values, and
		// either one suppresses the container output.
		if (_filterableItemsInfo != null)  // will be set for getAllFilterableItems
		{
			_filterableItemsInfo.appendJSON(JSON);

		} else if (_filterValuesInfo != null) // will be set for getAllFilterValues
		{
			JSON.append(_filterValuesInfo.createJSON().toString());
		
		} else // outout the binos container based details
		{
			JSON.append("{");
			JSON.append(reportLevelPropertiesToJSON());
			
			// The containers key is left out when no container was ever created. A map that exists
			// but is empty gives "containers": [].
			if (_dataContainerInfoMap != null)
			{
				JSON.append(", \"");
				JSON.append(ReportInfoJSON.containers);
				JSON.append("\": "); 
				JSON.append("[");
				// The order follows HashMap iteration, not the order in which containers were
				// added.
				Collection<DataContainerInfo> dataContainerInfoList =  _dataContainerInfoMap.values();
				boolean first = true;
				for (DataContainerInfo dataContainerInfo : dataContainerInfoList) {
					// A comma goes before every container except the first, which keeps the array
					// valid.
					if ( first == true )
						first = false;
					else
						JSON.append(",");
					JSON.append(dataContainerInfo.toJSON());
				}
				JSON.append("]");
			}
			
			JSON.append("}");
		}

		return JSON.toString();
	}
	
	/**
	 * Without the update flag, or with a null or empty previous state, this returns a full toJSON.
	 * Otherwise the previous state is the base. New containers are appended. In matching
	 * containers only the keys in the updated feature list are replaced, or removed when the new
	 * output lacks them. Other keys and the previous report level properties are kept, except the
	 * event timings.
	 */
	@Override
	public String updateJSON(String previousReportInfo) throws Exception {
		if (_eventTimings != null)
			_eventTimings.addEventTiming("spec updated....");
		//1. _updateExisting.. check if previous report JSON is not null
		//2. Parase previousReportJSON to JSONObject
		//3. Process currentReport... overwrite data from updateExisting flags..
		//4. Serialize and create "updated" state
		if(_updateExisting && (previousReportInfo != null && previousReportInfo.length() != 0))
		{
			JSONObject targetJSONReportInfoObject  = JSONObject.parse(previousReportInfo);
			
			//Generate the current JSON
			JSONObject newJSONReportInfoObject = JSONObject.parse(toJSON());
			
			//Find containers array..
			JSONArray targetJSON =  (JSONArray) targetJSONReportInfoObject.get(ReportInfoJSON.containers);
			
			JSONArray newJSON = (JSONArray) newJSONReportInfoObject.get(ReportInfoJSON.containers);
			
			if(null != newJSON)
			{
				if(targetJSON == null)
				{
					targetJSON = new JSONArray();
					targetJSONReportInfoObject.put(ReportInfoJSON.containers, targetJSON);
				}
				for(int newI =0;newI < newJSON.size();newI++)
				{
					JSONObject newContainerInfo = (JSONObject) newJSON.get(newI);
					
					//find the matching container info that needs to be updated.
					JSONObject targetContainerInfo = findContainerInJSONOutput(targetJSON, (String)newContainerInfo.get(ReportInfoJSON.container));			
					if(targetContainerInfo == null)
					{
						//append new container to this container array
						targetJSON.add(newContainerInfo);
					}else
					{
						if(_updatedFeatures != null)
						for(String keyToUpdate : _updatedFeatures)
						{
							if(newContainerInfo.get(keyToUpdate) != null)
							{
								targetContainerInfo.put(keyToUpdate, newContainerInfo.get(keyToUpdate));
							}
							else
							{
								//remove the key
								targetContainerInfo.remove(keyToUpdate);
							}
						}
						// Runs once per matched container, so each match records another event and
						// overwrites the previous timings array.
						if(targetJSONReportInfoObject.get(ReportInfoJSON.reportLevelProperties) != null && _eventTimings != null) {
							_eventTimings.addEventTiming("Logging eventTimings....");
							((JSONObject)targetJSONReportInfoObject.get(ReportInfoJSON.reportLevelProperties)).put(ReportInfoJSON.eventTimings, _eventTimings.asJSONArray());
						}
					}
				}
			}
			return targetJSONReportInfoObject.toString();
		}else
			return toJSON();		
	}

	private JSONObject findContainerInJSONOutput(JSONArray targetJSON,String containerID) {
		
		// Matches only ids present in this report's own containers. Every new container comes from
		// that map, so this holds for each call from updateJSON.
		if(_dataContainerInfoMap.get(containerID) != null)
		{
			for(int i=0;i < targetJSON.size();i++)
			{
				JSONObject containerInfo =  (JSONObject) targetJSON.get(i);
				if(containerID.equals((String)containerInfo.get(ReportInfoJSON.container)))
					return containerInfo;
			}
		}
		return null;
	}

	
	/**
	 * This returns the reportLevel properties as JSON Object that has being serialized previusly
	 * @param json 
	 * @return
	 * @throws Exception 
	 */
	public static JSONObject getReportLevelProperties(String json) throws Exception {
		// Stays null for a null or empty string, or when the key is missing.
		JSONObject reportLevelProps = null;
		if(json!= null && json.length() > 0) {
			JSONObject JSONReportInfoObject  = JSONObject.parse(json);	
			reportLevelProps = (JSONObject)JSONReportInfoObject.get(ReportInfoJSON.reportLevelProperties);
		}
		return reportLevelProps;
	}

	/**
	 * This method returns true if report level property promptWidgets are present
	 *
	 * @return
	 */
	public static boolean isPromptWidget(JSONObject reportLevelProps) {
		// An absent key reads as false. reportLevelProps must not be null.
		Boolean promptWidget = (Boolean)reportLevelProps.get(ReportInfoJSON.promptWidget);
		boolean result = Boolean.TRUE.equals(promptWidget);
		return result;
	}

	/**
	 * gets report level Parameters as Set of Strings. 
	 * If "promptWidgetParams" is not found then it returns null
	 */
	@SuppressWarnings("unchecked")
	public static Set<String> getPromptWidgetParameters(JSONObject reportLevelProps) {
		JSONArray promptWidgetParameters = (JSONArray) reportLevelProps.get(ReportInfoJSON.promptWidgetParameters);		
		// Duplicate parameter names collapse in the set. An empty array gives an empty set, not
		// null.
		Set<String> result = (promptWidgetParameters != null)?new HashSet(promptWidgetParameters):null;
		return result;
	}
	/**
	 * Store drilled on HUNS upon successful execution of report actions
	 */
	public void setDrilledOnInfo(JSONArray aDrilledOnHUNS)
	{
		_drilledOnHUNs = aDrilledOnHUNS;
	}
}
