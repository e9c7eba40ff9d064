/*
 * Resetter filter that reports itself as a resetter and produces nothing: no detail filter, no
 * output, and an empty descriptor and empty select choices.
 */
package com.norbevia.rap.actions;

import org.dom4j.Element;

public class DynamicDataFilterResetter extends DynamicDataFilter
{		
	public DynamicDataFilterResetter(String clientId)
	{
		// Keeps no report model path.
		super(clientId, null);
	}
	
	public boolean isResetter()
	{
		return true;
	}
	
	public void generateV5DetailFilter(Element v5DetailFiltersNode, boolean caption, boolean postAutoAggregation)
	{
	}
	
	public void populateFilterOutput(boolean isMemberTypeColumn)
	{
	}
	
	public String generateV5FilterDescriptor()
	{
		return "";	
	}
	
	public String getSelectChoices()
	{
		return "";
	}	
}
