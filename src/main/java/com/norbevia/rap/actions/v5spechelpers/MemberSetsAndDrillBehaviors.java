/*
 * Maps each member set in the report's queries, by its refDataItem, to the drill-up and drill-down
 * elements defined for it under drillBehavior, and answers which drill type applies. initialize
 * must run first. It seeds both maps with every member set mapped to null, then fills in entries
 * from each drillDataItemBehavior whose refDataItem is already a key. Lookups return a
 * drillSimpleType's type attribute, the literal drillChange, or null.
 */
package com.norbevia.rap.actions.v5spechelpers;

import java.util.HashMap;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

public class MemberSetsAndDrillBehaviors
{
	private Document _report = null;
	private HashMap<String, Element> _memberSetToDrillUpBehavior = new HashMap<String, Element>(); 
	private HashMap<String, Element> _memberSetToDrillDownBehavior = new HashMap<String, Element>(); 
	
	public MemberSetsAndDrillBehaviors(Document report)
	{
		_report = report;
	}
	
	@SuppressWarnings("unchecked")
	public void initialize()
	{
		List<Element> memberSets = V5X.selectNodes(_report.getRootElement(),"queries","memberSet");
		for( Element memberSet: memberSets)
		{
			_memberSetToDrillUpBehavior.put(memberSet.attributeValue("refDataItem"), null);
			_memberSetToDrillDownBehavior.put(memberSet.attributeValue("refDataItem"), null);
		}
		List<Element> drillBehaviors = V5X.selectNodes(_report.getRootElement(),"drillBehavior","drillDataItemBehavior");
		for( Element drillBehavior: drillBehaviors)
		{
			initializeBehavior( drillBehavior, _memberSetToDrillUpBehavior, "drillUpBehavior");
			initializeBehavior( drillBehavior, _memberSetToDrillDownBehavior, "drillDownBehavior");			
		}
	}
	
	/**
	 * Ignores behaviors for data items that have no member set. A drillSimpleType under
	 * behaviorType wins; otherwise the drillChange element is stored, or null if there is neither.
	 */
	private void initializeBehavior(Element drillBehavior, HashMap<String, Element> behaviorMap, String behaviorType )
	{
		String behaviourRdi = drillBehavior.attributeValue("refDataItem");
		if(behaviorMap.containsKey( drillBehavior.attributeValue("refDataItem")))
		{
			Element behaviorSimpleType = (Element) V5X.selectSingleNode(drillBehavior, behaviorType,"drillSimpleType");
			if(behaviorSimpleType != null)
			{
				behaviorMap.put(behaviourRdi, behaviorSimpleType);
			}
			else
			{
				Element drillChangeBehavior = (Element) V5X.selectSingleNode(drillBehavior, behaviorType,"drillChange");
				behaviorMap.put(behaviourRdi, drillChangeBehavior);
			}
		}
	}
	/**
	 * True for any member set seen by initialize, even one with no drill behavior.
	 */
	public boolean hasMemberSet(String rdi)
	{
		return _memberSetToDrillDownBehavior.containsKey(rdi) || _memberSetToDrillUpBehavior.containsKey(rdi);
	}
	
	/**
	 * Drill-down type: the type attribute of a drillSimpleType, drillChange for a drillChange
	 * element, and null when the set is unknown or has no behavior.
	 */
	public String findBehaviorTypeForSet(String rdi)
	{
		Element drillDownBehavior =  _memberSetToDrillDownBehavior.get(rdi);
		if(drillDownBehavior != null)
		{
			if("drillSimpleType".equals(drillDownBehavior.getName())){
				return drillDownBehavior.attributeValue("type");
			}
			if("drillChange".equals(drillDownBehavior.getName())){
				return  "drillChange";
			}
		}
		return null;
	}
	/**
	 * Same rules applied to the drill-up map.
	 */
	public String findUpBehaviorTypeForSet(String rdi)
	{
		Element drillUpBehavior =  _memberSetToDrillUpBehavior.get(rdi);
		if(drillUpBehavior != null)
		{
			if("drillSimpleType".equals(drillUpBehavior.getName())){
				return drillUpBehavior.attributeValue("type");
			}
			if("drillChange".equals(drillUpBehavior.getName())){
				return  "drillChange";
			}
		}
		return null;
	}
}
