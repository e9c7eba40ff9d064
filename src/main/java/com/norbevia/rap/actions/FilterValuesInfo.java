/*
 * Gathers the values offered for filtering one data item, then writes them as JSON under
 * "filterValues" with the item name and optional model info. The values are either a list of
 * discrete values, filled from the rows of a service response, or one numeric range. The range
 * takes its ends from client context data or from LDX items, along with display and format
 * details. Range values exist only after setRangeValue has been called, or after one of the LDX
 * range methods has created them, so that must happen before populateRange or
 * populateNumberFormatFromLDX. findKeyColumn asks the metadata service for the item's prompt
 * filter item and stores the answer as the key column.
 */
package com.norbevia.rap.actions;

import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.rap.actions.v5spechelpers.V5X;
import com.norbevia.rap.exceptions.ActionException;
import com.norbevia.rap.exceptions.NorbeviaServiceRequestException;
import com.norbevia.rap.utility.JSONUtility;
import com.norbevia.viewer.action.INorbeviaViewerActionResponse;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;

public class FilterValuesInfo
{
	public static class ReportInfoJSON
	{
		public static final String filterValues	= "filterValues";
		public static final String name			= "name";
		public static final String path			= "path";
		public static final String keyCol			= "keyCol";
		public static final String modelInfo	= "modelInfo";
		public static final String range		= "range";
		public static final String values		= "values";
	}
	
	private String _item = null;
	private String _modelPath = null;
	private String _keyColumn = null;
	/**
	 * Discrete values kept in arrival order; getFilterValues hands out this list itself, so
	 * changes made by callers reach the JSON.
	 */
	private ArrayList<DiscreteValue> _filterValues = new ArrayList<DiscreteValue>();
	private RangeValue _rangeValue = null;
	

	public boolean populated()
	{
		// True once any discrete value has been added or a range object exists, even a range with
		// no ends set yet.
		return _filterValues.size() > 0 || _rangeValue != null;		
	}
	
	private ActionEnv _actionEnv = null;

	public FilterValuesInfo(String item)
	{
		_item = item;
	}

	public void setModelPath(String modelPath)
	{
		_modelPath = modelPath;
	}

	public String getKeyColumn()
	{
		return _keyColumn;
	}

	public void setKeyColumn(String keyColumn)
	{
		_keyColumn = keyColumn;
	}
	
	public void setEnv(ActionEnv env)
	{
		_actionEnv = env;
	}
	
	public void setRangeValue()
	{
		_rangeValue = new RangeValue();
	}
	
	public  RangeValue getRangeValue()
	{
		return _rangeValue;
	}

	public ArrayList<DiscreteValue> getFilterValues()
	{
		return _filterValues;
	}

	private void addDiscreteFilterValue(String value, String keyValue, String munValue)
	{
		// Values whose member name starts with "uuid:" are dropped; null member names are kept.
		if(munValue == null || !munValue.startsWith("uuid:")) {
			DiscreteValue discreteValue = new DiscreteValue(value, keyValue, munValue);
			_filterValues.add(discreteValue);
		}
	}

	public JSONObject createJSON()
	{
		JSONObject filterValuesContainer = new JSONObject();
		JSONObject filterValues = new JSONObject();
		filterValuesContainer.put(ReportInfoJSON.filterValues, filterValues);

		filterValues.put(ReportInfoJSON.name, _item);
		// modelInfo, with keyCol nested inside it, is only written when a model path was set; a
		// key column without a model path is not written.
		if(_modelPath != null)
		{
			JSONObject modelInfo = new JSONObject();
			modelInfo.put(ReportInfoJSON.path, _modelPath);
			if(_keyColumn != null)
			{
				modelInfo.put(ReportInfoJSON.keyCol, _keyColumn);
			}
			filterValues.put(ReportInfoJSON.modelInfo, modelInfo);
		}
		// A range object takes the place of the discrete list, so the JSON never holds both
		// "range" and "values".
		if(_rangeValue != null)
		{
			JSONObject jsonRange = _rangeValue.createJSON();
			filterValues.put(ReportInfoJSON.range, jsonRange);			
		}
		else
		{
			JSONArray discreteValuesArray = new JSONArray();
			Iterator<DiscreteValue> it = _filterValues.iterator();
			while(it.hasNext())
			{
				discreteValuesArray.add(it.next().createJSON());
			}
			filterValues.put(ReportInfoJSON.values, discreteValuesArray);
		}

		return filterValuesContainer;
	}

	public int populateRange(String currentMin, String currentMax, String metaData, String contextData) throws ActionException
	{
		// A non-numeric current bound throws NumberFormatException here, before any context data
		// is read.
		Double rangeMin = currentMin == null?null:Double.valueOf(currentMin);
		Double rangeMax = currentMax == null?null:Double.valueOf(currentMax);
		// Without both JSON inputs the current bounds are just passed through Double, so "5" is
		// stored as "5.0".
		if(metaData == null || contextData == null)
		{
			if(rangeMin != null)
				_rangeValue.setMin((rangeMin).toString());
			if(rangeMax != null)
				_rangeValue.setMax((rangeMax).toString());

			return 0;
		}

		JSONObject jsonCtx = JSONUtility.parse(contextData);
		JSONObject jsonMd = JSONUtility.parse(metaData);

		// Context entries are keyed "1" to "n". Each entry's "r" points to a metadata entry whose
		// "r" names a data item, and only entries that name this item count.
		for(int i = 1; i <= jsonCtx.size(); i++)
		{
			JSONObject value = (JSONObject)(jsonCtx.get(Integer.toString(i)));
			Long rEntryKey = (Long)value.get("r");
			if(rEntryKey != null)
			{
				JSONObject rEntry = (JSONObject)(jsonMd.get(rEntryKey.toString()));
				if(rEntry != null)
				{
					String refDataItem = (String)rEntry.get("r");
					if(refDataItem.equals(_item))	//We have a match
					{
						String useValue = (String)value.get("u");

						try
						{
							// Example: with no current bounds and matching values "3", "7" and
							// "abc", the result is min 3.0 and max 7.0, and "abc" is skipped by
							// the catch below.
							Double currentValue = Double.valueOf(useValue);
							if(rangeMin == null || currentValue < rangeMin)
							{
								rangeMin = currentValue;
							}

							if(rangeMax == null || currentValue > rangeMax)
							{
								rangeMax = currentValue;
							}
						} catch (NumberFormatException  e) {
							//if we get here the data may be non-numeric
							//don't do anything with it
						}
					}
				}
			}
		}

		if(rangeMin != null)
			_rangeValue.setMin((rangeMin).toString());
		if(rangeMax != null)
			_rangeValue.setMax((rangeMax).toString());

		// Returns the number of context entries looked at, not the number that matched this item.
		return jsonCtx.size();
	}
	
	public void populateRangeFromLDX(Element ldx)
	{
		Element table = V5X.selectSingleNode(ldx, "table");
		if(table == null) return;
		
		// The first two text items of the table are taken as the minimum and the maximum, in that
		// order; with fewer than two, nothing is set.
		List<Element> items = V5X.selectNodes(table, "item", "txt");
		if ( items.size() >=2 )
		{
			populateRangeEndPointsFromLDX(items.get(0),items.get(1));
		}
	}
	
	public void populateRangeEndPointsFromLDX(Element ldxMinItem, Element ldxMaxItem)
	{
		// The range object is created before the null check, so even a call with missing items
		// leaves populated() true.
		if(_rangeValue == null)
			setRangeValue();
		
		if(ldxMinItem == null || ldxMaxItem == null) return;
		
		_rangeValue.setMin(ldxMinItem.elementText("val"));
		_rangeValue.setMinDisplay(ldxMinItem.elementText("fmtVal"));
		_rangeValue.setMax(ldxMaxItem.elementText("val"));
		_rangeValue.setMaxDisplay(ldxMaxItem.elementText("fmtVal"));
		
		// Format and scale are read from the minimum item only.
		populateRangeFormatAndScaleInfo(ldxMinItem);
	}
	
	public void populateRangeFormatAndScaleInfo(Element ldxMinItem)
	{
		if(_rangeValue == null)
			setRangeValue();
		
		if(ldxMinItem == null) return;

		
		_rangeValue.setNumberFormat(ldxMinItem.elementText("fmtPatrn"));
		_rangeValue.setScale(ldxMinItem.elementText("fmtScale"));
		
		String excelFormat = ldxMinItem.elementText("exclPatrn");
		// An Excel pattern containing "%" marks the range as a percentage.
		if (excelFormat != null && excelFormat.contains("%"))
			_rangeValue.setPercentage();
	}
	
	
	public void populateNumberFormatFromLDX(Element ldxFormatResponse)
	{
		Element lstRow = V5X.selectSingleNode(ldxFormatResponse, "lst", "row");
		if(lstRow != null)
		{
			List<Element> items = V5X.selectNodes(lstRow, "item", "txt");
			if ( items.size() >= 1 )
			{		
				// One formatted value fills both the min and max display, since only the first
				// item of the row is read.
				_rangeValue.setMinDisplay(items.get(0).elementText("fmtVal"));
				_rangeValue.setMaxDisplay(items.get(0).elementText("fmtVal"));
				_rangeValue.setNumberFormat(items.get(0).elementText("fmtPatrn"));
				_rangeValue.setScale(items.get(0).elementText("fmtScale"));
				
				String excelFormat = items.get(0).elementText("exclPatrn");
				if (excelFormat != null && excelFormat.contains("%"))
					_rangeValue.setPercentage();				
			}
		}
	}

	/**
	 * The properties asked for in the metadata request that findAssociatedKeyColumn sends.
	 */
	private static String promptInfoProperties =
		"<Properties>" +
			"<Property name=\"*/@name\"/>" +
			"<Property name=\"*/@_path\"/>" +
			"<Property name=\"*/@_ref\"/>" +
			"<Property name=\"./querySubject\"/>" +
			"<Property name=\"./queryItem\"/>" +
			"<Property name=\"./queryItemFolder\"/>" +
			"<Property name=\"./filter\"/>" +
			"<Property name=\"*/@datatype\"/>" +
			"<Property name=\"*/@usage\"/>" +
			"<Property name=\"*/@regularAggregate\"/>" +
			"<Property name=\"*/@_effectivePromptInfo\"/>" +
		"</Properties>";

	public boolean findKeyColumn(JSONObject jsonCtx, JSONObject jsonMd) throws NorbeviaServiceRequestException
	{
		if(_actionEnv == null || _actionEnv.getRapServiceRequestManager() == null) return false;

		// Entries are walked in key order. The first entry that carries a member key ends the
		// search with false, and the first one whose metadata has an "i" value settles the result.
		for(int i = 1; i <= jsonCtx.size(); i++)
		{
			JSONObject value = (JSONObject)(jsonCtx.get(Integer.toString(i)));
			if(value == null) continue;
			Long munKey = (Long)value.get("m");
			if(munKey != null)
				//The first value cell is a member. Give up now
				return false;
			Long metadataModelKey = (Long)value.get("i");
			if(metadataModelKey != null)
			{
				JSONObject metadataModelEntry = (JSONObject) jsonMd.get(metadataModelKey.toString());
				if(metadataModelEntry != null && metadataModelEntry.get("i") != null)
				{
					String metadataModelItem = metadataModelEntry.get("i").toString();

					if(metadataModelItem != null)
					{
						// _keyColumn is overwritten even when the lookup finds nothing, which
						// clears any earlier value to null.
						_keyColumn = findAssociatedKeyColumn(_actionEnv, _modelPath, metadataModelItem);
						return _keyColumn != null;
					}
				}
			}
		}
		return false;
	}

	// Escapes a value for use inside a double-quoted XML attribute
	private static String escapeXmlAttribute(String value)
	{
		if(value == null) return null;
		// The ampersand is replaced first; otherwise the "&" in the entities added afterwards
		// would be escaped a second time.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	public static String findAssociatedKeyColumn(ActionEnv env, String modelPath, String metadataModelItem) throws NorbeviaServiceRequestException
	{
		// Depth 0 starting at the item asks for that one query item and none of its children.
		String promptInfoRequest =
			"<metadataRequest connection=\"" + escapeXmlAttribute(modelPath) + "\">" +
				"<Metadata authoringLocale=\"" + env.getLocale() + "\" xml:lang=\"" + env.getLocale() + "\" " +
					"start_at=\"" + escapeXmlAttribute(metadataModelItem) + "\" " +
					"Depth=\"0\" no_collections=\"1\">" +
					promptInfoProperties +
				"</Metadata>" +
			"</metadataRequest>";

		try
		{
			Element maResponse = env.getRapServiceRequestManager().executeMAQuery(promptInfoRequest, null);

			if(maResponse != null && maResponse.element("queryItem") != null)
			{
				Element queryItem = maResponse.element("queryItem");
				// Only a non-empty promptFilterItemRef counts; an empty attribute is treated like
				// a missing one.
				if(queryItem.attributeValue("promptFilterItemRef") != null && !("").equals(queryItem.attributeValue("promptFilterItemRef")))
					return queryItem.attributeValue("promptFilterItemRef");
			}
		}
		catch (Exception e) {
			// Every failure gives null, except a service exception whose response status is
			// "working" or "stillWorking". That one is rethrown so the caller sees the request is
			// still pending.
			if(e instanceof NorbeviaServiceRequestException)
			{
				if(((NorbeviaServiceRequestException)e).getCustomValue() instanceof INorbeviaViewerActionResponse)
				{
					INorbeviaViewerActionResponse response = (INorbeviaViewerActionResponse) ((NorbeviaServiceRequestException)e).getCustomValue();
					if("working".equals(response.getStatus()) || "stillWorking".equals(response.getStatus())) {
						throw (NorbeviaServiceRequestException)e;
					}
				}
			}
		}
		return null;
	}

	private static final String fmtPatrn = "fmtPatrn";
	private static final String fmtVal	 = "fmtVal";

	public int populateDiscreteValues(Element norbeviaServiceResponse)
	{
		int rowsProcessed = 0;
		int munIdx = -1;
		int keyIdx = -1;

		Element metadata = V5X.selectSingleNode(norbeviaServiceResponse, "metadata");
		Element data = V5X.selectSingleNode(norbeviaServiceResponse, "data");
		
		if(metadata != null && data != null)
		{
			// The positions of the __munColumn__ and __keyColumn__ columns in the metadata match
			// their positions in each row. For example, metadata [item, __keyColumn__,
			// __munColumn__] gives keyIdx 1 and munIdx 2; the value itself is always at position
			// 0.
			List<Element> metadataItems = V5X.selectNodes(metadata, "item");
			for(int i = 0; i < metadataItems.size(); i++)
			{
				Element metadataItem = metadataItems.get(i);
				String itemName = metadataItem.attributeValue("name");
				if(itemName != null)
				{
					if(itemName.equals("__munColumn__"))
					{
						munIdx = i;
					}
					else if(itemName.equals("__keyColumn__"))
					{
						keyIdx = i;
					}
				}
			}

			List<Element> rows = V5X.selectNodes(data, "row");

			for (Element row : rows)
			{
				List<Element> values = V5X.selectNodes(row, "value");
				// Rows with too few values to reach the key or member column are skipped.
				if(munIdx < values.size() && keyIdx < values.size())
				{
					Element subNode = values.get(0);
					Attribute xsiNil = subNode.attribute(SOAPEnvelope.XSI_NIL);
					// An xsi:nil first value is stored as an all-null entry, so empty data still
					// shows up as a choice.
					if (xsiNil != null && xsiNil.getValue().compareTo("true") == 0)
					{
						addDiscreteFilterValue(null, null, null);
					}
					else
					{
						addDiscreteFilterValue(values.get(0).getText(), keyIdx==-1?null:values.get(keyIdx).getText(), munIdx==-1?null:values.get(munIdx).getText());
					}
				}
			}
			// The count covers every row, including rows that were skipped or dropped for a uuid
			// member name.
			rowsProcessed = rows.size();
		}

		return rowsProcessed;
	}
}
