/*
 * Groups the variations of one visualization and renders them as a JSON object. The constructor
 * resolves the visualization's field list, icon, title, name and description from the RARE engine
 * for one classification entry; addVariation then appends one ViewerVariationEntry per further
 * classification entry. getJSONVariationGroups emits "fields", a "variations" array holding score,
 * field values and template id per entry, and the header strings. Field names and values both
 * arrive as XML text, which loadUiInfoEntries flattens into arrays of trimmed child texts.
 */
package com.norbevia.rap.actions.viscoachhelpers;

import com.ibm.aurora.rare.IClassificationEntry;
import com.ibm.aurora.rare.IRARE;
import com.ibm.aurora.rare.IVariationsInitializationHandle;
import com.ibm.aurora.rare.core.exception.RAREException;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class ViewerVisualizationEntry
{
	protected String m_visualizationEntryIcon;
	protected String m_visualizationEntryName;
	protected String m_visualizationEntryGroupId;
	protected String m_visualizationEntryDescription;
	
	/**
	 * Filled only by addVariation, in call order; that order is the order of the JSON "variations"
	 * array.
	 */
	protected List<ViewerVariationEntry> m_variationEntries = new ArrayList<ViewerVariationEntry>();
	protected String m_visualizationEntryTitle;
	protected StringBuilder m_visualizationEntryFields;
		
	ViewerVisualizationEntry( IClassificationEntry classificationEntry , IRARE rareObj , IVariationsInitializationHandle v5VisCoachHandle ) throws RAREException
	{
		// Kept as a StringBuilder of XML and parsed only when JSON is built; the other four
		// resolved values are turned into strings at once.
		m_visualizationEntryFields = rareObj.resolve( v5VisCoachHandle, classificationEntry, "uiInfoFields" );
		m_visualizationEntryIcon = rareObj.resolve( v5VisCoachHandle, classificationEntry, "icon" ).toString();
		m_visualizationEntryTitle = rareObj.resolve(v5VisCoachHandle, classificationEntry, "title" ).toString();
		m_visualizationEntryName = rareObj.resolve(v5VisCoachHandle, classificationEntry, "variation").toString();
		m_visualizationEntryDescription = rareObj.resolve(v5VisCoachHandle, classificationEntry, "description").toString();
		
		// The group id is the same string as the variation name.
		m_visualizationEntryGroupId = m_visualizationEntryName;
	}
	
	public void addVariation( IClassificationEntry classificationEntry , IRARE rareObj , IVariationsInitializationHandle v5VisCoachHandle ) throws RAREException
	{		
		ViewerVariationEntry vVariationEntry = new ViewerVariationEntry();
		
		// Stored in string form, so the JSON "value" of the score is a string, not a number.
		vVariationEntry.setScore( String.valueOf( classificationEntry.getScore() ) );
		vVariationEntry.setScoreDescriptions( classificationEntry.getScoreDescriptions() );
		// The serialized classification entry becomes the template id that the JSON carries for
		// this variation.
		vVariationEntry.setTemplateId( rareObj.serializeCLassificationEntry( classificationEntry ) );
		vVariationEntry.setFieldValues( rareObj.resolve( v5VisCoachHandle , classificationEntry , "uiInfoValues" ) );
		
		m_variationEntries.add( vVariationEntry );
	}
	
	/**
	 * Builds a fresh object on each call from the current entries and re-parses all field XML each
	 * time; malformed field or value XML raises DocumentException out of this method.
	 */
	public JSONObject getJSONVariationGroups() throws DocumentException
	{
		JSONObject variationGroupsObj = new JSONObject();
		
		JSONArray variationArr = new JSONArray();	
		JSONArray fielsdArr = new JSONArray();
		
		loadUiInfoEntries(fielsdArr , m_visualizationEntryFields);		 
		variationGroupsObj.put("fields", fielsdArr);
		
		// Iterate on the variation entries of this visualization entry
		for(ViewerVariationEntry variationEntry : m_variationEntries )
		{
			// JSON object of the variationEntry
			JSONObject variationObj = new JSONObject();
			// SCORE
			JSONObject scoreObj = new JSONObject();
			scoreObj.put( "value" , variationEntry.getScore() );				
			JSONArray scoreDescArray = new JSONArray();
			scoreObj.put("descriptions", scoreDescArray );
			List<String> scoreDescriptions = variationEntry.getScoreDescriptions();
			for(String description : scoreDescriptions )
			{			
					scoreDescArray.add( description );
			}
			variationObj.put("score", scoreObj);
			
			// Field Values
			JSONArray fieldValuesArray = new JSONArray();
			StringBuilder fieldValues = variationEntry.getFieldValues();
			// Parse the fieldValues in a DOM to be able to iterate on field values
			loadUiInfoEntries(fieldValuesArray, fieldValues);			
			variationObj.put("fieldValues", fieldValuesArray);
			
			// Template ID
			variationObj.put("templateId", variationEntry.getTemplateId());
			
			variationArr.add(variationObj);
		}
		
		variationGroupsObj.put("variations", variationArr);
		variationGroupsObj.put("title", m_visualizationEntryTitle);
		variationGroupsObj.put("name", m_visualizationEntryName);
		variationGroupsObj.put("icon", m_visualizationEntryIcon );
		variationGroupsObj.put("groupId", m_visualizationEntryGroupId);
		variationGroupsObj.put("description", m_visualizationEntryDescription);
		
		return variationGroupsObj;		
	}
	
	/**
	 * Appends the trimmed text of each direct child of the root in document order; grandchildren
	 * and attributes are ignored. For example, "<f><a> X </a><b>Y</b></f>" appends "X" and then
	 * "Y".
	 */
	private void loadUiInfoEntries(JSONArray fielsdArr , StringBuilder fields) throws DocumentException
	{
		Document fieldsDoc = DocumentHelper.parseText(fields.toString());
		Element fieldsRoot = fieldsDoc.getRootElement();
		Iterator<Element> ite = fieldsRoot.elementIterator();
		while (ite.hasNext()) 
		{
	          Element child = ite.next();
	          fielsdArr.add(child.getTextTrim());
		}				
	}

	/**
	 * @return the m_visualizationEntryName
	 */
	public String getVisualizationEntryName() 
	{
		return m_visualizationEntryName;
	}
}
