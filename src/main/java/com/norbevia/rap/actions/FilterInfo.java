/*
 * Turns one filter element of a report spec into a JSON object that names the filtered item and
 * holds the filter's condition. createJSON reads the element name and its attributes to pick one
 * shape: an in/notIn value list, a range/notRange list, a localized null list, or one entry keyed
 * by the operator. Filters with no item name, or those marked parameterized, yield null and are
 * left out. The private helpers add their arrays to the object that createJSON built.
 */
package com.norbevia.rap.actions;

import com.norbevia.rap.actions.v5spechelpers.V5QueryFilters;
import com.norbevia.rap.actions.v5spechelpers.V5SpecHelper;
import com.norbevia.rap.actions.v5spechelpers.V5X;
import com.norbevia.rap.utility.RAPMessageManager;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;

public class FilterInfo
{
	public static final String ITEM = "item";	
	public static final String ITEMLABEL = "itemLabel";
	public static final String IN = "in";
	public static final String NOTIN = "notIn";
	public static final String RANGE = "range";
	public static final String NOTRANGE = "notRange";
	public static final String FROM = "from";
	public static final String TO = "to";

	Element _filterElement = null;
	String _filterLabel = null;
	String _locale;
	

	public FilterInfo(Element filterElement, String filterLabel, String locale)
	{
		_filterElement = filterElement;
		_filterLabel = filterLabel;
		_locale = locale;
	}

	public JSONObject createJSON()
	{
		String rdi = V5QueryFilters.getItemName(_filterElement);
		Attribute parameterized = _filterElement.attribute("parameterized");
		// Parameterized filters are excluded
		boolean bFilterIsParameterised = parameterized == null ? false : "true".equals(parameterized.getValue());
		// Callers must handle null: any filter without a resolvable item, or with
		// parameterized="true", yields no JSON at all.
		if (rdi == null || bFilterIsParameterised) return null;
		JSONObject jsonObject = new JSONObject();
		jsonObject.put(ITEM, rdi);
		// The label is only written when it differs from the item name, so a filter labelled with
		// its own name carries just "item".
		if (_filterLabel != null && !rdi.equals(_filterLabel))
			jsonObject.put(ITEMLABEL, _filterLabel);

		boolean filterMembers = V5QueryFilters.isMemberFilter(_filterElement);
		
		// Member filters and filterInValues elements both become value lists; every other element
		// name takes one of the scalar branches below.
		if(!filterMembers && true != "filterInValues".equals(_filterElement.getName()))
		{
			if("filterRange".equals(_filterElement.getName()))
			{
				filterRangeToJSON(jsonObject);
			}
			else if("filterNulls".equals(_filterElement.getName())) {
				filterNullToJSON(jsonObject);
			}
			else //Normal Filter
			{
				Element filterValue = _filterElement.element("filterValue");
				if(filterValue != null && _filterElement.attribute("operator") != null)
				{
					// A formatted number attribute wins over the raw filterValue text. The
					// operator attribute's value becomes the JSON key, so operator "x" with text
					// "10" gives {"x": "10"}.
					String formattedNumber = V5SpecHelper.getXMLAttribute(_filterElement, "RAP_FormattedNumber");
					if(formattedNumber != null) {
						jsonObject.put(_filterElement.attributeValue("operator"), formattedNumber);
					}
					else {
						jsonObject.put(_filterElement.attributeValue("operator"), filterValue.getText());
					}
					if(_filterElement.attribute("not") != null)
					{
						// The "not" attribute is copied as the string it holds, unlike the range
						// and null branches, which only test for "true".
						jsonObject.put("not", _filterElement.attributeValue("not"));						
					}
				}
			}
		}
		else
		{
			filterInToJSON(jsonObject, filterMembers);
		}
			

		return jsonObject;
	}
	
	private void filterInToJSON(JSONObject jsonObject, boolean filterMembers)
	{
		JSONArray values = new JSONArray();

		// The array is attached before it is filled; the object holds the array itself, so the
		// values added below show up in the output.
		if(V5QueryFilters.isExcludeFilter(_filterElement)){
			jsonObject.put(NOTIN, values);
		} else {
			jsonObject.put(IN, values);
		}

		List<Element> valuesList = null;

		if(filterMembers)
		{
			// For member filters the values are the captions of the members, not their keys.
			valuesList = V5X.selectNodes(_filterElement, "//V5X//CHILD", "dmMembers", "dmMember", "itemCaption");
		}
		else
		{
			valuesList = V5X.selectNodes(_filterElement, "filterValue");
		}
		
		boolean firstTime = true;
		for (Element thisEntry : valuesList)
		{
			values.add(thisEntry.getText());
		}
	}
	
	/**
	 * Only one range object is written, built from the first filterFrom and filterTo. An end that
	 * has neither a formatted attribute nor an element is left out, which leaves that side of the
	 * range open.
	 */
	private void filterRangeToJSON(JSONObject jsonObject)
	{
		List<Element> fromList = _filterElement.elements("filterFrom");
		List<Element> toList = _filterElement.elements("filterTo");
		
		JSONArray ranges = new JSONArray();
		if("true".equals(_filterElement.attributeValue("not")))
			jsonObject.put(NOTRANGE, ranges);
		else
			jsonObject.put(RANGE, ranges);
		
		JSONObject range = new JSONObject();
		String from = V5SpecHelper.getXMLAttribute(_filterElement, "RAP_FormattedNumber");
		if(from != null) {
			range.put(FROM, from);
		}
		else if (!fromList.isEmpty()){
			Element fromValue = fromList.get(0);
			range.put(FROM, fromValue.getText());
		}
		
		String to = V5SpecHelper.getXMLAttribute(_filterElement, "RAP_FormattedEndNumber");
		if(to != null) {
			range.put(TO, to);
		}
		else if (!toList.isEmpty()) {
			Element toValue = toList.get(0);
			range.put(TO, toValue.getText());
		}
		ranges.add(range);			
	}
	
	private void filterNullToJSON(JSONObject jsonObject)
	{
		// Filter on the localized null value
		JSONArray nulls = new JSONArray();
		// The null value is the localized message for IDS_JS_NULL in the filter's locale, not a
		// JSON null.
		nulls.add(RAPMessageManager.convert("IDS_JS_NULL", _locale));
		if("true".equals(_filterElement.attributeValue("not")))
			jsonObject.put(NOTIN, nulls);
		else
			jsonObject.put(IN, nulls);			
	}
	

}
