/*
 * Holds what is known about one query item: name, numeric and date/time flags, usage code, model
 * item, member, hierarchy and dimension unique names with their captions, and dimensionality. The
 * values can come from dm child elements, from JSON context and metadata tables, or from the JSON
 * kept in the BUX_QueryItemProperties attribute. saveJSONXMLAttribute writes them back to that
 * attribute in the same key format that loadJSONXMLAttribute reads. A null field means the value
 * is unknown, and unknown values are left out when saving.
 */
package com.norbevia.rap.actions.v5spechelpers;

import com.norbevia.rap.exceptions.ActionException;
import com.norbevia.rap.utility.JSONUtility;
import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONObject;

import org.dom4j.Element;

public class QueryItemProperties {

	/**
	 * loadJSONXMLAttribute compares with String.equals, so a version stored as the number 1 is
	 * rejected.
	 */
	public static final String version = "version";
	public static final String currentVersion = "1";
	/**
	 * A fact usage is saved even when the item is not flagged numeric.
	 */
	public static final String usageFact = "2";
	
	/**
	 * Single-letter keys shared by the context table, the metadata table and the saved attribute
	 * JSON.
	 */
	public static final String munTag = "m";
	public static final String hunTag = "h";
	public static final String dunTag = "d";
	public static final String rdiTag = "r";
	public static final String modelItemTag = "i";	
	public static final String usageTag = "usage";
	public static final String dtypeTag = "dtype";
	public static final String useValueTag = "u";
	
	private static final String itemTag = "item";
	private static final String numericTag = "numeric";
	private static final String dateTimeTag = "dateTime";
	private static final String mCaptionTag = "mCaption";
	private static final String hCaptionTag = "hCaption";
	private static final String dCaptionTag = "dCaption";
	private static final String dimensionalTag = "dimensional";
	private static final String setTag = "set";
	
	private static final String TEMPORARY_FLAG = "temporary";
	
	/**
	 * Starts as unknown; QueryItemPropertyManager assigns set when an item has several member
	 * entries and its metadata allows drilling down.
	 */
	public enum Dimensionality {
		unknown,
		dimensional,
		set,
		basicValue
	};
	
	private String _itemName = null;	
	/**
	 * Null means not yet determined, which the is-confirmed checks treat as neither true nor
	 * false.
	 */
	private Boolean _numeric = null;
	private Boolean _dateTime = null;
	private String _mun = null;
	
	/**
	 * Public so that QueryItemPropertyManager can assign these fields directly.
	 */
	public String _hun = null;
	public String _dun = null;
	private String _usage = null;
	private String _modelItem = null;
	public Dimensionality _dimensionality = Dimensionality.unknown;
	private String _memberCaption = null;
	private String _hierarchyCaption = null;
	private String _dimensionCaption = null;
	
	/**
	 * A missing child leaves its fields as they were, and a HUN that is present also becomes the
	 * model item.
	 */
	public void initialize(Element highLevelDataItem) {
		Element dmDimension = highLevelDataItem.element("dmDimension");
		if (dmDimension != null) {
			_dun = dmDimension.elementText("DUN");
			_dimensionCaption = dmDimension.elementText("itemCaption");
		}
		Element dmHierarchy = highLevelDataItem.element("dmHierarchy");
		if (dmHierarchy != null) {
			_hun = dmHierarchy.elementText("HUN");
			_modelItem = _hun;
			_hierarchyCaption = dmHierarchy.elementText("itemCaption");
		}
		Element dmMember = highLevelDataItem.element("dmMember");
		if (dmMember != null) {
			_mun = dmMember.elementText("MUN");
			_memberCaption = dmMember.elementText("itemCaption");
		}
	}
	
	/**
	 * Only an unknown dimensionality is derived, and the result is stored in the field. Example:
	 * HUN "H" with DUN "D" gives dimensional, while HUN alone stays unknown.
	 */
	public Dimensionality getDimensionality() {
		if (_dimensionality != Dimensionality.basicValue) {
			if (_dimensionality == Dimensionality.unknown) {
				if (_mun != null || (_hun != null && _dun != null)) {
					_dimensionality = Dimensionality.dimensional;
				}
			}
		}
		return _dimensionality;
	}
	
	public void setBasicValue() {
		_dimensionality = Dimensionality.basicValue;
	}
	
	public void setMemberCaption(String memberCaption) {
		_memberCaption = memberCaption;
	}
	
	public String getMemberCaption() {
		return _memberCaption;
	}
	
	public void setHierarchyCaption(String hierarchyCaption) {
		_hierarchyCaption = hierarchyCaption;
	}

	public String getModelItem() {
		return _modelItem;
	}

	public void setModelItem(String modelItem) {
		this._modelItem = modelItem;
	}

	public void setItemName(String itemName) {
		_itemName = itemName;
	}
	
	public String getItemName() {
		return _itemName;
	}
	
	public void setMun(String mun) {
		_mun = mun;
	}
	
	public String getMun() {
		return _mun;
	}
	
	public void setUsage(String usage) {
		_usage = usage;
	}
	
	public String getUsage() {
		return _usage;
	}
	
	public void setNumeric(boolean flag) {
		_numeric = new Boolean(flag);
	}
	
	public void setDateTime(boolean flag) {
		_dateTime = new Boolean(flag);
	}
	
	public String getHierarchyCaption() {
		if (_hierarchyCaption != null) {
			return _hierarchyCaption;
		}
		else {
			return _itemName;
		}
	}
	
	public void setDimensionCaption(String dimensionCaption) {
		_dimensionCaption = dimensionCaption;
	}
	
	/**
	 * Falls back from the dimension caption to the hierarchy caption to the item name.
	 */
	public String getDimensionCaption() {
		if (_dimensionCaption != null) {
			return _dimensionCaption;
		}
		else if (_hierarchyCaption != null) {
			return _hierarchyCaption;
		}
		else {
			return _itemName;
		}
	}
	
	/**
	 * The context entry holds a Long key into the metadata table, which is looked up by the key's
	 * decimal string. Example: context "h" 5 reads mdTable["5"]["h"]. A missing entry or key gives
	 * null.
	 */
	private String getMdTableValue(JSONObject ctxEntry, String ctxTag, JSONObject mdTable, String mdTag) {
		
		if (ctxEntry != null) {
			Long mdTableKey = (Long)ctxEntry.get(ctxTag);
			if (mdTableKey != null) {
				JSONObject mdTableEntry = (JSONObject)mdTable.get(mdTableKey.toString());
				if (mdTableEntry != null) {
					return mdTableEntry.get(mdTag).toString();
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Uses the text of each element's "Block" child as the JSON; returns false when either element
	 * is null.
	 */
	public boolean initializeFromJSONContextTables(Element contextData, Element metaData) throws ActionException {
		
		if (contextData != null && metaData != null) {
			String ctx = contextData.elementText("Block");
			String md = metaData.elementText("Block");
			
			return initializeFromJSONContextTables(ctx, md);
		}
		
		return false;
	}
	
	/**
	 * Only context entry "1" is used, and each field it sets is overwritten, with null where
	 * nothing resolves. Returns true whenever the context table is non-empty.
	 */
	public boolean initializeFromJSONContextTables(String ctx, String md) throws ActionException {
		
		if (ctx != null && md != null) {
			// Parse the context table
			JSONObject jsonCtx = JSONUtility.parse(ctx);
			if (jsonCtx.size() > 0) {
				JSONObject firstCtxEntry = (JSONObject)jsonCtx.get("1");
				JSONObject jsonMd = JSONUtility.parse(md);

				//Get the name of the corresponding element.
				_itemName = getMdTableValue(firstCtxEntry, rdiTag, jsonMd, rdiTag);
				_hun = getMdTableValue(firstCtxEntry, hunTag, jsonMd, hunTag);
				_dun = getMdTableValue(firstCtxEntry, dunTag, jsonMd, dunTag);
				// Usage comes from the same metadata entry that names the item.
				_usage = getMdTableValue(firstCtxEntry, rdiTag, jsonMd, usageTag);
				_mun = getMdTableValue(firstCtxEntry, munTag, jsonMd, munTag);
				_modelItem = getMdTableValue(firstCtxEntry, modelItemTag, jsonMd, modelItemTag);
				if (_modelItem == null && _mun != null && _hun != null) {
					_modelItem = _hun;
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns false when the attribute is absent, parses to null or has another version. Other
	 * exceptions, such as a value of the wrong type, become an ActionException.
	 */
	public boolean loadJSONXMLAttribute(Element parentDataItemOrSubtype) throws ActionException {
		
		try {
			String buxQueryItemProperties = V5SpecHelper.getXMLAttribute(parentDataItemOrSubtype, "BUX_QueryItemProperties");
			if (buxQueryItemProperties == null) {
				return false;
			}
			
			JSONObject json = (JSONObject)JSON.parse(buxQueryItemProperties);
			if (json == null) {
				return false;
			}

			if (json.get(version) == null || !currentVersion.equals(json.get(version))) {
				return false;
			}

			_itemName = (String)json.get(itemTag);
			_numeric = (Boolean)json.get(numericTag);
			_dateTime = (Boolean)json.get(dateTimeTag);
			_usage = (String)json.get(usageTag);

			// True gives dimensional, or set when a set key is present, and replaces the names and
			// captions. False gives basicValue. An absent key leaves all of these as they were.
			Boolean dimensional = (Boolean)json.get(dimensionalTag);
			if (dimensional != null) {
				if (dimensional.booleanValue()) {
					_dimensionality = Dimensionality.dimensional;
					if (json.get(setTag) != null) {
						_dimensionality = Dimensionality.set;
					}
					_mun = (String)json.get(munTag);
					_hun = (String)json.get(hunTag);
					_dun = (String)json.get(dunTag);
					_memberCaption = (String)json.get(mCaptionTag);
					_hierarchyCaption = (String)json.get(hCaptionTag);
					_dimensionCaption = (String)json.get(dCaptionTag);
				}
				else {
					_dimensionality = Dimensionality.basicValue;
				}
			}

			// Overwritten even when the key is absent, in which case it becomes null.
			_modelItem = (String)json.get(modelItemTag);

			return true;
		}
		
		catch (Exception e) {
			throw new ActionException("load properties", e);
		}
	}

	public void saveJSONXMLAttribute(Element parentDataItemOrSubtype, boolean temporary) {
		
		JSONObject jsonProps = new JSONObject();
		
		jsonProps.put(version, currentVersion);
		
		// The item name comes from the element's name attribute, not from the item-name field.
		jsonProps.put(itemTag, parentDataItemOrSubtype.attributeValue("name"));

		if (_numeric != null) {
			jsonProps.put(numericTag, _numeric);
		}

		if (_dateTime != null) {
			jsonProps.put(dateTimeTag, _dateTime);
		}

		// Example: usage "0" is kept when numeric is true and dropped when numeric is false or
		// unknown.
		if (usageFact.equals(_usage)){
			jsonProps.put(usageTag, _usage);
		} else {
			if (_numeric != null && _numeric && _usage != null){
				jsonProps.put(usageTag, _usage);
			}
		}
		if (_modelItem != null) {
			jsonProps.put(modelItemTag, _modelItem);
		}
		
		// getDimensionality may promote unknown to dimensional here. An item that is still unknown
		// gets no dimensional key, so a later load leaves its dimensionality as it is.
		if (getDimensionality() == Dimensionality.dimensional || getDimensionality() == Dimensionality.set) {
			jsonProps.put(dimensionalTag, Boolean.TRUE);
			if (getDimensionality() == Dimensionality.set) {
				jsonProps.put(setTag, Boolean.TRUE);
			}
			if (_mun != null) {
				jsonProps.put(munTag, _mun);
			}
			if (_hun != null) {
				jsonProps.put(hunTag, _hun);
			}
			if (_dun != null) {
				jsonProps.put(dunTag, _dun);
			}
			if (_memberCaption != null) {
				jsonProps.put(mCaptionTag, _memberCaption);
			}
			if (_hierarchyCaption != null) {
				jsonProps.put(hCaptionTag, _hierarchyCaption);
			}
			if (_dimensionCaption != null) {
				jsonProps.put(dCaptionTag, _dimensionCaption);
			}
		}
		else if (_dimensionality == Dimensionality.basicValue) {
			jsonProps.put(dimensionalTag, Boolean.FALSE);
		}

		if (temporary) {
			jsonProps.put(TEMPORARY_FLAG, new Boolean(temporary).toString());
		}
		else {
			jsonProps.remove(TEMPORARY_FLAG);
		}
		
		V5SpecHelper.setXMLAttribute(parentDataItemOrSubtype, "BUX_QueryItemProperties", jsonProps.toString(), "no");
	}
	
	public boolean isUsageFact() {
		return _usage != null && _usage.equals(usageFact);
	}

	public boolean isUsageData() {
		return "0".equals(_usage) || "1".equals(_usage);
	}

    // usage = 3 marks a calculation or aggregate
	public boolean isUsageCalculationOrAggregate() {
		return "3".equals(_usage);
	}

	public boolean hasUsage() {
		return _usage != null;
	}
	
	/**
	 * An unknown numeric flag alone is not enough.
	 */
	public boolean isConfirmedNumeric() {
		return (isUsageFact() || (_numeric != null && _numeric.booleanValue()));
	}
	
	/**
	 * Reads the field directly, so unlike getDimensionality it never derives a value.
	 */
	public boolean isConfirmedSet() {
		return _dimensionality != null && _dimensionality == QueryItemProperties.Dimensionality.set;
	}

	public boolean isConfirmedBasicValue() {
		return _dimensionality != null && _dimensionality == QueryItemProperties.Dimensionality.basicValue;
	}

	/**
	 * Any one of a false numeric flag, a set or a date/time flag is enough.
	 */
	public boolean isConfirmedNonNumeric() {
		return (_numeric != null && !_numeric.booleanValue()) || isConfirmedSet() || isConfirmedDateTime();
	}
	
	public boolean isConfirmedDateTime() {
		return (_dateTime != null && _dateTime.booleanValue());
	}
}
