package com.norbevia.rap.actions.v5spechelpers;

import com.norbevia.rap.actions.BaseAction;
import com.norbevia.rap.actions.SelectedCell;
import com.norbevia.rap.actions.v5actionset.DrillDown;
import com.norbevia.rap.actions.v5actionset.DrillUp;
import com.norbevia.rap.exceptions.ActionException;
import com.norbevia.rap.exceptions.NorbeviaServiceRequestException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Modify the report specification to honour the authored drill behaviors for drill up/down operation.
 */
public class V5DrillUpDownWithBehaviors {

	// These strings are used to identify whether we are drilling up or down.
	public static final String DRILL_DOWN = "DrillDown";
	public static final String DRILL_UP = "DrillUp";
	
	// Represents the authored drill behaviors
	public enum DrillBehavior { replaceExpression, replaceItem, emptySet, preserve, drillAncestor, drillChangeToDepthBasedExpression, drillChange };

	private SelectedCell selectedCell = null; // SelectedCell object form the client interface
	private Element reportToModifyRootElement = null; // Root element of the report to modify
	private Element rootMemberSetElement = null; // Root element of the member set that is being drilled	
	private int distance = 0; // Distance in drilling up (for special handling of drilling up by more than one level)
	/**
	 * These flags are set by preProcessBlockBase and read by the apply methods. They keep their
	 * values across calls on the same instance.
	 */
	private boolean isDrillingOnLeaf = false;
	private boolean isDrillingOnTop = false;
	private boolean isIsolatedOnLeaf = false;
	private boolean isIsolatedOnTop = false;
	private BaseAction baseAction = null;
	private V5Query v5Query = new V5Query(); 
	
	/**
	 * Constructor.
	 * This initializes the object with the document to modify and the selected cell.
	 * 
	 * @param action - The BaseAction
	 * @param reportToModify - Report specification to be modified
	 * @param selCell - Object containing information about the selected cell from the client interface
	 */
	public V5DrillUpDownWithBehaviors (BaseAction action, Document reportToModify, SelectedCell selCell) {
		reportToModifyRootElement = reportToModify.getRootElement();
		selectedCell = selCell;
		// reportToModifyRootElement must be set first because setQueryInfo reads it. v5Query is
		// created at its declaration, so it can be focused here.
		setQueryInfo(selectedCell.queryName, selectedCell.nodeName);
		baseAction = action;
	}
	
	/**
	 * Sets the query information based upon the specified query and data item in that query.
	 * 
	 * @param refQuery - Name of the query to inspect
	 * @param refDataItem - Identifies the data item in the specified query
	 */
	public void setQueryInfo(String refQuery, String refDataItem) {
		// rootMemberSetElement is null when the data item is not in a member set of that query.
		// Both values change whenever another item is focused.
		rootMemberSetElement = getRootMemberSet(reportToModifyRootElement, refQuery, refDataItem);
		this.v5Query.focusQuery(this.reportToModifyRootElement, refQuery);
	}
	
	/**
	 * Returns true if authored drill behaviors are applicable and should be used for this drill up/down operation.   
	 * @return True if drill behaviors should be used, otherwise false
	 */
	public boolean shouldUseAuthoredDrillBehaviors() {
		boolean useAuthoredDrillBehaviors = false;
		
		// Both a member set and an authored behavior for one of its items are required.
		if (isDataItemOrganizedIntoMemberSet() && anyItemInMemberSetHasDrillBehavior()) {
			useAuthoredDrillBehaviors = true;
		}
		
		return useAuthoredDrillBehaviors;
	}
	
	/**
	 * Returns true if the membersets list has an element.
	 * 
	 * @return True if drillSet is present.
	 */
	public boolean isDataItemOrganizedIntoMemberSet() {		
		boolean isDataItemOrganizedIntoMemberSet = false;
		
		if (rootMemberSetElement == null) {
			isDataItemOrganizedIntoMemberSet = false;
		}
		else {
			isDataItemOrganizedIntoMemberSet = true;
		}
		
		return isDataItemOrganizedIntoMemberSet;
	}
	
	/**
	 * Returns true if any data item in the memberset has drill behavior data.
	 * 
	 * @return True, if drillQueryBehavior element is present and has "true" attribute.
	 * 		   False, otherwise.
	 */
	public boolean anyItemInMemberSetHasDrillBehavior () {
		boolean hasDrillEnabledBehavior = false;

		// Get drillBehavior child element
		Element drillBehaviorElement = (Element) reportToModifyRootElement.selectSingleNode(".//*[local-name()='drillBehavior']");
		String drillUpDown  = "";
		// Only the first drillBehavior element in document order is consulted, and drillUpDown
		// must be exactly "true".
		if (drillBehaviorElement != null) {
			// Check that 'drillUpDown' has 'true'
			drillUpDown = drillBehaviorElement.attributeValue("drillUpDown");
			if (drillUpDown != null && drillUpDown.length() != 0) {
				if (drillUpDown.equals("true")) {
					if (rootMemberSetElement == null) {
						return hasDrillEnabledBehavior;
					}

					String rootRefDataItem = rootMemberSetElement.attributeValue("refDataItem");
					// Check drillQueryBehavior with matching refQuery
					Element drillQueryBehaviorElement = V5X.selectSingleNode(drillBehaviorElement, 
							"drillQueryBehavior", "//V5X//ATTR", "refQuery", this.v5Query.getQueryName());

					if (drillQueryBehaviorElement != null) {
						// Now check for drillDataItemBehavior element with refDataItem = rootRefDataItem
						Element drillDataItemBehaviorElement = V5X.selectSingleNode(drillQueryBehaviorElement, 
								"drillDataItemBehavior", "//V5X//ATTR", "refDataItem", rootRefDataItem);
						// The root's item is checked first. Failing that, any memberSet at any
						// depth below the root with its own behavior is enough.
						if (drillDataItemBehaviorElement == null) {
							// find descent node memberset refDataItem has drillDataItemBehavior
							List memberSetNodes = rootMemberSetElement.selectNodes(".//*[local-name()='memberSet']");
							int memberSetNodesSize = memberSetNodes.size();
							if (memberSetNodesSize > 0) {
								for (int i=0; i<memberSetNodesSize; i++) {
									Element memberSetElement = (Element) memberSetNodes.get(i);
									if (memberSetElement != null) {
										String memberSetRefDataItem = memberSetElement.attributeValue("refDataItem"); 
										drillDataItemBehaviorElement = V5X.selectSingleNode(drillQueryBehaviorElement, 
												"drillDataItemBehavior", "//V5X//ATTR", 
												"refDataItem", memberSetRefDataItem);
										if (drillDataItemBehaviorElement != null) {
											hasDrillEnabledBehavior = true;
											break;							
										}				
									}
									else {
										hasDrillEnabledBehavior = false;
									}
								}
							}
						}
						else {
							hasDrillEnabledBehavior = true;
						}
					}
				}
			}
		}
		return hasDrillEnabledBehavior;		
	}
	
	/**
	 * Apply authored drill behaviors for the drill up or down operation.
	 * 
	 * @param drillDirection - DRILL_DOWN or DRILL_UP
	 * @throws NorbeviaServiceRequestException
	 * @throws ActionException
	 */
	public void applyAuthoredDrillBehaviors(String drillDirection) throws NorbeviaServiceRequestException, ActionException {
		
		// A linked drill item means a master-detail link. Every item under the same parent as the
		// match is drilled, not just the match itself.
		Element matchingLinkedDrillItem = getLinkedDrillItem();
		if (matchingLinkedDrillItem == null) {
			drillOnMemberSet(drillDirection);
		} else {
			List<Element> linkedDrillItemElements = matchingLinkedDrillItem.getParent().elements();
			for (Element linkedDrillItem : linkedDrillItemElements) {
				// selectedCell and the focused query are rewritten for each linked item, so after
				// the loop they describe the last one. Later calls such as revertToRegularSet see
				// those values.
				selectedCell.nodeName =  linkedDrillItem.attributeValue("refDataItem");
				selectedCell.queryName = linkedDrillItem.attributeValue("refQuery");
				setQueryInfo(selectedCell.queryName, selectedCell.nodeName);
				if (rootMemberSetElement != null) {
					drillOnMemberSet(drillDirection);
				} else {
					// baseAction must be a DrillDown for DRILL_DOWN and a DrillUp otherwise, or
					// the cast throws ClassCastException. Any direction other than DRILL_DOWN is
					// treated as up here.
					Collection<Element> createdDataItems = drillDirection.equals(DRILL_DOWN) ?
							((DrillDown) baseAction).drillDownWithoutBehavioursAllContainersOfSameQuery(reportToModifyRootElement.getDocument(), selectedCell) :
							((DrillUp) baseAction).drillUpWithoutBehavioursAllContainersOfSameQuery(reportToModifyRootElement.getDocument(), selectedCell);
					// Only the first created data item is used. Its name is written back so the
					// link points at the item the drill produced.
					if (!createdDataItems.isEmpty()) {
						String newDataItemName = createdDataItems.iterator().next().attributeValue("name");
						linkedDrillItem.addAttribute("refDataItem", newDataItemName);
					}
				}
			}
		}
	}
	
	/**
	 * Applies the behavior of the root member set item and then of its nested member sets, passing
	 * selectedCell.nodeUse as the drill MUN.
	 */
	public void drillOnMemberSet(String drillDirection) 
		throws NorbeviaServiceRequestException, ActionException {
		boolean continueProcessingItems = true;

		if (rootMemberSetElement == null) {
			return; // nothing to do if there is no member set element either way
		}

		// This must run before any apply method, because they read the leaf, top and isolation
		// flags it sets.
		preProcessBlockBase(drillDirection);

		// process the root memberset element
		String rootRefDataItem = rootMemberSetElement.attributeValue("refDataItem");
		continueProcessingItems = processDefinedItemDrillBehavior(
				drillDirection, rootRefDataItem, rootMemberSetElement,
				getDrillBehavior(drillDirection, this.v5Query.getQueryName(), rootRefDataItem), selectedCell.nodeUse);		
		// Only the root result gates the nested member sets. Their own results are assigned but
		// never stop the loop.
		if (continueProcessingItems) {
			// Selects memberSet elements that sit directly under a memberSets element, at any
			// depth below the root, in document order.
			List memberSetNodes = rootMemberSetElement.selectNodes(".//*[local-name()='memberSets']/*[local-name()='memberSet']");
			if (memberSetNodes != null) {
				// if there are descendant memberset just process them
				int memberSetNodesSize = memberSetNodes.size();
				for (int i=0; i<memberSetNodesSize; i++) {
					Element memberSetElement = (Element) memberSetNodes.get(i);
					if (memberSetElement != null) {
						String memberSetRefDataItem = memberSetElement.attributeValue("refDataItem"); 
						continueProcessingItems = processDefinedItemDrillBehavior(
								drillDirection, memberSetRefDataItem, memberSetElement,
								getDrillBehavior(drillDirection, this.v5Query.getQueryName(), 
										memberSetRefDataItem), selectedCell.nodeUse);
					}				
				}
			}
		}
	}
	
	/**
	 * Check if the queryDataItem is organized into a MemberSet. 
	 * 
	 * @param report - Root element of the specified report
	 * @param refQuery - Name of the query to check
	 * @param refDataItem - Identifies the data item in the specified query
	 * @return If queryDataItem is found in memberSet element, the root memberset element is return,
	 * 		   otherwise null.
	 */
	public static Element getRootMemberSet(Element report, String refQuery, String refDataItem) {

		Element memberSet = V5X.selectSingleNode(report, "//V5X//CHILD", "queries", "query",
				// xpath node selectors are relative node, so have to use //V5X//ATTR
				// instead of ATTR or @ that are more efficient		
				"//V5X//ATTR", "name", refQuery,
				"memberSetStructure", "//V5X//ANY", 
				"memberSet", "//V5X//ATTR", "refDataItem", refDataItem);
 		// Walks up to the outermost memberSet, the one directly under memberSetStructure, so a
 		// nested item resolves to the same root as its ancestors. A root match returns itself.
 		if (memberSet != null) {
			// return the root memberset
			memberSet = (Element) memberSet.selectSingleNode("./ancestor-or-self::*[local-name()='memberSet'  and " +
					"parent::*[local-name()='memberSetStructure']]");
			return memberSet;
		}
		return null;
	}

	/**
	 * Determine the drill behavior associated with the specified data item.
	 * 
	 * @param drillDirection - DRILL_DOWN or DRILL_UP
	 * @param queryRef - Name of the query associated with the specified data item
	 * @param refDataItem - Identifies the data item in the specified query
	 * 
	 * @return The associated drill behavior as a string, for example "replaceExpression".   Refer to the
	 * DrillBehavior enum for more information. 
	 */
	public String getDrillBehavior(String drillDirection, String queryRef, String refDataItem) {

		// Stays empty when no behavior is authored for this query and item, or when the direction
		// is neither constant. A drillSimpleType without a type attribute yields null. Both
		// results make processDefinedItemDrillBehavior do nothing.
		String drillBehavior = "";
		Element drillBehaviorElement = null;
		// Now check for drillDataItemBehavior element with refDataItem = rootRefDataItem
		// for drillDown operation
		if (drillDirection.equals(DRILL_DOWN)) {
			Element drillDataItemBehaviorElement = V5X.selectSingleNode(reportToModifyRootElement, 
					"drillBehavior", "//V5X//CHILD", "drillQueryBehavior", "//V5X//ATTR", 
					"refQuery", queryRef, "drillDataItemBehavior", 
					"//V5X//ATTR", "refDataItem", refDataItem);
			if (drillDataItemBehaviorElement != null) {
				// get drillDownBehavior 
				Element drillDownBehaviorElement = (Element) drillDataItemBehaviorElement.selectSingleNode(".//*[local-name()='drillDownBehavior']");
				// check drillSimpleType
				if (drillDownBehaviorElement != null) {
					drillBehaviorElement = (Element) drillDownBehaviorElement.selectSingleNode(".//*[local-name()='drillSimpleType']");	
					if (drillBehaviorElement != null) {
						// Extract the attribute value of the "type" attribute.
						drillBehavior = drillBehaviorElement.attributeValue("type");
					} else {
						// find drillChange under drillDataDitemBehavior as the drillChange may not under drillBehavior
						Element drillChangeBehaviorElement = (Element) drillDataItemBehaviorElement.selectSingleNode(".//*[local-name()='drillChange']");	
						// The three checks run in order and each match overwrites the previous
						// one, so drillAncestor wins over drillChangeToDepthBasedExpression, which
						// wins over drillChange. They search the whole drillDataItemBehavior, and
						// are reached only when drillDownBehavior exists without a
						// drillSimpleType.
						if (drillChangeBehaviorElement != null) {
							drillBehavior = DrillBehavior.drillChange.toString();
						}
						
						// find drillChangeToDepthBasedExpression under drillDataDitemBehavior as the drillChange may not under drillBehavior
						Element drillChangeToDepthBasedExpressionElement = (Element) drillDataItemBehaviorElement.selectSingleNode(".//*[local-name()='drillChangeToDepthBasedExpression']");	
						if (drillChangeToDepthBasedExpressionElement != null) {
							drillBehavior = DrillBehavior.drillChangeToDepthBasedExpression.toString();
						}
						
						// find drillAncestor under drillDataDitemBehavior as the drillChange may not under drillBehavior
						Element drillAncestor = (Element) drillDataItemBehaviorElement.selectSingleNode(".//*[local-name()='drillAncestor']");	
						if (drillAncestor != null) {
							drillBehavior = DrillBehavior.drillAncestor.toString();
						}
					}
				}

			}
		} else if (drillDirection.equals(DRILL_UP)) {
			// Now check for drillDataItemBehavior element with refDataItem = rootRefDataItem
			// for drillUp operation
			Element drillDataItemBehaviorElement = V5X.selectSingleNode(reportToModifyRootElement, 
					"drillBehavior", "//V5X//CHILD", "drillQueryBehavior", "//V5X//ATTR", 
					"refQuery", queryRef, "drillDataItemBehavior", 
					"//V5X//ATTR", "refDataItem", refDataItem);
			if (drillDataItemBehaviorElement != null) {
				// get drillUpBehavior 
				Element drillUpBehaviorElement = (Element) drillDataItemBehaviorElement.selectSingleNode(".//*[local-name()='drillUpBehavior']");
				// check drillSimpleType
				if (drillUpBehaviorElement != null) {
					drillBehaviorElement = (Element) drillUpBehaviorElement.selectSingleNode(".//*[local-name()='drillSimpleType']");	
					if (drillBehaviorElement != null) {
						// Extract the attribute value of the "type" attribute.
						drillBehavior = drillBehaviorElement.attributeValue("type");
					} else {
						// find drillChange under drillDataDitemBehavior as the drillChange may not under drillBehavior
						Element drillChangeBehaviorElement = (Element) drillDataItemBehaviorElement.selectSingleNode(".//*[local-name()='drillChange']");	
						// Same precedence as the drill down branch: a later match overrides an
						// earlier one.
						if (drillChangeBehaviorElement != null) {
							drillBehavior = DrillBehavior.drillChange.toString();
						}
						
						// find drillChangeToDepthBasedExpression under drillDataDitemBehavior as the drillChange may not under drillBehavior
						Element drillChangeToDepthBasedExpressionElement = (Element) drillDataItemBehaviorElement.selectSingleNode(".//*[local-name()='drillChangeToDepthBasedExpression']");	
						if (drillChangeToDepthBasedExpressionElement != null) {
							drillBehavior = DrillBehavior.drillChangeToDepthBasedExpression.toString();
						}
						
						// find drillAncestor under drillDataDitemBehavior as the drillChange may not under drillBehavior
						Element drillAncestor = (Element) drillDataItemBehaviorElement.selectSingleNode(".//*[local-name()='drillAncestor']");	
						if (drillAncestor != null) {
							drillBehavior = DrillBehavior.drillAncestor.toString();
						}
					}
				}

			}
		}

		return drillBehavior;
	}

	/**
	 * Examine the drill behavior of the specified data item and process accordingly.
	 * This handles the processing for drill up or down of a data item where the drill behavior is any type.
	 * 
	 * @param drillDirection - DRILL_DOWN or DRILL_UP
	 * @param refDataItem - Identifies the data item in the specified query
	 * @param memberSetElement - The memberSet element containing data items in a member set
	 * @param drillBehavior - The drill behavior associated with this member set
	 * @param drillMUN - Tuple in MUN format of current node on which you are drill down or drill up
	 * 
	 * @return True if processing should continue (i.e. one or more data items in query need to be processed).
	 * 		   False if processing should be terminated.  
	 * @throws NorbeviaServiceRequestException
	 * @throws ActionException
	 */
	public boolean processDefinedItemDrillBehavior(String drillDirection, 
			String refDataItem, 
			Element memberSetElement, 
			String drillBehavior, 
			String drillMUN) 
	throws NorbeviaServiceRequestException, ActionException
	{
		boolean continueProcessingItems = true;
		if (drillBehavior == null || drillBehavior.length() == 0) {
			return continueProcessingItems;
		}

		// The original expression is read before the apply method runs, because those methods
		// rewrite the expression text. A high level item without its own expression child gives
		// null here, and then no reset data is recorded below.
		Element dataItemElement = v5Query.findItem(refDataItem);
		String originalExpression = (dataItemElement == null) ? null : dataItemElement.elementText("expression");

		// Enum.valueOf needs the exact constant name and throws IllegalArgumentException for any
		// other text. A type attribute outside the DrillBehavior names therefore fails here rather
		// than reaching the default branch.
		switch(DrillBehavior.valueOf(drillBehavior)) {
		case replaceExpression:
			continueProcessingItems = applyReplaceExpression(drillDirection, refDataItem, drillMUN);
			break;
		
		case replaceItem:
			continueProcessingItems = applyReplaceItem(drillDirection, refDataItem, drillMUN);
			break;
		
		case emptySet:
			continueProcessingItems = applyEmptySet(drillDirection, refDataItem, drillMUN);
			break;

		case drillChange:
			continueProcessingItems = applyDrillChange(drillDirection, refDataItem, drillMUN);
			break;
		
		case drillChangeToDepthBasedExpression:
			continueProcessingItems = applyDrillChangeToDepthBasedExpression(drillDirection, refDataItem, drillMUN);
			break;

		case drillAncestor:
			continueProcessingItems = applyDrillAncestor(drillDirection, refDataItem, drillMUN);
			break;

		case preserve:
		default:
			// Every other constant has its own case, so only preserve reaches this branch.
			assert(DrillBehavior.valueOf(drillBehavior).equals(DrillBehavior.preserve));
		continueProcessingItems = applyPreserve(drillDirection, refDataItem);
		break;
		}
		
		// RAP_DrillResetExpression is written only when it is absent, so after several drills it
		// still holds the expression from before the first one. Preserve leaves the expression
		// unchanged and records nothing.
		if (DrillBehavior.valueOf(drillBehavior) != DrillBehavior.preserve && originalExpression != null) {
			if (dataItemElement.elementText("expression") != null &&
					V5SpecHelper.getXMLAttribute(dataItemElement, "RAP_DrillResetExpression") == null) {
				V5SpecHelper.setXMLAttribute(dataItemElement, "RAP_DrillResetExpression", originalExpression, "no");
			}
			
			// Unlike the reset expression, RAP_HUN is overwritten on every drill that is not
			// preserve.
			if (selectedCell.nodeHierarchyUniqueName != null) {
				V5SpecHelper.setXMLAttribute(dataItemElement, "RAP_HUN", selectedCell.nodeHierarchyUniqueName, "no");
			}
		}

		return continueProcessingItems;
	}

	/**
	 * Apply the drill behavior of replaceExpression.   When the drill behavior of the selected data item is 
	 * replaceExpression, the expression within this data item is replaced by a new expression that drills on 
	 * to the child of the current data item
	 * 
	 * @param drillDirection - DRILL_DOWN or DRILL_UP
	 * @param refDataItem - Identifies the data item in the specified query
	 * @param drillMUN - Tuple in MUN format of current node on which you are drill down or drill up
	 * 
	 * @return True if the data item was updated, otherwise false.
	 * @throws NorbeviaServiceRequestException
	 * @throws ActionException
	 */
	public boolean applyReplaceExpression(String drillDirection, 
			String refDataItem, 
			String drillMUN)
	throws NorbeviaServiceRequestException, ActionException
	{
		String label = "";
		
		Element dataItemElement = v5Query.findItem(refDataItem);
		if( dataItemElement == null ) return false;
		// drillQueryBehavior element was present, meaning that data item was converted 
		// to higher level, it is necessary to convert the item from
		// measure/dataItemMeasure/dataItemSetExpression/dataItemMemberSet to dimensionInfo
		if ( isHighLevelDataItem(dataItemElement) ) {
			// The third argument is true here, so a dataItemMemberSet with a set expression
			// becomes a dataItemSetExpression that keeps that expression. The other apply methods
			// pass false and build the expression from the MUN instead.
			dataItemElement = preProcessHighLevelDataItem(dataItemElement, drillMUN, true);
			if (dataItemElement == null) {
				return false;
			}
		}			
		Element expressionElement = (Element) dataItemElement.selectSingleNode( ".//*[local-name()='expression']"); 
		if( expressionElement == null ) return false;

		if (drillDirection.equals(DRILL_DOWN)) {
			List<Element> listDataContainers = V5SpecHelper.getListLayoutComponentByQuery(
					reportToModifyRootElement, selectedCell.queryName);

			// On a leaf in a report that has a list, the item is marked not drillable and
			// isolated, and it keeps the bare MUN. Otherwise the expression becomes the member's
			// children, e.g. MUN [m] gives children([m]).
			if (listDataContainers.size() > 0 && isDrillingOnLeaf) {
				V5Drillability.setDrillDownDisabled(this.v5Query, dataItemElement);
				V5Drillability.setIsIsolated(dataItemElement);
			} else {
				drillMUN = "children(" + drillMUN + ")";
			}
			label = selectedCell.nodeDisplay;

		} else if (drillDirection.equals(DRILL_UP)) {
			// distance is computed only by applyReplaceItem and otherwise keeps its value from
			// earlier calls on this instance, starting at 0. Every value other than 1 is handled
			// as a drill of more than one level.
			if (distance != 1 ) distance = 2;
			boolean bIsIsolatedOnList = V5Drillability.isIsolated(dataItemElement);

			switch (distance) {
			case 1: // drill up by one level
				// When isolated on top, the expression is set to the incoming MUN unchanged and
				// the label stays empty.
				if (!isIsolatedOnTop) {
					MemberInfo parent = baseAction.getRapServiceRequestManager()
					.getAncestorInfo(this.v5Query, selectedCell.nodeUse, 1);
					
					if (parent == null) return false;
					label = parent.getMemberCaption();
					drillMUN = parent.getMUN();

					if (drillMUN == null || drillMUN.length() == 0) return false;
					drillMUN = "children(" + drillMUN + ")";
				}				
				break;
			case 2:// drill up by more than one level
				// Parent-based drill: from an isolated leaf, from the top of a set that is not
				// isolated on top, or on an item marked isolated in a list.
				if ((isDrillingOnLeaf && isIsolatedOnLeaf) || (isDrillingOnTop && !isIsolatedOnTop) || bIsIsolatedOnList) {
					MemberInfo parent = baseAction.getRapServiceRequestManager()
					.getAncestorInfo(this.v5Query, selectedCell.nodeUse, 1);
					if (parent == null) return false;
					label = parent.getMemberCaption();
					drillMUN = parent.getMUN();

					if (drillMUN == null || drillMUN.length() == 0) return false;

					// The children form is used only for the isolated cases. From the top, the
					// expression is the parent member itself.
					if ((isDrillingOnLeaf && isIsolatedOnLeaf) || bIsIsolatedOnList) {
						drillMUN = "children(" + drillMUN + ")";
					}
					// Undoes the isolation mark set when drilling down onto a leaf.
					if (bIsIsolatedOnList) {
						V5Drillability.clearIsIsolated(dataItemElement);
					}
				} else if (!isDrillingOnTop) {
					
					MemberInfo grandparent = baseAction.getRapServiceRequestManager()
					.getAncestorInfo(this.v5Query, selectedCell.nodeUse, 2);
					if (grandparent == null) return false;
					label = grandparent.getMemberCaption();
					drillMUN = grandparent.getMUN();
					drillMUN = "children(" + drillMUN + ")";
				}
				break;
			}
		}				
		
		expressionElement.setText(drillMUN);

		// Only labels that differ from the node name are kept on the item; a matching label is
		// removed.
		if (label.equals(selectedCell.nodeName)) {
			Attribute labelAttribute = dataItemElement.attribute("label");
			if (labelAttribute != null) {
				dataItemElement.remove(labelAttribute); 
			}
		} else {
			addLabelToDataItem(dataItemElement, label);
		}

		return true;
	}

	/**
	 * Apply the drill behavior of replaceItem.   When the drill behavior of the selected data item is 
	 * replaceItem, the expression within this data item is replaced by an expression that drills on the 
	 * to the child of the current data item
	 * 
	 * @param drillDirection - DRILL_DOWN or DRILL_UP
	 * @param refDataItem - Identifies the data item in the specified query
	 * @param drillMUN - Tuple in MUN format of current node on which you are drill down or drill up
	 * 
	 * @return True if the data item was updated, otherwise false.
	 * @throws NorbeviaServiceRequestException
	 * @throws ActionException
	 */
	public boolean applyReplaceItem(String drillDirection, 
			String refDataItem, 
			String drillMUN)
	throws NorbeviaServiceRequestException, ActionException
	{
		String label = "";
		
		Element dataItemElement = v5Query.findItem(refDataItem);
		if( dataItemElement == null ) return false;
		// drillQueryBehavior element was present, meaning that data item was converted 
		// to higher level, it is necessary to convert the item from
		// measure/dataItemMeasure/dataItemSetExpression/dataItemMemberSet to dimensionInfo
		if ( isHighLevelDataItem(dataItemElement) ) {
			// The two-argument form converts a dataItemMemberSet to a dataItem built from its MUN
			// child, or from drillMUN when there is no MUN child.
			dataItemElement = preProcessHighLevelDataItem(dataItemElement, drillMUN);
			if (dataItemElement == null) {
				return false;
			}
			
		}			
		Element expressionElement = (Element) dataItemElement.selectSingleNode( ".//*[local-name()='expression']"); 
		if( expressionElement == null ) return false;

		// Drilling down keeps the incoming MUN as the expression and only labels the item with the
		// parent's caption.
		if (drillDirection.equals(DRILL_DOWN)) {
			MemberInfo parent = baseAction.getRapServiceRequestManager()
			.getAncestorInfo(this.v5Query, selectedCell.nodeUse, 1);
			if (parent == null) return false;
			label = parent.getMemberCaption();

			addLabelToDataItem(dataItemElement, label);

		} else if (drillDirection.equals(DRILL_UP)) {
			// The distance is stored in the field, which later replaceExpression and emptySet
			// calls on this instance also read.
			distance = this.getDistance();

			// Distances other than 1 and 2 match no case, so the expression is set to the incoming
			// MUN and no label is added.
			switch (distance) {
			case 1: { // drill up by one level
			MemberInfo parent = baseAction.getRapServiceRequestManager()
			.getAncestorInfo(this.v5Query, selectedCell.nodeUse, 1);
			// From an isolated leaf the label is the parent's caption, otherwise the
			// grandparent's. The expression is the parent MUN in both cases.
			if ((isDrillingOnLeaf && isIsolatedOnLeaf)) {
				if (parent == null) return false;
				label = parent.getMemberCaption();

			} else {
				MemberInfo grandParent = baseAction.getRapServiceRequestManager()
				.getAncestorInfo(this.v5Query, selectedCell.nodeUse, 2);
				if (parent == null || grandParent == null) return false;
				label = grandParent.getMemberCaption();
			}
			drillMUN = parent.getMUN();

			if (drillMUN == null || drillMUN.length() == 0) return false;

			addLabelToDataItem(dataItemElement, label);				
			break;
			}
			case 2: // drill up by more than one level
				if (isOneLevelAbove(refDataItem)) {		
					if(refDataItem.equals(selectedCell.nodeName)) {
						// This also changes the field, so items processed after this one see
						// distance 1.
						distance = 1;
						MemberInfo parent = baseAction.getRapServiceRequestManager()
						.getAncestorInfo(this.v5Query, selectedCell.nodeUse, distance);
						if (parent == null) return false;
						label = parent.getMemberCaption();
						drillMUN = parent.getMUN();
						if (drillMUN == null || drillMUN.length() == 0) return false;
					} else {
						MemberInfo grandParent = baseAction.getRapServiceRequestManager()
						.getAncestorInfo(this.v5Query, selectedCell.nodeUse, 2);
						if (grandParent == null) return false;
						label = grandParent.getMemberCaption();
						drillMUN = grandParent.getMUN();
						if (drillMUN == null || drillMUN.length() == 0) return false;
					}
					Attribute labelAttribute = dataItemElement.attribute("label");
					if (labelAttribute != null) {
						dataItemElement.remove(labelAttribute); 
					}
				} else {
					MemberInfo grandParent = baseAction.getRapServiceRequestManager()
					.getAncestorInfo(this.v5Query, selectedCell.nodeUse, 2);
					if (grandParent == null) return false;
					drillMUN = grandParent.getMUN();
					if (drillMUN == null || drillMUN.length() == 0) return false;

					// label is still empty at this point, so the item gets an empty label
					// attribute.
					addLabelToDataItem(dataItemElement, label);
				}
				break;
			}
		}				

		expressionElement.setText(drillMUN);

		return true;
	}
	
	/**
	 * Apply the drill behavior of preserve.  For this drill behavior the data item is unchanged.
	 * 
	 * @param drillDirection - DRILL_DOWN or DRILL_UP
	 * @param refDataItem - Identifies the data item in the specified query
	 * 
	 * @return True unless the data item cannot be found.
	 * @throws NorbeviaServiceRequestException
	 * @throws ActionException
	 */
	public boolean applyPreserve(String drillDirection, String refDataItem)
	throws NorbeviaServiceRequestException, ActionException
	{
		Element dataItemElement = v5Query.findItem(refDataItem);
		if( dataItemElement == null ) return false;

		// The expression is never touched here; only the label changes.
		if (drillDirection.equals(DRILL_DOWN)) {
			addLabelToDataItem(dataItemElement, selectedCell.nodeDisplay);
		} else if (drillDirection.equals(DRILL_UP)) {
			MemberInfo grandparent = baseAction.getRapServiceRequestManager()
			.getAncestorInfo(this.v5Query, selectedCell.nodeUse, 2);
			if (grandparent == null) return true;
			String label = grandparent.getMemberCaption();		
			if (label.equals(selectedCell.nodeName)) {
				Attribute labelAttribute = dataItemElement.attribute("label");
				if (labelAttribute != null) {
					dataItemElement.remove(labelAttribute); 
				}
			} else {
				addLabelToDataItem(dataItemElement, label);
			}
		}

		return true;
	}

	/**
	 * Apply the drill behavior of emptySet.  When the drill behavior of the selected data item is 
	 * emptySet, the expression within this data item is replaced by an expression that drills on the 
	 * to the child of the current data item but tags on an empty set expression.
	 * 
	 * @param drillDirection - DRILL_DOWN or DRILL_UP
	 * @param refDataItem - Identifies the data item in the specified query
	 * @param drillMUN - Tuple in MUN format of current node on which you are drill down or drill up
	 * 
	 * @return True if the data item was updated, otherwise false.
	 * @throws NorbeviaServiceRequestException
	 * @throws ActionException
	 */
	public boolean applyEmptySet(String drillDirection, 
			String refDataItem, 
			String drillMUN)
	throws NorbeviaServiceRequestException, ActionException
	{
		String label = "";
		Element dataItemElement = v5Query.findItem(refDataItem);
		if( dataItemElement == null ) return false;
		
		// drillQueryBehavior element was present, meaning that data item was converted 
		// to higher level, it is necessary to convert the item from
		// measure/dataItemMeasure/dataItemSetExpression/dataItemMemberSet to dimensionInfo
		if ( isHighLevelDataItem(dataItemElement) ) {
			dataItemElement = preProcessHighLevelDataItem(dataItemElement, drillMUN);
			if (dataItemElement == null) {
				return false;
			}
		}			
		Element expressionElement = (Element) dataItemElement.selectSingleNode( ".//*[local-name()='expression']"); 
		if( expressionElement == null ) return false;

		if (drillDirection.equals(DRILL_DOWN)) {
			// Wraps the member's hierarchy in an empty set, e.g. MUN [m] gives
			// emptySet(hierarchy([m])).
			drillMUN = "emptySet(hierarchy(" + drillMUN + "))";
			label = selectedCell.nodeDisplay;

		} else if (drillDirection.equals(DRILL_UP)) {
			// Same distance rule as applyReplaceExpression: any value other than 1 counts as more
			// than one level.
			if (distance != 1 ) distance = 2;
			switch (distance) {
			case 1: // drill up by one level
			    MemberInfo parent = baseAction.getRapServiceRequestManager()
					.getAncestorInfo(this.v5Query, selectedCell.nodeUse, 1);   
				if (parent == null) return false;
				label = parent.getMemberCaption();
				drillMUN = parent.getMUN();
				if (drillMUN == null || drillMUN.length() == 0) return false;
				drillMUN = "emptySet(hierarchy(" + drillMUN + "))";
				break;
			case 2:// drill up by more than one level
				MemberInfo grandparent = baseAction.getRapServiceRequestManager()
					.getAncestorInfo(this.v5Query, selectedCell.nodeUse, 2); 
				
				if (grandparent == null) return false;
				label = grandparent.getMemberCaption();
				drillMUN = grandparent.getMUN();

				// When the grandparent has no MUN, the parent and its caption are used instead.
				if (drillMUN == null || drillMUN.length() == 0) {
					MemberInfo parentDrill = baseAction.getRapServiceRequestManager()
						.getAncestorInfo(this.v5Query, selectedCell.nodeUse, 1);
					
					if (parentDrill == null) return false;
					label = parentDrill.getMemberCaption();
					drillMUN = parentDrill.getMUN();
					if (drillMUN == null || drillMUN.length() == 0) return false;
				}
				drillMUN = "emptySet(hierarchy(" + drillMUN + "))";
				break;
			}
		}				
		
		expressionElement.setText(drillMUN);

		if (label.equals(selectedCell.nodeName)) {
			Attribute labelAttribute = dataItemElement.attribute("label");
			if (labelAttribute != null) {
				dataItemElement.remove(labelAttribute); 
			}
		} else {
			addLabelToDataItem(dataItemElement, label);
		}

		return true;
	}

	/**
	 * Drill behavior drillChange: the item's expression becomes a reference to the data item named
	 * by the drillChange refDataItem. Without a drillChange element for this direction, nothing
	 * changes and true is returned.
	 */
	public boolean applyDrillChange(String drillDirection, 
			String refDataItem, 
			String drillMUN)
	throws NorbeviaServiceRequestException
	{
		String changeRefDataItem = "";
		
		Element dataItemElement = v5Query.findItem(refDataItem);
		if( dataItemElement == null ) return false;
		
		// Check for a drillChange element
		Element drillBehaviorElement = V5X.selectSingleNode(reportToModifyRootElement, 
				"drillBehavior", "//V5X//CHILD", "drillQueryBehavior", "//V5X//ATTR", 
				"refQuery", this.v5Query.getQueryName(), "drillDataItemBehavior", 
				"//V5X//ATTR", "refDataItem", refDataItem, 
				DRILL_UP.equals(drillDirection) ? "drillUpBehavior":"drillDownBehavior", "drillChange" );
		
		if (drillBehaviorElement != null) {	
			changeRefDataItem = drillBehaviorElement.attributeValue( "refDataItem");
		
			// drillQueryBehavior element was present, meaning that data item was converted 
			// to higher level, it is necessary to convert the item from
			// measure/dataItemMeasure/dataItemSetExpression/dataItemMemberSet to dimensionInfo
			if ( isHighLevelDataItem(dataItemElement) ) {
				if ("dataItemMemberSet".equals(dataItemElement.getName())) {
					// sameHierarchy is true when the target item belongs to the same root member
					// set. The == test relies on both lookups returning the same node of this
					// document.
					boolean sameHierarchy = (getRootMemberSet(dataItemElement.getDocument().getRootElement(),
														v5Query.getQueryName(), changeRefDataItem) == rootMemberSetElement);
					dataItemElement = preProcessHighLevelDataItem(dataItemElement, drillMUN, sameHierarchy);
				} else {
					dataItemElement = preProcessHighLevelDataItem(dataItemElement, drillMUN);
				}
			}
			Element expressionElement = (Element) dataItemElement.selectSingleNode( ".//*[local-name()='expression']"); 
			if( expressionElement != null ) {
				
				// Square brackets reference another data item by name, e.g. target Year gives
				// [Year].
				String	expression = '[' + changeRefDataItem + ']';
				expressionElement.setText(expression);
				// check if a label need to be set
				Element	changeDataItemElement = v5Query.findItem(changeRefDataItem);
				// The target's label is copied only when it has one; otherwise this item's label
				// stays as it was.
				if(( changeDataItemElement != null ) && ( changeDataItemElement.attribute( "label" ) != null )) {
					addLabelToDataItem( dataItemElement, changeDataItemElement.attributeValue( "label" ));
				}
			} else {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Apply the drill behavior of drillChangeToDepthBasedExpression.
	 * 
	 * When the drill behavior of the selected data item is drillChangeToDepthBasedExpression, the expression within 
	 * this data item is replaced by a new expression that contains a MUN of an ancestor member.   The distance from
	 * that ancestor member is determined by reading the value of the depth offset property, as in the definition
	 * shown below (depthOffset = 2).
	 * <drillBehavior>
     * <drillQueryBehavior refQuery="Query2">
     *    <drillDataItemBehavior refDataItem="Time">
     *       <drillUpBehavior>
     *          <drillChangeToDepthBasedExpression depthOffset="2"/>
     *       </drillUpBehavior>
     *       <drillDownBehavior>
     *          <drillChangeToDepthBasedExpression depthOffset="2"/>
     *        </drillDownBehavior>
     *     </drillDataItemBehavior>
     *     <drillDataItemBehavior refDataItem="Channel">
     *        <drillDownBehavior>
     *           <drillChangeToDepthBasedExpression depthOffset="2"/>
     *         </drillDownBehavior>
     *         <drillUpBehavior>
     *                 <drillChangeToDepthBasedExpression depthOffset="2"/>
     *         </drillUpBehavior>
     *     </drillDataItemBehavior>
     *  </drillQueryBehavior>
	 * </drillBehavior>
	 * 
	 * @param drillDirection - DRILL_DOWN or DRILL_UP
	 * @param refDataItem - Identifies the data item in the specified query
	 * @param drillMUN - Tuple in MUN format of current node on which you are drill down or drill up
	 * 
	 * @return True unless an error is encountered.
	 * @throws NorbeviaServiceRequestException
	 * @throws ActionException
	 */
	public boolean applyDrillChangeToDepthBasedExpression(String drillDirection, 
			String refDataItem, 
			String drillMUN)
	throws NorbeviaServiceRequestException, ActionException
	{
		Element dataItemElement = v5Query.findItem(refDataItem);
		if( dataItemElement == null ) return false;

		// drillQueryBehavior element was present, meaning that data item was converted 
		// to higher level, it is necessary to convert the item from
		// measure/dataItemMeasure/dataItemSetExpression/dataItemMemberSet to dimensionInfo
		if ( isHighLevelDataItem(dataItemElement) ) {
			dataItemElement = preProcessHighLevelDataItem(dataItemElement, drillMUN);
			if (dataItemElement == null) {
				return false;
			}
		}			
		
		String depthOffset = "";
		String drillMUNLevel = drillMUN;
		String label = "";        

		// For a direction that is neither constant, drillMUNLevel stays the incoming MUN and the
		// expression is set to it.
		if (drillDirection.equals(DRILL_DOWN)) {
			
			// Check for a drillChangeToDepthBasedExpression element
			Element drillBehaviorElement = V5X.selectSingleNode(reportToModifyRootElement, 
					"drillBehavior", "//V5X//CHILD", "drillQueryBehavior", "//V5X//ATTR", 
					"refQuery", this.v5Query.getQueryName(), "drillDataItemBehavior", 
					"//V5X//ATTR", "refDataItem", refDataItem, 
					"drillDownBehavior", "drillChangeToDepthBasedExpression" );
		
			if (drillBehaviorElement == null) {
				
				// Nothing to be done.
				return true;
			}
			
			depthOffset = drillBehaviorElement.attributeValue("depthOffset");		
			// The ancestor is calculated from the child of the selected node
			MemberInfo childInfo = baseAction.getRapServiceRequestManager()
			                                 .getChildInfo(this.v5Query, selectedCell.nodeUse);
			
			String drillMUNChild = childInfo.getMUN();
			
			// Without a child MUN the expression is set to the drilled MUN and no label is added
		    if (drillMUNChild != null && drillMUNChild.length() != 0) {
				// depthOffset must parse as an int; a missing or non-numeric attribute throws
				// NumberFormatException.
				int ancestorDistance = Integer.parseInt(depthOffset);
				MemberInfo ancestor = baseAction.getRapServiceRequestManager()
				        .getAncestorInfo(this.v5Query, drillMUNChild, ancestorDistance);
				
				String drillMUNAncestor = "";
				// Without an ancestor at that distance, the child MUN itself is used.
				if(ancestor != null) {
					drillMUNAncestor = ancestor.getMUN();
				} else {
					drillMUNAncestor = drillMUNChild;
				}
				
				// Get the first tuple
				int endIndexLevel = drillMUNAncestor.indexOf("->");
				// The expression is cut at the first "->", and the label is the text between the
				// last '[' and the last ']' of that part, e.g. [a].[b].[c]->[d] gives expression
				// [a].[b].[c] and label c. Without "->", or with it at index 0, the incoming MUN
				// is kept and no label is added.
				if (endIndexLevel > 0 ) {
					drillMUNLevel = drillMUNAncestor.substring(0, endIndexLevel);        			
					// Extract the label from the tuple
					int beginIndexLabel = drillMUNLevel.lastIndexOf('[') + 1;
					int endIndexLabel = drillMUNLevel.lastIndexOf(']');
					label = drillMUNLevel.substring(beginIndexLabel, endIndexLabel);			
				}
			}

		} else if (drillDirection.equals(DRILL_UP)) {
			
			// Check for a drillChangeToDepthBasedExpression element
			Element drillBehaviorElement = V5X.selectSingleNode(reportToModifyRootElement, 
					"drillBehavior", "//V5X//CHILD", "drillQueryBehavior", "//V5X//ATTR", 
					"refQuery", this.v5Query.getQueryName(), "drillDataItemBehavior", 
					"//V5X//ATTR", "refDataItem", refDataItem, 
					"drillUpBehavior", "drillChangeToDepthBasedExpression");
		
			if (drillBehaviorElement == null) {
				// Nothing to be done.
				return true;
			}
			
			depthOffset = drillBehaviorElement.attributeValue("depthOffset");						
			// One more than the offset, e.g. depthOffset 2 looks 3 levels above the drilled
			// member.
			int ancestorDistance = Integer.parseInt(depthOffset) + 1;
			MemberInfo ancestor = baseAction.getRapServiceRequestManager()
			                                .getAncestorInfo(this.v5Query, drillMUN, ancestorDistance);
			
			String drillMUNAncestor = (ancestor == null) ? null : ancestor.getMUN();
			// Without an ancestor MUN the expression is set to the drilled MUN and no label is added
            if (drillMUNAncestor != null && drillMUNAncestor.length() != 0) {
				// Get the first tuple
				int endIndexLevel = drillMUNAncestor.indexOf("->");
				if (endIndexLevel > 0 ) {
					drillMUNLevel = drillMUNAncestor.substring(0, endIndexLevel);        			
					// Extract the label from the tuple
					int beginIndexLabel = drillMUNLevel.lastIndexOf('[') + 1;
					int endIndexLabel = drillMUNLevel.lastIndexOf(']');
					label = drillMUNLevel.substring(beginIndexLabel, endIndexLabel);			
				}
            }
		}

		// Set the data item expression to the new MUN now
		Element expressionElement = (Element) dataItemElement.selectSingleNode( ".//*[local-name()='expression']"); 		
		if( expressionElement != null ) {        		
			// Empty values leave the expression or label unchanged.
			if (drillMUNLevel.length() != 0) {
				expressionElement.setText(drillMUNLevel);
			}
			if (label.length() != 0) {
				addLabelToDataItem(dataItemElement, label);
			}

		} else {
			return false;
		}

		return true;
	}

	/**
	 * Apply the drill behavior of drillAncestor.   
	 * 
	 * When the drill behavior of the selected data item is drillAncestor, the expression within 
	 * this data item is replaced by a new expression that contains a MUN of an ancestor member.   The distance from
	 * that ancestor member is determined by reading the value of the depth offset property.
	 * 
	 * If there does not exist a MUN for the specified value of depthOffset, then no change will be made to the expression.
	 * 
	 * @param drillDirection - DRILL_DOWN or DRILL_UP
	 * @param refDataItem - Identifies the data item in the specified query
	 * @param drillMUN - Tuple in MUN format of current node on which you are drill down or drill up
	 * 
	 * @return True unless an error is encountered.
	 * @throws NorbeviaServiceRequestException
	 * @throws ActionException
	 */
	public boolean applyDrillAncestor(String drillDirection, 
			String refDataItem, 
			String drillMUN)
	throws NorbeviaServiceRequestException, ActionException
	{
		Element dataItemElement = v5Query.findItem(refDataItem);
		if( dataItemElement == null ) return false;

		// drillQueryBehavior element was present, meaning that data item was converted 
		// to higher level, it is necessary to convert the item from
		// measure/dataItemMeasure/dataItemSetExpression/dataItemMemberSet to dimensionInfo
		if ( isHighLevelDataItem(dataItemElement) ) {
			dataItemElement = preProcessHighLevelDataItem(dataItemElement, drillMUN);
			if (dataItemElement == null) {
				return false;
			}
		}			
		
		String depthOffset = "";
		String drillMUNAncestor = "";
		String labelAncestor = "";        

		if (drillDirection.equals(DRILL_DOWN)) {
			
			// If we are already as the leaf then there is nothing to be done
			if (isDrillingOnLeaf) return true;

			// Check for a drillAncestor element
			Element drillBehaviorElement = V5X.selectSingleNode(reportToModifyRootElement, 
					"drillBehavior", 
					"//V5X//CHILD", "drillQueryBehavior", 
					"//V5X//ATTR", "refQuery", this.v5Query.getQueryName(), 
					"drillDataItemBehavior", "//V5X//ATTR", "refDataItem", refDataItem, 
					"drillDownBehavior",
					"drillAncestor");
		
			if (drillBehaviorElement == null) {				
				// Nothing to be done.
				return true;
			}
			
			depthOffset = drillBehaviorElement.attributeValue("depthOffset");						
			// A missing or non-numeric depthOffset throws NumberFormatException.
			switch(Integer.parseInt(depthOffset)) {
			
				case 0:
					// Use the MUN of the child of the selected node
					MemberInfo childInfo = baseAction.getRapServiceRequestManager()
					                                 .getChildInfo(this.v5Query, selectedCell.nodeUse);
					
					// An invalid child falls back to the drilled MUN, still labelled with the
					// selected node's display value.
					if (childInfo.isValid()) {
						drillMUNAncestor = childInfo.getMUN();
					}
					// if there is no valid childInfo.MUN, we have to use drill MUN instead
					else {
						drillMUNAncestor = drillMUN;
					}
					labelAncestor = selectedCell.nodeDisplay;
					break;
					
				// Offset 1 keeps the selected member as the expression and labels it with its
				// parent's caption.
				case 1:
					drillMUNAncestor = drillMUN;
					MemberInfo parentInfo = baseAction.getRapServiceRequestManager().getAncestorInfo(this.v5Query, drillMUN, 1);
					labelAncestor = (parentInfo == null) ? "" : parentInfo.getMemberCaption();
			        break;					
			        
				default:
					// The expression uses the ancestor one level below the depth offset, the label the one at it
					int ancestorOffset = Integer.parseInt(depthOffset);	
					// e.g. depthOffset 3 takes the expression from 2 levels up and the label from
					// 3 levels up.
					int ancestorDistance = ancestorOffset - 1;
					MemberInfo ancestor = baseAction.getRapServiceRequestManager()
					                                     .getAncestorInfo(this.v5Query, drillMUN, ancestorDistance);			

					drillMUNAncestor = (ancestor == null) ? "" : ancestor.getMUN();
					ancestorDistance++;
					MemberInfo ancestor2 = baseAction.getRapServiceRequestManager()
					                                      .getAncestorInfo(this.v5Query, drillMUN, ancestorDistance);			
					labelAncestor = (ancestor2 == null) ? "" : ancestor2.getMemberCaption();
			        break;
			}

		} else if (drillDirection.equals(DRILL_UP)) {
			
			// If we are already at the top then there is nothing to be done
			if (isDrillingOnTop) return true;

			// Check for a drillAncestor element
			Element drillBehaviorElement = V5X.selectSingleNode(reportToModifyRootElement, 
					"drillBehavior", "//V5X//CHILD", "drillQueryBehavior", "//V5X//ATTR", 
					"refQuery", this.v5Query.getQueryName(), "drillDataItemBehavior", 
					"//V5X//ATTR", "refDataItem", refDataItem, 
					"drillUpBehavior", "drillAncestor");
		
			if (drillBehaviorElement == null) {
				// Nothing to be done.
				return true;
			}
			
			depthOffset = drillBehaviorElement.attributeValue("depthOffset");						
			
			// Get the mun of the ancestor one level above that indicated by the depth offset.
			int ancestorOffset = Integer.parseInt(depthOffset);
			// e.g. depthOffset 0 takes the expression from the parent and the label from the
			// grandparent.
			int ancestorDistance = ancestorOffset + 1;
			MemberInfo ancestor = baseAction.getRapServiceRequestManager()
			                                .getAncestorInfo(this.v5Query, drillMUN, ancestorDistance);			

			drillMUNAncestor = (ancestor == null) ? "" : ancestor.getMUN();
			
			// The label comes from the next ancestor up
			ancestorDistance++;
			MemberInfo ancestor2 = baseAction.getRapServiceRequestManager()
			                                .getAncestorInfo(this.v5Query, drillMUN, ancestorDistance);			
			labelAncestor = (ancestor2 == null) ? "" : ancestor2.getMemberCaption();
		}

		// Set the data item expression to the new MUN now
		Element expressionElement = (Element) dataItemElement.selectSingleNode( ".//*[local-name()='expression']"); 		
		if( expressionElement != null ) {        		
			// Expression and label are replaced only when non-empty, so an empty ancestor MUN
			// leaves the current expression in place.
			if (drillMUNAncestor.length() != 0) {
				expressionElement.setText(drillMUNAncestor);
			}
			if (labelAncestor.length() != 0) {
				addLabelToDataItem(dataItemElement, labelAncestor);
			}

		} else {
			return false;
		}

		return true;
	}

	/**
	 * Returns a value indicating whether the specified data item is a high level data item.
	 * 
	 * @param queryDataItem - Data item to be checked
	 * 
	 * @return true, if the data item is not "dataItem".  It is presumed to be a "higher level" dataitem if it's 
	 * 		   name is not "dataItem".  false, otherwise.
	 * 		   
	 * Examples of higher level dataItems are "DataItemSetExpression", "dataItemMeasure", and "dataItemMemberSet"		   
	 */
	public boolean isHighLevelDataItem (Element queryDataItem) {

		boolean isHighLevelDataItem = false;

		if (queryDataItem != null) {
			// null gives false. Any element name other than dataItem counts, not only the listed
			// ones.
			if (!"dataItem".equals(queryDataItem.getName())) {
				isHighLevelDataItem = true;
			} 
		}
		return isHighLevelDataItem;
	}

	/**
	 * Returns a dataitem element converted from dataItemMemberSet to dataItemSetExpression 
	 * or dataItem that contains drill MUN in the expression.
	 * 
	 * @param queryDataItem - DataItem object that needs to be converted
	 * @param drillMUN - MUN of the selected node in UI
	 * @return Converted data item element containing the drill MUN in its expression
	 */
	public Element preProcessHighLevelDataItem(Element queryDataItem, String drillMUN) {
		return preProcessHighLevelDataItem(queryDataItem, drillMUN, false);
	}

	/**
	 * Returns a dataitem element converted from dataItemMemberSet to dataItemSetExpression.
	 *    or dataItem.
	 * 
	 * @param queryDataItem - DataItem object that needs to be converted
	 * @param drillMUN - MUN of the selected node in UI
	 * @param MemberSetExpressionToDataItemSetExpression : if true, then for "dataItemMemberSet", it will be converted to "dataItemSetExpression" 
	 *                                                     if false, then for "dataItemMemberSet", it will be converted to "dataItem" 
	 * @return Converted dataItemSetExpression element
	 */
	public Element preProcessHighLevelDataItem(Element queryDataItem, 
			String drillMUN, boolean MemberSetExpressionToDataItemSetExpression) {

		String expression = ""; // use the set expression, if available
		Element expressionElement = queryDataItem.element("expression");
		// An item that already has an expression child is returned unchanged, whatever its element
		// name.
		if(expressionElement != null) {
			return queryDataItem;
		}

		// setSorting decides the default target, since only a dataItemSetExpression carries it
		// over.
		String targetItemName = ((queryDataItem.element("setSorting") == null) ? 
				                       "dataItem" : 
					                  "dataItemSetExpression");
		// When the flag is set but the member set has no setExpression/expression, the expression
		// stays empty and the MUN child is not consulted.
		if (MemberSetExpressionToDataItemSetExpression && 
		        "dataItemMemberSet".equals(queryDataItem.getName())) {
			expressionElement = V5X.selectSingleNode(queryDataItem, "setExpression", "expression");
			if (expressionElement != null) {
				expression = expressionElement.getText();
				// if an dataitemsetexpression is required
				targetItemName = "dataItemSetExpression";
			}
		} else {
			// no expression take the mun.
			Element munElement = V5X.selectSingleNode(queryDataItem, "MUN");
			if (munElement != null) {
				expression = munElement.getText();
			} else if (drillMUN != null && drillMUN.length() != 0) {
				expression = drillMUN;
			}
		}
		
		// The replacement keeps the original namespace and the name attribute. Other attributes
		// such as label, and other children, are not copied.
		Element dataItemElementNew = DocumentHelper.createElement(DocumentHelper.createQName(
				targetItemName, queryDataItem.getNamespace()));
		dataItemElementNew.addAttribute("name", queryDataItem.attributeValue("name"));            
		
		// if we're converting to a SetExpression, we should retain the setSorting
		// element and also carry the dmDimension and dmHierarchy if available
		if (targetItemName.equals("dataItemSetExpression")) {
			Element setSorting =  queryDataItem.element("setSorting");
			if (setSorting != null) {
				dataItemElementNew.add(setSorting.createCopy());   
			}
			if (queryDataItem.element("dmDimension") != null) {
				dataItemElementNew.add(queryDataItem.element("dmDimension").createCopy());
			}
			if (queryDataItem.element("dmHierarchy") != null) {
				dataItemElementNew.add(queryDataItem.element("dmHierarchy").createCopy());
			}			
		}

		Element expressionElementNew = dataItemElementNew.addElement("expression");
		expressionElementNew.setText(expression);
		
		// The new element is added only after the old one is removed from the item list. If
		// removal fails, the original is returned and the new element is discarded.
		boolean isDataItemRemoved = this.v5Query.getItemList().removeDataItem(queryDataItem);
		if (isDataItemRemoved) {
			this.v5Query.getItemList().addDataItem(dataItemElementNew);
		} else {
			// just return input to keep the original data item
			return queryDataItem;
		}

		return dataItemElementNew;
	}
	
	/**
	 * A new DimensionalOperations is built on each call.
	 */
	private int getDistance() throws ActionException{
		DimensionalOperations dimensionalOperations = new DimensionalOperations(this.baseAction);
		int dist = dimensionalOperations.getAncestorDistance(v5Query, selectedCell);
		return dist;
	}

	/**
	 * True when both the parent and the item exist and the item carries no label or its label
	 * equals the parent's caption.
	 */
	public boolean isOneLevelAbove(String refDataItem)
	throws NorbeviaServiceRequestException, ActionException {

		boolean isDataItemOneAbove = false;

		MemberInfo parent = baseAction.getRapServiceRequestManager()
		.getAncestorInfo(this.v5Query, selectedCell.nodeUse, 1);
		if (parent == null) return false;

		String labelParent = parent.getMemberCaption();
		Element queryDataItemElement = v5Query.findItem(refDataItem);
		if( queryDataItemElement == null ) return false;
		
		String label = queryDataItemElement.attributeValue("label");
		if (label == null) {
			isDataItemOneAbove = true;
		} else if (label.equals(labelParent)) {
			isDataItemOneAbove = true;
		}
		
		return isDataItemOneAbove;
	}

	public void addLabelToDataItem(Element dataItemElement, String label) {
		dataItemElement.addAttribute("label", label);
	}

	/**
	 * Checks if you are drilling down on a leaf.  This uses a service call to check if there is any child MUN.
	 * 
	 * @param mun - Currently selected MUN
	 * 
	 * @return True if the current mun is a leaf othewise false.
	 */
	public boolean isDrillingOnLeaf(String mun)
	throws NorbeviaServiceRequestException, ActionException {

		boolean isDrillOnLeaf = false;

		// Without a base action, the member is reported as not a leaf.
		if( this.baseAction != null ) { 
			isDrillOnLeaf = !(baseAction.getRapServiceRequestManager()
					.ifHasChild(this.v5Query, mun));
		}
		return isDrillOnLeaf;
	}

	/**
	 * The mun argument is not used; the check works from selectedCell.nodeUse. A missing
	 * grandparent, or one without a MUN, means top. Without a base action the result is false.
	 */
	public boolean isDrillingOnTop(String mun) 
	throws NorbeviaServiceRequestException, ActionException {

		boolean isDrillOnTop = false;
		
		if (this.baseAction != null) {
			MemberInfo grandParent = baseAction.getRapServiceRequestManager()
			.getAncestorInfo(this.v5Query, selectedCell.nodeUse, 2);
			if (grandParent == null) return true; // if there is no parent, it is same as the top

			String drillMUN = grandParent.getMUN();
			if (drillMUN == null || drillMUN.length() == 0)
				// NOTE that we must be on the second level of a memberset structure
				// in order to have return a valid mun, hence the null check is not sufficient
				isDrillOnTop = true;
		}
		return isDrillOnTop;
	}


	/**
	 * Obtain the baseRefDataItem for the root memberset structure.   This is used to guide the presence
	 * of booleans such as isDrillingOnTop.
	 * 
	 * @param drillDirection - DRILL_DOWN or DRILL_UP
	 * @return The base refDataItem from the root memberset.   Returns "" if not found.
	 */
	public String getBaseRefDataItem(String drillDirection)
	{
		// Returns the first member set in document order whose behavior type for this direction is
		// replaceExpression. It is reached from preProcessBlockBase after drillOnMemberSet has
		// checked rootMemberSetElement for null.
		for (Element memberSet : (List<Element>) V5X.selectNodes(rootMemberSetElement, "memberSet")) {
			String rdi = memberSet.attributeValue("refDataItem");
			Element drillType = V5X.selectSingleNode(reportToModifyRootElement.element("drillBehavior"), 
					"drillDataItemBehavior", "//V5X//ATTR", "refDataItem", rdi, 
					drillDirection.equals(DRILL_DOWN) ? "drillDownBehavior": "drillUpBehavior",
					"//V5X//CHILD", "//V5X//ANYCHILD");
			if (drillType != null && DrillBehavior.replaceExpression.toString().equals(drillType.attributeValue("type"))) {
				return rdi;
			}
		}
		return "";
	}
	
	/**
	 * A shared processor for drillUp/drillDown that handles isDrillingOnLeaf, isIsolatedOnLeaf, isDrillingOnTop and 
	 * isIsolatedOnTop.
	 * 
	 * This call may throw a NorbeviaServiceRequestException if the mun cannot be obtained on isIsolatedOnTop.
	 * 
	 * @param drillDirection - drillDown or DrillUp
	 */
	public void preProcessBlockBase(String drillDirection) 
	throws NorbeviaServiceRequestException, ActionException
	{
		// Flags not set for the chosen direction keep their values from earlier calls on this
		// instance.
		if (drillDirection.equals(DRILL_DOWN)) {
			isDrillingOnLeaf = isDrillingOnLeaf(selectedCell.nodeUse);
			isIsolatedOnLeaf = isIsolatedOnLeaf(drillDirection);
		} else if (drillDirection.equals(DRILL_UP)) {
			isDrillingOnTop = isDrillingOnTop(selectedCell.nodeUse);
			isIsolatedOnTop = isIsolatedOnTop();
			// Drill up also needs the leaf flags, because applyReplaceExpression and
			// applyReplaceItem read them when going up.
			isDrillingOnLeaf = isDrillingOnLeaf(selectedCell.nodeUse);
			isIsolatedOnLeaf = isIsolatedOnLeaf(drillDirection);
		}
	}
	
	/**
	 * Calculates whether the original hierarchy uses replaceExpression with an isolated expression.   It must be 
	 * isolated and not the "children(" form.
	 * 
	 * @param drillDirection - drillDown or DrillUp
	 * @return True or false. 
	 */
	public boolean isIsolatedOnLeaf(String drillDirection) {
		
		boolean isolatedOnLeaf = false;
		String baseRefDataItem = getBaseRefDataItem(drillDirection);
		Element baseDataItem = this.v5Query.findItem(baseRefDataItem);
		if (baseDataItem != null) {
			Element expressionElement = (Element) baseDataItem.selectSingleNode(".//*[local-name()='expression']");
			if (expressionElement != null) { 
				String expression = expressionElement.getText();
				// e.g. children([m]) is not isolated while [m] is. With no base item, or no
				// expression, the result is false.
				if (expression.startsWith("children(")) {
					isolatedOnLeaf = false;
				}
				else {
					isolatedOnLeaf = true;
				}
			}
		}
		return isolatedOnLeaf;
	}

	/**
	 * Checks whether the selected member has no parent MUN, i.e. it is isolated at the top.
	 * 
	 * @return True or false
	 * @throws NorbeviaServiceRequestException
	 */
	public boolean isIsolatedOnTop() 
	throws NorbeviaServiceRequestException, ActionException
	{	
		boolean isolatedOnTop = false;
		MemberInfo parent = baseAction.getRapServiceRequestManager()
		.getAncestorInfo(this.v5Query, selectedCell.nodeUse, 1);
		// Both a missing parent and a parent without a MUN count as isolated on top.
		if (parent == null) {
			isolatedOnTop = true;
		} else {
			String drillMUN = parent.getMUN();
			if (drillMUN == null || drillMUN.length() == 0) {
				isolatedOnTop = true;
			}
		}
		return isolatedOnTop;
	}
	 
	/**
	 * Find and return the corresponding linked drill item in the report.
	 * 
	 * 		This supports master report links.    When a master-detail relationship exists that has 
	 * 		two different data items linked then we have to find that matching data item and apply the 
	 * 		drill behavior to this data item not the current one that we are drilling on.
	 *
	 * @return The Element containing the linked drill item.   Returns null if no linked drill item 
	 * 		   was found.
	 */
	private Element getLinkedDrillItem() {
		
		// Handle the case where the drillSet (memberSet) contains a master-detail relationship
		if (rootMemberSetElement == null) {
			
			// Without a member set, only the selected data item itself is looked up.
			return V5SpecHelper.getLinkedDrillItem(this.reportToModifyRootElement.getDocument(), 
				selectedCell.queryName, selectedCell.nodeName);
		} else {
			// The root's item is tried first, then each memberSet under it; the first item with a
			// link wins.
			List<String> rdisInMemberSet = new ArrayList<String>();
			rdisInMemberSet.add(rootMemberSetElement.attributeValue("refDataItem"));
			for (Element memberSet : (List<Element>) V5X.selectNodes(rootMemberSetElement, "memberSet")) {
				rdisInMemberSet.add(memberSet.attributeValue("refDataItem"));
			}
			for (String rdi : rdisInMemberSet) {
				Element linkedDrillItem = V5SpecHelper.getLinkedDrillItem(reportToModifyRootElement.getDocument(), 
																			selectedCell.queryName, rdi);
				if (linkedDrillItem != null) {
					return linkedDrillItem;
				}
			}
		}
		return null;
	}

	/**
	 * Reverts the selected data item to a regular set in the current query.
	 */
	public void revertToRegularSet() {
		// nodeName may have been replaced by a linked item in applyAuthoredDrillBehaviors.
		String rdiName = selectedCell.nodeName;
		this.v5Query.revertToRegularSet(rdiName);
	}
}
