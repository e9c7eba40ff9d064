package com.norbevia.rap.actions.v5actionset;

import com.norbevia.rap.actions.Arguments;
import com.norbevia.rap.actions.BaseAction;
import com.norbevia.rap.actions.v5spechelpers.V5DataContainer;
import com.norbevia.rap.actions.v5spechelpers.V5PromptPage;
import com.norbevia.rap.actions.v5spechelpers.V5RSXChart;
import com.norbevia.rap.actions.v5spechelpers.V5SpecHelper;
import com.norbevia.rap.actions.v5spechelpers.V5X;
import com.norbevia.rap.exceptions.ActionException;
import com.norbevia.rap.utility.JSONUtility;
import com.norbevia.rap.utility.RAPMessageManager;
import com.norbevia.rap.utility.XMLUtility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

// The following class represents the RAP ExtractReportPart action. 

public class ExtractReportPart
    extends BaseAction 
{
	/**
	 * Separates path segments in a part id. When the full id names no element, leading segments
	 * are stripped one at a time, so "a$$$b$$$c" is tried as "a$$$b$$$c", then "b$$$c", then "c".
	 */
	public final static String RDS_PATH_DELIMITER = "$$$";
	
    /**
     * Replaces the report's layouts with a new layouts element that holds only the requested part
     * and the layout ancestors it needs. If no part is found, the layouts are left as they were,
     * but viewPagesAsTabs has already been dropped.
     */
    @Override
    public void apply (Document reportToModify, Element actionArgs) throws ActionException 
    {
    	Element eReport = reportToModify.getRootElement();

    	// drop the viewPagesAsTabs attribute from the report
    	if ( eReport.attribute("viewPagesAsTabs") != null )
    	{
    		eReport.remove(eReport.attribute("viewPagesAsTabs"));
    	}
    	
    	Arguments args = new Arguments(actionArgs);
    	
       	// Looked up before the new layouts element is added below, so this is always the original
       	// layouts.
       	Element sourceLayouts = (Element) eReport.selectSingleNode(V5X.selectImmediateChildren("layouts"));
    	Element sourcePart = getReportPartElement(sourceLayouts, args.getArgument("id"));
    	
    	// handle ANS-upgraded query reports
    	if ( sourcePart == null && args.getArgument("ANSUpgrade") != null )
    	{
    		sourcePart = findANSUpgradePart(sourceLayouts, args);
    	}
    	if ( sourcePart == null ) { return; }
    	
       	Element targetLayouts = eReport.addElement ("layouts");
       	// partName keeps the original name even when a textItem is swapped for its data container
       	// below, so the branches below still see "textItem".
       	String partName = sourcePart.getName();
       	
       	if ( partName.equals("textItem") )
       	{
       		// a textItem bound to a data item is extracted together with its parent data container
       		sourcePart = getTextItemParentDataContainer(sourcePart);
       	}
       	
       	// Only the clone goes into the new tree. sourcePart stays in the old tree so its ancestors
       	// can still be read until the old layouts are removed at the end.
       	Element clonePart = (Element) sourcePart.clone();
       	Element promptPages = null;
       	Element targetLayout = null;
       	ArrayList<String> promptParameterNames = null;
       	boolean singlePrompt = false;
            	
       	if ( partName.equals("page") )
       	{
       		Element pageParent = createLayoutAbovePage(sourceLayouts, sourcePart, targetLayouts);
       		
       		removeTOCEntriesFromPage(clonePart);
       		
       		pageParent.add(clonePart);
       		
       		// Searched on the clone, so this finds the rebuilt promptPages ancestor when the page
       		// came from a prompt page.
       		promptPages = (Element) clonePart.selectSingleNode(V5X.selectAncestors("promptPages"));
       		
       		if ( promptPages != null )
       		{
       			promptParameterNames = extractPromptPageParameterNames(clonePart);
          		processPromptPage(clonePart, createApplyButtonContent(sourceLayouts));
       		}
       	}
       	else
       	{
       		promptParameterNames = new ArrayList<String>();
       		// Adds null when the part has no parameter attribute.
       		promptParameterNames.add(clonePart.attributeValue("parameter"));
       		
       		if ( V5PromptPage.isPromptCtrl(partName) )
       		{
       			targetLayout = targetLayouts.addElement("layout");
       			
       			promptPages = processSinglePromptControl(clonePart, sourceLayouts, targetLayout);  
       			
       			singlePrompt = true;
       		}
       		else
       		{
       			Element partParent = createLayoutAbovePart(sourceLayouts, sourcePart, targetLayouts);
       			
       			partParent.add( clonePart );
       	       		
       			promptPages = (Element) clonePart.selectSingleNode(V5X.selectAncestors("promptPages"));
       		}
       	}
       	
       	// The part is expected to sit inside a layout; sourceLayout is dereferenced without a
       	// check.
       	Element sourceLayout = (Element) sourcePart.selectSingleNode(V5X.selectAncestors("layout"));
       	// Reads back the first layout built under the new layouts. It is null when nothing with
       	// that name was built, and the default formats are then not copied.
       	targetLayout = targetLayouts.element("layout");
       	
       	//copy default formats to extracted part
       	Element sourceDefaultDataFormats = sourceLayout.element("defaultDataFormats");
       	if (targetLayout != null && sourceDefaultDataFormats != null )
       	{
       		Element targetDefaultDataFormats = (Element) sourceDefaultDataFormats.clone();
       		targetLayout.add(targetDefaultDataFormats);       		
       	}
       	
       	if ( promptPages != null )
       	{       		
       		// Marks the report as a prompt widget and records the parameter names as a JSON array
       		// string, e.g. ["p1","p2"].
       		V5SpecHelper.setXMLAttribute(eReport, "RAP_PromptWidget", "true", "no");
       		
       		try {
       			V5SpecHelper.setXMLAttribute(eReport, "RAP_PromptWidget_Parameters", JSONUtility.StringList2JSONArray(promptParameterNames).serialize(), "no");
       		} 
       		catch (IOException e) {
       			throw new ActionException(e.getMessage());
       		}
       		
       		// A single prompt control's page is already created under reportPages, so only an
       		// extracted page's promptPages is renamed; the namespace is kept.
       		if (!singlePrompt)
       			promptPages.setQName(DocumentHelper.createQName ("reportPages", promptPages.getNamespace()));
       	}
       	else
       	{
       		// copy the source layout promptPages into the target layout
			V5DataContainer.cloneChild(sourceLayout, "promptPages", targetLayout);
			
			if ( !sourcePart.getName().equals("page") )
			{
				// find prompt widgets in the source page and clone them to a new prompt page in the targetLayout
				Element sourcePage = (Element) sourcePart.selectSingleNode(V5X.selectAncestors("page"));
				
				ArrayList<Element> promptControls = V5PromptPage.collectPromptControls(sourcePage);
				
				if ( promptControls != null )
				{
					V5PromptPage v5PromptPage = new V5PromptPage(targetLayout);
					
					v5PromptPage.removeExistingPromptControls (promptControls);
					
					// Captured before the new page is added, so this is the previous last prompt
					// page. It gets a next button only if adding the new page succeeded.
					Element lastPromptPage = V5SpecHelper.getLastPromptPage (targetLayout);
					
					boolean result = v5PromptPage.addPromptPageWithControls(promptControls, targetLayout);

					if ( result && (lastPromptPage != null) )
					{
						V5PromptPage.insertNextButton (lastPromptPage);
					}
				}
			}
       	}
       	
		// remove layout component references where no
		// "refLayoutElement" counterpart is found elsewhere in the report
		removeMissingLayoutComponentReferences(targetLayout);
       	
       	// Must stay last, because sourcePart and sourceLayout are read from the old tree up to
       	// here.
       	eReport.remove( sourceLayouts ); // cleanup
    }
    
	/**
	 * Detaches layoutComponentRef elements without a reportPath whose
	 * refLayoutElement names no element in the given layout.
	 * 
	 * @param reportSpec the layout to clean up, may be null
	 */
	private static void removeMissingLayoutComponentReferences (Element reportSpec)
	{
		if (reportSpec != null)
		{
			List<Element> layoutComponentRefs = V5X.selectNodes(reportSpec, "layoutComponentRef");

			for (Element layoutComponentRef: layoutComponentRefs)
			{
				String refLayoutElementAttribValue = layoutComponentRef.attributeValue("refLayoutElement");
				
				// Refs that carry a reportPath are always kept; only local refs are checked
				// against element names in this layout.
				if ((layoutComponentRef.element("reportPath") == null) &&
					(V5X.selectSingleNode(reportSpec, "//V5X//ANYCHILD", "//V5X//ATTR", "name", refLayoutElementAttribValue) == null))
				{
					layoutComponentRef.detach();   
				}
			}
		}
	}	
    
    /**
     * Returns the first element in document order under a page that has a refQuery and is a chart,
     * or a crosstab when ANSUpgrade is "crosstab". A chart that comes first is returned even for
     * the crosstab type. Returns null when no element matches.
     */
    private Element findANSUpgradePart(Element sourceLayouts, Arguments args)
    {
    	String ansUpgradeType = args.getArgument("ANSUpgrade");
    	if ( ansUpgradeType != null )
    	{
    		boolean extractCrosstab = "crosstab".equals(ansUpgradeType);
    		
    		List<Element> layoutContainers = V5X.selectNodes(sourceLayouts,
    				"page", "//V5X//ANYCHILD", "//V5X//ATTR_DEFINED", "refQuery");
    		for (Element layoutContainer: layoutContainers)
    		{
    			if ( extractCrosstab && "crosstab".equals(layoutContainer.getName()) )
    			{
    				return layoutContainer;
    			}
    			if ( V5RSXChart.isChart(layoutContainer.getName()) )
    			{
    				return layoutContainer;
    			}
    		}
    	}
    	return null;
    }
    
    /**
     * Builds a new prompt page that holds only the clone, created under reportPages rather than
     * promptPages.
     */
    private Element processSinglePromptControl(Element clonePart, Element sourceLayouts, Element targetLayout)
    {
        V5PromptPage v5PromptPage = new V5PromptPage(targetLayout);
        
        final String REPROMPT = "reprompt";
		List<Object[]> buttons = null;
    	
		// remove cascadeOn from the extracted prompt control
    	Attribute cascadeAttr = clonePart.attribute("cascadeOn");
    	if ( clonePart.attributeValue("cascadeOn") != null )
    	{
    		clonePart.remove(cascadeAttr);
    	}
    	
    	String autoSubmit = clonePart.attributeValue("autoSubmit");
    	Element pageFooter = null;
    	
		// unless the control auto-submits, the prompt page gets a footer with an apply button
		if ( autoSubmit == null || !autoSubmit.equalsIgnoreCase("true") )
		{
			Element buttonContent = createApplyButtonContent(sourceLayouts);
			
			Object [] applyButton = { REPROMPT, buttonContent };
			buttons = new ArrayList<Object[]>(1);
			buttons.add(applyButton);
			
	         // When autoSubmit is "true" (in any case), pageFooter stays null and no apply button
	         // is made.
	         pageFooter = v5PromptPage.createPromptPageFooter(buttons);
		}
			
		ArrayList<Element> promptControls = new ArrayList<Element>(1);
		promptControls.add(clonePart);
		
		// the prompt page is created as a report page
		return v5PromptPage.addPromptPageWithCustomFooter (promptControls, targetLayout, pageFooter, "reportPages");
    }
    
    /**
     * When any control does not auto-submit, every finish button becomes a reprompt button
     * labelled with buttonContent; otherwise finish buttons are removed. Reprompt buttons and
     * buttons without a type are always kept.
     */
    private void processPromptPage(Element clonePage, Element buttonContent)
    {
        final String REPROMPT = "reprompt";
        final String FINISH = "finish";
        
		// check the prompt controls for autoSubmit
		// prompt pages with autoSubmit=false for any control need a button
		boolean applyButton = doesPromptPageNeedApplyButton(clonePage);
		
		List<Element> buttons = XMLUtility.selectNodes (clonePage, V5X.select("promptButton"));
		
		for (Element button: buttons)
		{
			String buttonType = button.attributeValue("type");
			
			if ( buttonType != null )
			{			
				if ( buttonType.equalsIgnoreCase(FINISH) && applyButton  )
				{
					// reprompt button needed - change the finish button, with text to apply button
					button.addAttribute("type", REPROMPT); // change finish to reprompt
					
					addContentToButton(button, buttonContent);				
				}
				else if ( !buttonType.equalsIgnoreCase(REPROMPT)  )
				{
					// remove all other buttons except reprompt
					button.detach();
				}
			}
		}
    }
    
   	/**
   	 * Controls without a parameter attribute are skipped, so the list can be shorter than the
   	 * number of controls, or empty.
   	 */
   	private ArrayList<String> extractPromptPageParameterNames (Element clonePage)
   	{
   		ArrayList<String> result = new ArrayList<String>();
   		ArrayList<Element> promptControls = V5PromptPage.collectPromptControls(clonePage);
   		
   		for (Element p : promptControls)
   		{
   			String parameterName = p.attributeValue("parameter");
   			
   			if (parameterName != null)
   			{
   				result.add(parameterName);
   			}
   		}
   		
   		return result;
   	}

    /**
     * The label text is the RAP_PROMPT_BUTTON_APPLY message in the action's locale. The element
     * takes the namespace of sourceLayoutElement.
     */
    private Element createApplyButtonContent(Element sourceLayoutElement)
    {
    	// create the button label as a textItem with a static value
    	Element buttonContent = XMLUtility.createElementInSameNamespace ("textItem", sourceLayoutElement);
    	Element buttonLabel = buttonContent.addElement("dataSource").addElement("staticValue");
    	buttonLabel.addText(RAPMessageManager.convert ("RAP_PROMPT_BUTTON_APPLY", getLocale()));
    	
    	return buttonContent;
    }
    
    private void addContentToButton(Element button, Element buttonContent)
    {
		// replace button label content with text
		Element contentElem = (Element) button.selectSingleNode( V5X.selectImmediateChildren("contents") );
		
		// A button without contents is left as is, and an existing label is kept; content is added
		// only to an empty contents child.
		if ( contentElem != null )
		{
			// use the text label for the reprompt button
			if ( !contentElem.hasContent() && (buttonContent != null) )
			{
				contentElem.add((Element) buttonContent.clone());
			}
		}
    	
    }
    
    /**
     * True as soon as one control lacks autoSubmit or has a value other than "true" (in any case).
     * False for a page with no prompt controls.
     */
    private boolean doesPromptPageNeedApplyButton (Element clonePage)
    {
    	boolean result = false;
    	ArrayList<Element> promptControls = V5PromptPage.collectPromptControls(clonePage);
    	String autoSubmit = null;
    	

    	for (Element p : promptControls)
		{
			autoSubmit = p.attributeValue("autoSubmit");
			
			if ( autoSubmit == null || !autoSubmit.equalsIgnoreCase("true") )
			{
				result = true;
				break;
			}
		}
    	
    	return result;
    }
    
	/**
	 * Rebuilds empty copies of each element from the page's parent up to, but not including,
	 * sourceLayouts, nested in the same order. The outermost copy is added to targetLayouts and
	 * the innermost is returned as the page's new parent. sourcePage must lie below sourceLayouts
	 * with at least one element in between.
	 */
	protected Element createLayoutAbovePage (Element sourceLayouts, Element sourcePage, Element targetLayouts)
	{	
		Element targetPageParent = null;

		// start de-construction at the parent of the sourcePage, working back to the sourceLayouts root
		Element sourceNode = sourcePage.getParent();
		// create the target above the sourcePage layout
		Element targetNode = null;
		Element targetChild = null; // previously created target element

		// iterate through source nodes, creating equivalent target elements,
		// to hold any clone(s) of source children layout that need to be preserved in the target.
		while ( sourceNode != sourceLayouts )
		{
			// New elements take the page's namespace, not the ancestor's own.
			targetNode = DocumentHelper.createElement( DocumentHelper.createQName( sourceNode.getName(), 
					sourcePage.getNamespace() ) );
			
			if ( "pageSet".equals(sourceNode.getName()) )
			{
				// child elements must follow in the correct order 
				V5DataContainer.cloneAttribute(sourceNode, "name", targetNode);
				V5DataContainer.cloneAttribute(sourceNode, "refQuery", targetNode);
				V5DataContainer.cloneChild(sourceNode, "sortList", targetNode); // position 1
	    		// targetChild is dereferenced here, so a pageSet is expected never to be the
	    		// page's direct parent.
	    		if ( !"pageGroups".equals(targetChild.getName()) )
	    		{
	    			// position 2, unless the nested target child is the pageGroups element
	    			V5DataContainer.cloneChild(sourceNode, "pageGroups", targetNode);
	    		}
	    		else
	    		{
	    			targetNode.add(targetChild); // position 2
	    		}
				V5DataContainer.cloneChild(sourceNode, "masterDetailLinks", targetNode); // position 3
	    		if ( !"detailPages".equals(targetChild.getName()) )
	    		{
	    			// create an empty detailPages child for layout validation
	    			targetNode.addElement("detailPages"); // position 4
	    		}
			}
			if ( "pageGroup".equals(sourceNode.getName()) )
			{
 				V5DataContainer.cloneAttribute(sourceNode, "refDataItem", targetNode);
			}
			
			// Set only on the first pass, so it stays the element directly above the page.
			if (targetPageParent == null)
			{
				targetPageParent = targetNode;
			}
			
			if ( targetChild != null && targetChild.getParent() == null )
			{	
				targetNode.add(targetChild); // nest the previous target child
			}

			targetChild = targetNode;
				
			sourceNode = sourceNode.getParent();
		}
		
		// attach the outermost created element to the target layouts
		targetLayouts.add(targetNode);
		
		return targetPageParent;
	}    
	
	/**
	 * Builds a page shell for a non-page part: the chain above the page, then a page with only its
	 * name, refQuery, masterDetailLinks and style, and a pageBody with its style and an empty
	 * contents. That contents element is returned as the part's parent, and no other page content
	 * is copied. The part must have a page ancestor with a pageBody child.
	 */
	protected Element createLayoutAbovePart (Element sourceLayouts, Element sourcePart, Element targetLayouts)
	{	
		Element sourcePage = (Element) sourcePart.selectSingleNode(V5X.selectAncestors("page"));
		Element sourcePageBody = (Element) sourcePage.selectSingleNode(V5X.selectImmediateChildren("pageBody"));
		
		// build the layout-ancestor chain from sourcePage to sourceLayouts, in target order
		Element targetPageParent = createLayoutAbovePage(sourceLayouts, sourcePage, targetLayouts);
		
		// simple clone of the page elements below the created layout-ancestor chain
		Element targetPage = targetPageParent.addElement("page");
    	V5DataContainer.cloneAttribute(sourcePage, "name", targetPage);
		V5DataContainer.cloneAttribute(sourcePage, "refQuery", targetPage);
		V5DataContainer.cloneChild(sourcePage, "masterDetailLinks", targetPage); // position 1
		V5DataContainer.cloneChild(sourcePage, "style", targetPage); // position 2

		Element css = V5X.selectSingleNode(targetPage, "//V5X//CHILD", "style", "CSS");
		if ( css != null )
		{
			// remove the CSS child of the cloned style
			css.detach();
		}  
	
		// pageBody follows the other page children
		Element targetPageBody = targetPage.addElement("pageBody");
		V5DataContainer.cloneChild(sourcePageBody, "style", targetPageBody);
		
		css = V5X.selectSingleNode(targetPageBody, "//V5X//CHILD", "style", "CSS");
		if ( css != null )
		{
			// remove the CSS child of the cloned style
			css.detach();
		}  
		
		Element pageBodyContents = targetPageBody.addElement("contents");
	
		return pageBodyContents;
	} 	
	
	private void removeTOCEntriesFromPage(Element pageElement) {
		List tocEntryList = pageElement.selectNodes(V5X.select("TOCEntry"));
		for (ListIterator iterator = tocEntryList.listIterator(); iterator.hasNext();) {
			Element tocEntry = (Element)iterator.next();
			if (tocEntry.getParent() != null) {
				tocEntry.getParent().remove(tocEntry);
			}
		}
	}
		
	private Element getReportPartElement(Element sourceLayouts, String name) 
	{
		// A missing id means no part is found.
		if ( name == null ){ return null; }
		
		Element part = (Element) sourceLayouts.selectSingleNode(V5X.selectByName (name));

		if (part == null) 
		{
			if (name.indexOf(RDS_PATH_DELIMITER) >= 0) 
			{
				// strip leading path segments until a part with the remaining name is found
				do
				{
					// Once no delimiter remains, the search gives up and returns null.
					if (name.indexOf(RDS_PATH_DELIMITER) < 0)
						return part;
					name = name.substring(name.indexOf(RDS_PATH_DELIMITER)
							+ RDS_PATH_DELIMITER.length());
					part = (Element) sourceLayouts.selectSingleNode(V5X.selectByName (name));
				} while (part == null);
			}
		}
		return part;
	}
	
	/**
	 * @param sourcePart(textItem)
	 * @return the nearest ancestor with a refQuery if the textItem is bound to a data item, otherwise the textItem
	 */
	private Element getTextItemParentDataContainer(Element sourcePart) {
		//Check whether the textItem's data source refers to a data item
		if (null != V5X.selectSingleNode(sourcePart, "//V5X//CHILD", "dataSource", "dataItemValue", "//V5X//OR", "dataItemLabel", "//V5X//ATTR_DEFINED", 
				"refDataItem")) {

			//Find parent dataContainer
			Element parentDataContainer = (Element)sourcePart.selectSingleNode("ancestor::*[@refQuery][1]");		
			// Without an ancestor carrying refQuery, the textItem itself is extracted.
			if (null != parentDataContainer)
				return parentDataContainer;	
		}
		return sourcePart;
	}
}
