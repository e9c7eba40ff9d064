/*
 * Holds one variation's score, score descriptions, serialized template id and field-value XML.
 * ViewerVisualizationEntry.addVariation fills it through the setters, and getJSONVariationGroups
 * reads it back through the getters; m_variationName has neither a setter nor a getter.
 */
package com.norbevia.rap.actions.viscoachhelpers;

import java.util.List;

public class ViewerVariationEntry 
{
	
	/**
	 * The score kept as text, built with String.valueOf from the classification entry's score.
	 */
	protected String m_score;
	protected List<String> m_scoreDescriptions;
	protected String m_sTemplateId;
	/**
	 * XML text; the children of its root element are read in order as the variation's field values
	 * by ViewerVisualizationEntry.loadUiInfoEntries.
	 */
	protected StringBuilder m_fieldValues;
	protected String m_variationName; 
	
	ViewerVariationEntry(){}
	
	public void setScore( String score )
	{
		m_score = score;
	}
	
	public void setScoreDescriptions( List<String> scoreDescriptions )
	{
		m_scoreDescriptions = scoreDescriptions;
	}
	
	public void setFieldValues( StringBuilder fieldValues )
	{
		m_fieldValues = fieldValues;
	}
	
	public void setTemplateId( String templateId )
	{
		m_sTemplateId = templateId;
	}
	
	public String getScore()
	{
		return m_score;
	}
	
	public List<String> getScoreDescriptions()
	{
		return m_scoreDescriptions;
	}
	
	public StringBuilder getFieldValues()
	{
		return m_fieldValues;
	}
	
	public String getTemplateId()
	{
		return m_sTemplateId;
	}
}
