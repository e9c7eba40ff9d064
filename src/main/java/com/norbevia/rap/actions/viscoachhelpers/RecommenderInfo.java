package com.norbevia.rap.actions.viscoachhelpers;

import com.norbevia.rap.utility.RAPLogger;
import com.ibm.aurora.v5viscoach.V5VisCoach;
import com.ibm.aurora.visCoach.core.IVariationsInitializationHandle;
import com.ibm.aurora.visCoach.core.TemplateGroupRec;
import com.ibm.aurora.visCoach.core.VisCoachException;
import com.ibm.aurora.visCoach.core.output.OutputManager;
import com.ibm.aurora.visCoach.core.output.VariationGroupRec;
import com.ibm.aurora.visCoach.core.output.variationMatchRec;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.List;

import org.dom4j.Element;

/**
 * This class stores the information out of the recommender.
 * Two json has been generated in this class.
 * 		1-Display visualization types categories which has icon class, title, ect.
 * 		2-All possible display visualization variations of a group
 *
 */
public class RecommenderInfo 
{
	private V5VisCoach _v5VisCoach= null;
	private Element _actionArgs = null;
	private String _locale = null;
	private IVariationsInitializationHandle _v5VisCoachHandle = null;
	private OutputManager _outputManager = null;
	
	public RecommenderInfo( IVariationsInitializationHandle v5VisCoachHandle, OutputManager outputManager, V5VisCoach v5VisCoach, Element actionArgs, String locale )
	{
		_v5VisCoachHandle = v5VisCoachHandle;
		_outputManager = outputManager;
		_actionArgs = actionArgs;
		_locale = locale;
		_v5VisCoach = v5VisCoach;
	}
	
	/**
	 * Generate the recommended display types as a JSON array of the objects built by buildJSONVariationGroups(),
	 * or an empty array when a group id is given
	 */
	public String generateJSONDisplayTypes()
	{
		JSONArray recommendedDisplayTypes = new JSONArray(); //array to hold list of recommended display types
		// The recommendations are built only when no usable group id was passed; otherwise the
		// result is "[]".
		if( getDisplayGroupId() == null )	// no group id input parameter provided (no need to generate the recommendations json when a group id for rendering has been provided)
		{
			try
			{
				List<TemplateGroupRec> visTypeGroupeRecs = _v5VisCoach.getRankedTemplateGroups(_v5VisCoachHandle, _locale);	// list of recommended template groups for the current data model
				for (TemplateGroupRec visTypeGroupRec : visTypeGroupeRecs)
				{
					recommendedDisplayTypes.add( buildJSONVariationGroups( visTypeGroupRec ) );
				}
			} 
			catch (VisCoachException vce)
			{
				// On a VisCoachException the error is logged, and the groups added before it are
				// still returned.
				RAPLogger.error(vce, RecommenderInfo.class);
			}
		}
		return recommendedDisplayTypes.toString();
	}
	
	/**
	 * Turn out to a JSONObject with the keys
	 * "name", "title", "groupId", "templateId" and "iconClass"
	 */
	private JSONObject buildJSONVariationGroups(TemplateGroupRec visTypeGroupRec)
	{
		JSONObject variationGroups = new JSONObject();
		if(visTypeGroupRec != null)
		{
			variationGroups.put( "name", visTypeGroupRec.name );
			variationGroups.put( "title", visTypeGroupRec.properties.get("label"));
			// groupId repeats the group name; generateJSONDisplayVariations() reads it back
			// through the groupId action argument.
			variationGroups.put( "groupId", visTypeGroupRec.name);
			variationGroups.put( "templateId", visTypeGroupRec.bestMatchInGroup.templateId);
		    variationGroups.put( "iconClass", visTypeGroupRec.properties.get("iconClass"));
		}
		
		return variationGroups;
	}
	
	/**
	 * Generate the variations of the requested group as a JSON array; each entry has
	 * "fields", "variations" (with "score", "fieldValues", "variationId", "templateId"), "title", "name" and "icon"
	 */
	public String generateJSONDisplayVariations()
	{
		JSONArray variationGroupsArr = new JSONArray();
			
		try
		{
			// The group id may be null here when none was supplied.
			List<VariationGroupRec<variationMatchRec>> v5Variations = _v5VisCoach.getVariationsFromGroup(_v5VisCoachHandle, _outputManager, getDisplayGroupId(), _locale);
			for (VariationGroupRec<variationMatchRec> v5Variation: v5Variations)
			{
				JSONObject variationGroupsObj = new JSONObject();
				JSONArray fielsdArr = new JSONArray();
				for(String fieldName : v5Variation.fields)
				{
					fielsdArr.add(fieldName);
				}
				variationGroupsObj.put("fields", fielsdArr);
				JSONArray variationArr = new JSONArray();
				for(variationMatchRec variation : v5Variation.variations)
				{
					JSONObject variationObj = new JSONObject();
					JSONObject scoreObj = new JSONObject();
					// The score is stored as a string, not as a JSON number.
					scoreObj.put("value", String.valueOf(variation.score) );
					
					JSONArray scoreDescArray = new JSONArray();
					// The array is put before it is filled; later adds are still visible through
					// the same object.
					scoreObj.put("descriptions", scoreDescArray );
					for(String description : variation.scoreDescriptions)
					{
						scoreDescArray.add(description);
					}
					variationObj.put("score", scoreObj );
					
					JSONArray fieldValuesArray = new JSONArray();
					for(String fieldValue : variation.fieldValues)
					{
						fieldValuesArray.add(fieldValue);
					}
					variationObj.put("fieldValues", fieldValuesArray);
					variationObj.put("variationId", variation.variationId );
					variationObj.put("templateId", variation.templateId);
					
					variationArr.add(variationObj);
				}
				
				variationGroupsObj.put("variations", variationArr);
				variationGroupsObj.put("title", v5Variation.properties.get("title"));
				variationGroupsObj.put("name", v5Variation.name);
				variationGroupsObj.put("icon", v5Variation.properties.get("icon"));
				
				variationGroupsArr.add(variationGroupsObj);
			}
		} 
		catch (VisCoachException vce) {
			RAPLogger.error(vce, RecommenderInfo.class);
		}
		return variationGroupsArr.toString();
	}
		 
	private String getDisplayGroupId()
	{
		String groupId = _actionArgs.elementText("groupId");
		// A missing groupId element, the text "undefined" and an empty string are all treated as
		// no group id.
		if(( groupId == null ) || (groupId.compareTo("undefined") == 0) ||(groupId.compareTo("") == 0))
		{
			return null;
		}
		return groupId;
	}
}
