/*
 * Turns one data item of a V5 query into an item of the SMD associative model, with boolean,
 * integer and string properties plus typed values. populate sets the properties first, then the
 * data type, then the values. The order matters because collectDataValues builds its values from
 * getDataType, which setPropertyDataType assigns. Measures get a double type and other items a
 * 255-character string type.
 */
package com.norbevia.rap.actions.viscoachhelpers;

import com.norbevia.rap.actions.ActionEnv;
import com.norbevia.rap.actions.v5spechelpers.QueryItemPropertyManager;
import com.norbevia.rap.actions.v5spechelpers.V5Query;
import com.norbevia.rap.exceptions.ActionException;
import com.norbevia.rap.utility.RAPLogger;
import com.ibm.cognos.aurora.api.model.IDataContainer;
import com.ibm.cognos.aurora.api.model.datatype.BaseDataType;
import com.ibm.cognos.aurora.api.model.datatype.DataTypes;
import com.ibm.cognos.aurora.api.model.datatype.IDataType;
import com.ibm.cognos.aurora.api.model.value.BooleanValue;
import com.ibm.cognos.aurora.api.model.value.DoubleValue;
import com.ibm.cognos.aurora.api.model.value.IValue;
import com.ibm.cognos.aurora.api.model.value.IntegerValue;
import com.ibm.cognos.aurora.api.model.value.StringValue;
import com.ibm.cognos.aurora.core.model.SimpleDataItem;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.util.ArrayList;

import org.dom4j.Element;

public class SMDDataItem extends SimpleDataItem
{
	private String m_dataItemName	= null;
	private String m_dataItemSemanticName = null;

	/**
	 * The localized name goes to the superclass. m_dataItemName is the key for summary-record
	 * values, category counts, the label and the caption.
	 */
	SMDDataItem(String dataItemSemanticName, String dataItemName, String localizedDIName, IDataContainer dc) {		
		super(dc, localizedDIName);
		m_dataItemName = dataItemName;
		m_dataItemSemanticName = dataItemSemanticName;
	}

	void populate(QueryItemPropertyManager.ContextSummaryRecord csr, V5Query query, Element dataItemElement, ActionEnv env, boolean isRootNode, boolean hasDIMeasure, String conditionalElementStr) {
		addDataItemProperties(query, dataItemElement, env, isRootNode, hasDIMeasure, conditionalElementStr);
		setPropertyDataType(query, env, dataItemElement);
		collectDataValues(csr, dataItemElement);	
	}

	public String getDataItemSemanticName() {
		return m_dataItemSemanticName;
	}

	public String getDataItemName() {
		return m_dataItemName;
	}

	/**
	 * Adds one value per column value found in the summary record for this item under its "r"
	 * property, and adds none when the element is null. For a double type that is not a fake
	 * measure, each value is set to its position rather than the column text, so three column
	 * values yield 0, 1 and 2. A fake measure keeps the type's new default value.
	 */
	private void collectDataValues(QueryItemPropertyManager.ContextSummaryRecord csr,Element dataItemElement) {
		if(dataItemElement == null) {
			return;
		}

		IDataType dType = getDataType();
		String rdiValue = csr.getCDPropValue("r");
		ArrayList<String> columnValues = csr.getCDValues(m_dataItemName,rdiValue);
		for (int i = 0; i < columnValues.size(); i++) {
			IValue dValue = dType.newValue();
			if(BaseDataType.DOUBLE == dType.getBaseType() && !ViewerRAREUtility.isFakeMeasure(dataItemElement)) {
				((DoubleValue)dValue).set(i);
			}
			else if(BaseDataType.STRING == dType.getBaseType() ) {
          		((StringValue)dValue).set(columnValues.get(i));
		    }
		    
			addValue(dValue);
		}
	}

	private void setPropertyDataType(V5Query query, ActionEnv env, Element dataItemElement) {
		if(ViewerRAREUtility.isMeasure(query, env, dataItemElement)) {
			setDataType(DataTypes.getDoubleType());
		}
		else {
			setDataType(DataTypes.getStringType(255));
		}
	}

	/**
	 * Only the root node gets hasMeasure and isEdge true; every other node gets isEdge false and
	 * no hasMeasure property.
	 */
	private void addDataItemProperties(V5Query query, Element dataItemElement, ActionEnv env, boolean isRootNode, boolean hasDIMeasure, String conditionalElementStr) {
		if(isRootNode) {
			addPropertyHasMeasure(hasDIMeasure);
			addPropertyIsEdge(true);
		}
		else {
			addPropertyIsEdge(false);
		}

		if(ViewerRAREUtility.isMeasure(query, env, dataItemElement)) {
			addPropertyIsMeasure(true);
		}
		else {
			addPropertyIsMeasure(false);
		}	

		// The conditionalElementStr property is set only when a string is given.
		if(conditionalElementStr != null)
			addPropertyConditionalElementStr(conditionalElementStr);

		addPropertyQueryName(query);
		addPropertySummary(query, env, dataItemElement);
		addPropertyNbrCategories(env);	
		addPropertyLabel();
        addPropertyCaption(query, env);
	}

	private void addPropertyConditionalElementStr(String conditionalElementStr) {
		StringValue conditionalElementStrValue= new StringValue();
        conditionalElementStrValue.set(conditionalElementStr);
        setProperty("conditionalElementStr", conditionalElementStrValue); 
    }

	public void addPropertyIsMeasure(boolean isMeasure) {
		BooleanValue valueIsMeasure	= new BooleanValue();
		valueIsMeasure.set(isMeasure);
		setProperty("isMeasure", valueIsMeasure);
	}

	private void addPropertyIsEdge(boolean isEdge) {
		BooleanValue valueIsEdge = new BooleanValue();
		valueIsEdge.set(isEdge);
		setProperty("isEdge", valueIsEdge);
	}

	private void addPropertyHasMeasure(boolean hasDIMeasure) {
		BooleanValue valueHasMeasure = new BooleanValue();
		valueHasMeasure.set(hasDIMeasure);
		setProperty("hasMeasure", valueHasMeasure);
	}

	private void addPropertyQueryName(V5Query query) {
		StringValue valueQuery = new StringValue();
		valueQuery.set(query.getQueryName());
		setProperty("queryName", valueQuery);
	}

	/**
	 * With a null element no isSummary property is set at all, not even false.
	 */
	private void addPropertySummary(V5Query query, ActionEnv env, Element dataItemElement) {
		BooleanValue isSummary = new BooleanValue();
		if(dataItemElement == null) {
	       return;		
		}
		if(ViewerRAREUtility.isSummary(query, env, dataItemElement)) {
			isSummary.set(true);
		}
		else {
			isSummary.set(false);
		}
		setProperty("isSummary", isSummary);	
	}
	
	/**
	 * Parses the "di" action argument as a JSON object mapping data item names to counts; for
	 * {"Sales": 4} an item named Sales gets 4. A missing argument, a parse failure or a missing
	 * key give 0. A value whose text is not an integer, such as "4.0", throws
	 * NumberFormatException.
	 */
	private void addPropertyNbrCategories(ActionEnv env) {
		IntegerValue numCategories = new IntegerValue();
		
		JSONObject dataItemInfo = getDataItemInfo(env.getActionArg("di"));
		if (dataItemInfo == null) {
			numCategories.set (0);
		}
		else {
			// Determine number of categories for given data item.
			Object diObjCount = dataItemInfo.get(m_dataItemName);
			if (diObjCount == null) {
				numCategories.set (0);
			}
			else {
				numCategories.set(Integer.parseInt(diObjCount.toString()));					
			}
		}
		setProperty("numCategories", numCategories);
		
		
	}
	
	/**
	 * Replaces the numCategories property with the given count.
	 */
	public void updatePropertyNbrCategories(int nbrCat) {
		IntegerValue numCategories = new IntegerValue();
		numCategories.set(nbrCat);
		setProperty("numCategories", numCategories);
	}	
	
	/**
	 * The caption comes from the query's best label for this item. On ActionException the error is
	 * logged and no caption property is set.
	 */
	private void addPropertyCaption(V5Query query, ActionEnv env) {
		try {	
			StringValue sCaption = new StringValue();
			sCaption.set(query.getBestItemLabel(m_dataItemName, env, true));
			setProperty("caption", sCaption);
		} catch (ActionException e) {
			RAPLogger.error(e, SmartMetaDataProcessor.class);
		}
	}
	
	private void addPropertyLabel() {
		StringValue sLabel = new StringValue();
		sLabel.set(m_dataItemName);
		setProperty("label", sLabel);		
	}
	
	/**
	 * Returns null when the argument is absent or parsing raises IOException.
	 */
	private JSONObject getDataItemInfo(String dataItemInfo) {
		if (dataItemInfo == null) return null;
		try {
			return JSONObject.parse(dataItemInfo);
		} catch (IOException e) {
			RAPLogger.error(e, SmartMetaDataProcessor.class);
		}
		return null;
	}
}
