package com.norbevia.rap.actions.v5infoactionset;

import com.norbevia.rap.actions.BaseAction;
import com.norbevia.rap.actions.FilterableItemsInfo;
import com.norbevia.rap.actions.ReportInfo;
import com.norbevia.rap.actions.v5spechelpers.MemberSetsAndDrillBehaviors;
import com.norbevia.rap.actions.v5spechelpers.QueryItemPropertyManager;
import com.norbevia.rap.actions.v5spechelpers.V5ContainerInDomainIterator;
import com.norbevia.rap.actions.v5spechelpers.V5DataContainer;
import com.norbevia.rap.actions.v5spechelpers.V5Query;
import com.norbevia.rap.actions.v5spechelpers.V5QueryItem;
import com.norbevia.rap.actions.v5spechelpers.V5SpecHelper;
import com.norbevia.rap.actions.v5spechelpers.V5Variables;
import com.norbevia.rap.actions.v5spechelpers.V5X;
import com.norbevia.rap.controller.RAPReport;
import com.norbevia.rap.exceptions.ActionException;
import com.norbevia.rap.utility.XMLUtility;

import java.util.HashSet;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Fills the report info's FilterableItemsInfo from three sources: layout containers, the Business
 * Insight query, and every query in the spec. It then localizes the labels it collected.
 */
public class CollectFilterableItems extends BaseAction
{
	public void apply(Document reportDoc, Element actionArgs) throws ActionException
	{	
		RAPReport report = getRAPReport();
		ReportInfo reportInfo = (ReportInfo) report.getReportInfo();

		if (reportInfo == null)
		{
			reportInfo = new ReportInfo();
			report.setReportInfo(reportInfo);
		}

		// Members are included whenever an includeMembers child element is present, whatever its
		// content. Null action arguments mean false.
		boolean includeMembers = 
			(actionArgs != null &&
			 actionArgs.selectSingleNode("./*[local-name()='includeMembers']") != null);

		List<Element> v5ContainerElementList = V5SpecHelper.findLayoutElementsFromActionArguments(report.getDOM(), actionArgs);
		
		// Each call installs a new FilterableItemsInfo, so items never carry over from an earlier
		// run.
		FilterableItemsInfo filterableItems = new FilterableItemsInfo();
		ReportInfo ri = (ReportInfo)report.getReportInfo();
		ri.setFilterableItemsInfo(filterableItems);

		// Layouts go first. processLayouts skips items that exist in the Business Insight query,
		// and processBusinessInsightQuery adds those instead.
		processLayouts(report, v5ContainerElementList, filterableItems, includeMembers);

		processBusinessInsightQuery(report, v5ContainerElementList, filterableItems, includeMembers);

		
		List<Element> queryElements = XMLUtility.selectNodes(report.getDOM(), V5X.select("query"));
		V5Query v5Query = new V5Query();
		// One V5Query is refocused on each query in turn. After the loop it holds the last query,
		// and that is what the label manager below receives.
		for (Element queryElement : queryElements)
		{
			v5Query.focusQuery(queryElement);
			v5Query.getItemList().collectFilterableItems(getEnv(), filterableItems, includeMembers);
		}
		
		QueryItemPropertyManager qipm = new QueryItemPropertyManager(this.getEnv(), v5Query);
		
		// Labels are localized only after all passes, so items from every source are covered.
		qipm.localizeItemLabels(filterableItems.getItemLabels());
	}

	/**
	 * Returns false when an item must not be offered for filtering. Items without an expression
	 * element skip the aggregate and MUN form checks.
	 */
	private boolean preprocessCandidateFilterableItem(
			MemberSetsAndDrillBehaviors memberSetsAndBehaviors,
			V5Query v5Query, Element dataItemElement, String rdiName,
			boolean includeMembers) {
		
		// filter out items in a memberSet that have no drill behaviour,
		// and items whose drill behaviour is replaceItem
		if (memberSetsAndBehaviors.hasMemberSet(rdiName) && memberSetsAndBehaviors.findBehaviorTypeForSet(rdiName)==null || "replaceItem".equals(memberSetsAndBehaviors.findBehaviorTypeForSet(rdiName)))
			return false;				
				
		// filter out aggregate expression forms
		// filter out MUN expression forms unless members are included
		
		if (dataItemElement.elementText("expression") != null)
		{   
			V5QueryItem qi = new V5QueryItem(getEnv(), v5Query, dataItemElement);
			
			if (qi.isKnownAggregateForm())
				return false;
			
			else if (includeMembers==false && qi.isKnownMunForm())
				return false;
		}
				
		return true;
	}
	

	
	/**
	 * Adds items referenced by layout nodes of each container. It returns at once when detail
	 * filtering is not available on the report root.
	 */
	private HashSet<String> processLayouts(RAPReport report, List<Element> v5ContainerElementList,
			FilterableItemsInfo filterableItems, boolean includeMembers) throws ActionException 
	{
				
		// find the Business Insight query, if there is one
		V5Query biQuery = V5Query.findBusinessInsightQuery(report.getDOM(), getLocale());

		
		// prune v5 for current locale
		LocalePruner localePruner = new LocalePruner(getEnv().getLocale());
	
		// Member sets and drill behaviors are read from the locale-pruned document, so conditional
		// blocks for other locales do not contribute.
		Document localizedReport = localePruner.pruneReportForCurrentLocale(report.getDOM());

		// parse all memberSets and drillBehaviors
		MemberSetsAndDrillBehaviors memberSetsAndBehaviors = new MemberSetsAndDrillBehaviors(localizedReport);
		
		memberSetsAndBehaviors.initialize();
		
		HashSet<String> processedQueries = new HashSet<String>();
		
		if (V5SpecHelper.isDetailFilteringAvailable(report.getDOM().getRootElement()) == false)
		{
			return processedQueries;
		}
		
		HashSet<Element> linkedSetItemsAdded = new HashSet<Element>();
		
		V5ContainerInDomainIterator containerInDomainIter = new V5ContainerInDomainIterator(v5ContainerElementList);
		while (containerInDomainIter.hasNext())
		{
			V5DataContainer container = containerInDomainIter.next();
			
			if (container != null)
			{
				V5Query v5Query = new V5Query();
				v5Query.focusQuery(container.getContainerElement(), container.getRefQuery());
				List<Element> visibleNodes = V5X.selectNodes(container.getContainerElement(), 
						"//V5X//ANYCHILD", 
						"//V5X//EXCEPT_TAG",
						"propertyItem", "//V5X//ATTR_IFNONEMPTY", "refDataItem");

				for (Element visibleNode : visibleNodes)
				{
					if (isValidSliderNode(visibleNode)) 
					{
						String rdiName = visibleNode.attributeValue("refDataItem");
						
						// Business Insight items are left to processBusinessInsightQuery, which
						// adds each one against a single container query.
						if (biQuery != null)
						{
							Element biQueryItem = biQuery.findItem(rdiName);
							if (biQueryItem != null) 
								continue;
						}
						

						// if the item is not in query, continue
						Element dataItemOrSubtype = v5Query.findItem(rdiName);
						// A layout reference with no matching item in this container's query
						// cannot be filtered.
						if (dataItemOrSubtype == null)
							continue;
						

						// if the item is a calcMember item, we don't allow filtering on it
						if (dataItemOrSubtype.getName().equals("dataItemCalculatedMember"))
						{
							continue;
						}

						if (preprocessCandidateFilterableItem(memberSetsAndBehaviors, v5Query, dataItemOrSubtype, rdiName, includeMembers) == false)
							continue;
						
						Element linkedSetItem = V5SpecHelper.getLinkedSetItem(v5Query, dataItemOrSubtype);
						
						// if this item has a memberSet linked item, we'll end up having it added twice, so use the memberSet item instead of the linked item
						if (linkedSetItem != null)
						{
							if (linkedSetItemsAdded.contains(linkedSetItem))
							{
								continue;
							}
							else
								linkedSetItemsAdded.add(dataItemOrSubtype);
						}	
						
						// get the user label from the container if there is one
						String userLabel = container.getBestItemLabel(rdiName, getEnv());
						
						// The container's own label for the item is used when it has one.
						v5Query.addFilterableItem(getEnv(), filterableItems, dataItemOrSubtype, true, userLabel, includeMembers);
					}
				}
			}
		}
	
		return processedQueries;
	}
	
	
	private void processBusinessInsightQuery(RAPReport report, List<Element> v5ContainerElementList, FilterableItemsInfo filterableItems, boolean includeMembers) throws ActionException 
	{
		V5Query biQuery = V5Query.findBusinessInsightQuery(report.getDOM(), getLocale());
		
		if (biQuery == null)
			return;
		
		V5Query.ItemList biQueryItems = biQuery.getItemList();
		
		V5Query containerQueryWithItem = null;
		
		for (Element dataItemOrSubtype : biQueryItems.getDataItemElements())
		{
			String itemName = dataItemOrSubtype.attributeValue("name");
			String userLabel = dataItemOrSubtype.attributeValue("label");
			// Falls back to the item name when there is no label attribute.
			userLabel = (userLabel == null) ? itemName : userLabel;
		
			// ignore static query items that have a null expression
			String expression = dataItemOrSubtype.elementText("expression");
			// Only the literal text "null" is skipped. An item with no expression element is still
			// processed.
			if (expression != null && "null".equals(expression))
				continue;
			
			// find the container query in which the item is the first to occur;
			// the current containerQueryWithItem is checked first, then the list is searched from the beginning
			containerQueryWithItem = findFirstContainerQueryWithItem(containerQueryWithItem, v5ContainerElementList, itemName);
		
			// Items found in no container query are not added.
			if (containerQueryWithItem != null)
			{	
				containerQueryWithItem.addFilterableItem(getEnv(), filterableItems, dataItemOrSubtype, true, userLabel, includeMembers);
			}
		}
	}


	/**
	 * Returns the previous query if it still holds the item. Otherwise it returns the first
	 * container query in list order that holds it, or null. Because the previous query wins, the
	 * result is not always the earliest container.
	 */
	public V5Query findFirstContainerQueryWithItem(V5Query previousContainerQuery, List<Element> containerElementList, String itemName)
	{
		if (previousContainerQuery != null && previousContainerQuery.findItem(itemName) != null)
			return previousContainerQuery;
		
		V5ContainerInDomainIterator iter = new V5ContainerInDomainIterator(containerElementList);
	
		while (iter.hasNext())
		{
			V5DataContainer container = iter.next();
			V5Query containerQuery = container.getV5Query();
		
			if (containerQuery.findItem(itemName) != null)
				return containerQuery;
		}
		
		return null;
	}
	
	
	
	
	/**
	 * Routine to find if a node is a valid 'slider node'.
	 * For all containers except a list-container, return true if the refDataItem attribute is present on the node
	 * and the node is neither a dataItemLabel nor a dataItemContext.  This method is using the node, not its parent.
	 * 
	 * @param rdiLayoutElement
	 *            The node to test
	 * @return boolean True if a slider node
	 */
	
	public static boolean isValidSliderNode(Element rdiLayoutElement)
	{
		// Nodes inside a list follow the stricter list rules.
		Element parentContainer = V5SpecHelper.findParentContainer(rdiLayoutElement);
		
		if (parentContainer != null && "list".equals(parentContainer.getName()))
		{
			return isValidListSliderNode(rdiLayoutElement);
		}
		else
		{
			return ((rdiLayoutElement.attributeValue("refDataItem") != null)&&
					!("dataItemLabel".equals(rdiLayoutElement.getName())) &&
					!("dataItemContext".equals(rdiLayoutElement.getName())));
        }
    }

	/**
	 * Routine to find if a node is valid list 'slider node'.  The node must have a refDataItem attribute.
	 * A listGroup is valid, a listColumnRowSpan is not; otherwise the node or one of its ancestors below the list
	 * must be a listColumnBody.
	 * 
	 * @param layoutNode
	 * The node
	 * @return boolean True if a slider node
	 */

	private static boolean isValidListSliderNode(Element layoutNode)
	{
		// Also covers a null node.
		if (layoutNode == null || layoutNode.attributeValue("refDataItem") == null)
		{
			return false;
		}

		if ("listGroup".equals(layoutNode.getName()))
		{
			return true;
		}
		
		if ("listColumnRowSpan".equals(layoutNode.getName()))
		{
			return false;
		}
		
		Element searchElement = layoutNode;
		
		// The walk stops at the enclosing list. A listColumnBody above it never counts, and
		// reaching the root without one returns false.
		while (searchElement != null && !"list".equals(searchElement.getName()))
		{
			if ("listColumnBody".equals(searchElement.getName()))
			{
				return true;
			}
			searchElement = searchElement.getParent();
		}		

		return false;
	}
	

	
	/**
	 * Class used to make a report only keep the conditional blocks that match the current locale.
	 *
	 */
	public class LocalePruner
	{
		// the current locale - the locale consists generally of the 2-letter language code,
		// followed optionally by a 2-letter country code
		private String _currentLocale = null;

		/**
		 * Expected as a language code with an optional country code, e.g. "en" or "en_US".
		 */
		public LocalePruner(String currentLocale)
		{
			_currentLocale = currentLocale;
		}
	
		/**
		 * Entry point of the process - returns the given report, or a copy of it with the locale variants
		 * that don't match the current locale removed
		 * @param report
		 * @return
		 */
		protected Document pruneReportForCurrentLocale(Document report)
		{
			V5Variables localeVariables = new V5Variables(report.getRootElement());
			
			List<String> localeVariableNames = localeVariables.findLocaleVariables();
			
			// When there are no locale variables, the original document is returned rather than a
			// copy. Callers must not assume they got a copy.
			if (localeVariableNames == null)
				return report;
			
			List<Element> allConditionalBlocksNodes = V5X.selectNodes(report, "//V5X//CHILD", "layouts", "//V5X//ANY", "conditionalBlocks");
				
			// Same here: with no conditionalBlocks under layouts, the original is returned
			// unchanged.
			if (allConditionalBlocksNodes.size() == 0)
				return report;
			
			// make a copy of the report for processing
			Document localizedReport = (Document)report.clone();
			
			// The selection is repeated on the clone, because the first result holds nodes of the
			// original document.
			allConditionalBlocksNodes = V5X.selectNodes(localizedReport, "//V5X//CHILD", "layouts", "//V5X//ANY", "conditionalBlocks");
			
			for (Element thisConditionalBlocksNode : allConditionalBlocksNodes)
			{
				boolean anyConditionalBlockIncluded = false;

				for (String localeVariableName : localeVariableNames)
				{
					Element conditionalBlockCasesNodeForVariable = V5X.selectSingleNode(thisConditionalBlocksNode, "//V5X//CHILD", 
									"conditionalBlockCases", "//V5X//ATTR", "refVariable", localeVariableName);
					
					// only the first conditionalBlockCases element for the variable is processed
					if (conditionalBlockCasesNodeForVariable != null && processConditionalBlockCasesForVariable(conditionalBlockCasesNodeForVariable) == true)
					{
						anyConditionalBlockIncluded = true;
					}
				}
				
				// remove the default block if any of the others are kept
				if (anyConditionalBlockIncluded)
				{
					// Emptying the default keeps both a matching locale block and the fallback
					// from being seen.
					removeDefaultConditionalBlockContents(thisConditionalBlocksNode);
				}
			}
			
			return localizedReport; 
		}

		private boolean processConditionalBlockCasesForVariable(Element conditionalBlockCases)
		{
			boolean conditionalBlockKept = false;

			List<Element> conditionalBlocks = conditionalBlockCases.elements("conditionalBlock");
		
			for (Element conditionalBlock : conditionalBlocks)
			{
				// Blocks without refVariableValue are neither kept nor detached.
				String variableValueForBlock = conditionalBlock.attributeValue("refVariableValue");

				if (variableValueForBlock != null)
				{
					// startsWith comparison, since the variable value could be just the language
					// (i.e, just en, not en_US or en_UK)
					//
					if (_currentLocale.startsWith(variableValueForBlock))
					{
						conditionalBlockKept = true;
					}
					else
					{
						// Only the clone is changed; the caller's report keeps all blocks.
						conditionalBlock.detach();
					}
				}
			}

			return conditionalBlockKept;
		}

	
		private void removeDefaultConditionalBlockContents(Element conditionalBlocks)
		{		
			Element conditionalBlockDefault = conditionalBlocks.element("conditionalBlockDefault");

			if (conditionalBlockDefault != null)
			{
				// replace the conditionalBlockDefault element with a new one that has empty contents
				conditionalBlockDefault.detach();
				// addElement appends, so the emptied default becomes the last child of
				// conditionalBlocks.
				conditionalBlockDefault = conditionalBlocks.addElement("conditionalBlockDefault");
				conditionalBlockDefault.addElement("contents");
			}
		}
	}
}
