package com.norbevia.rap.actions.v5spechelpers;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.dom4j.Element;

/**
 * Utilities for for updating and inserting Cascading prompts (Master Detail Links) 
 *
 */
public class V5MasterDetailLinkUpdater 
{
	/**
	 * Update a masterDetailLink reference to the given dataItem.  
	 * This call will only affect the first level detail container. 
	 * It will walk through the UI tree but it will always stop on the detail Containers
	 * 
	 * @param container
	 * @param oldDataItemName - the detail data item name to be replaced
	 * @param newDataItem - the element containing the dataItem definition to replace with the new dataItem.
	 */
	public static void updateRefDataItemInContainer( V5DataContainer container, String oldDataItemName, Element newDataItem )
	{	  
	    // Rewrites the references that belong to this container itself and gets back the other
	    // containers whose references also matched the old name, or null if there are none. Each
	    // of those is then treated as a detail container and updated through its own master-detail
	    // link.
	    Set<Element> childContainers = updateDataItemRefWithinContainer(container, oldDataItemName, newDataItem.attributeValue("name"));
		if(childContainers != null) {
	          for(Element childContainer : childContainers) {
	              V5DataContainer v5ChildContainer = V5DataContainerFactory.create( childContainer );
	              if (v5ChildContainer != null) {
	                  updateMasterDetailLinkForContainer( v5ChildContainer, oldDataItemName, newDataItem );
	              }
	          }
	    }
	}
	
	/**
	 * Update any container reference of the given used dataItems. 
	 * This call will only affect the detail Containers
	 * It will walk through the data containers only (not a tree walk)  
	 * 
	 * @param masterContainer
	 * @param oldDataItemName - the detail data item name to be replaced
	 * @param newDataItem - the element containing the dataItem definition to replace with the new dataItem.
	 */
	public static void updateRefDataItemInDetailDataContainers( V5DataContainer masterContainer, String oldDataItemName, Element newDataItem )
	{	  
		// check for a master container reference to the oldDataItemName 
		List<Element> masterDetailLinksElements = V5X.selectNodes( masterContainer.getContainerElement(), "//V5X//CHILD", "//V5X//ANYCHILD",
				"//V5X//ANY" , "masterDetailLinks" );
		// Each masterDetailLinks element found under the master belongs to a detail container. The
		// owning container is looked up from the link, not from the master.
		for ( Element masterDetailLinks : masterDetailLinksElements ){
			Element containerElement = V5SpecHelper.findParentContainer( masterDetailLinks );
			V5DataContainer v5ChildContainer = V5DataContainerFactory.create( containerElement );

			if(v5ChildContainer != null) {
				// check if the detail container is also linked to the master
				if (isMasterDetailLinkedDetailContainer(v5ChildContainer, oldDataItemName)){
					// Only detail containers whose master context names the old item are changed.
					// Links that key on other master items stay as they are.
					updateMasterDetailLinkForContainer(v5ChildContainer, oldDataItemName, newDataItem);
				}
			}
		}
	}
	
	/**
	 * True if any masterContext dataItemContext of this container refers to the given name.
	 */
	private static boolean isMasterDetailLinkedDetailContainer(V5DataContainer v5ChildContainer, String oldMasterDetailItem){
		List<Element> masterDataItemContextElements = V5X.selectNodes( v5ChildContainer.getContainerElement(), "//V5X//CHILD", "masterDetailLinks", "masterDetailLink", "masterContext", "dataItemContext");
		for(Element masterDataItemContext : masterDataItemContextElements) {
			if( masterDataItemContext != null && masterDataItemContext.attributeValue("refDataItem").equals( oldMasterDetailItem )){
				return true;
			}
		}
		return false;
	}

	private static void updateMasterDetailLinkForContainer(V5DataContainer v5ChildContainer, String oldMasterDetailItem, Element newDataItem) {
		// there should be only one master detail link per container
        Element masterDataItemContext = V5X.selectSingleNode( v5ChildContainer.getContainerElement(), "//V5X//CHILD", "masterDetailLinks", "masterDetailLink", "masterContext", "dataItemContext",
        		"//V5X//ATTR", "refDataItem", oldMasterDetailItem );
        // No link in this container keys on the old name, so there is nothing to update.
        if (masterDataItemContext == null) return;
        // The lookup already matched on the old name, so this returns only when the old and new
        // names are equal. Renaming an item to itself changes nothing.
        if (masterDataItemContext.attributeValue("refDataItem").equals(newDataItem.attributeValue("name"))) return;
        
        // we found a masterDetailLink reference   
        // update the master-detail link with the new dataItem   
        masterDataItemContext.addAttribute("refDataItem", newDataItem.attributeValue("name"));    
        
        // update the v5 report spec of the detail container with the removed dataItem
        // get the dataItemContext under the detailContext so we can update the detail container
        Element masterDetailLinkElement = masterDataItemContext.getParent().getParent();					           
        // The detail item name is read before its refDataItem is overwritten below. The old value
        // is still needed to rewrite the rest of this container.
        Element detailDataItemContextElement = masterDetailLinkElement.element( "detailContext" ).element("dataItemContext");
        String oldDataItemName = detailDataItemContextElement.attributeValue("refDataItem"); 	 				        
        
        // add the new dataItem to the report specification if it does not exist there
        Element addedDataItem = addToQuery(v5ChildContainer.getV5Query(), newDataItem);
        // update the master detail container dataItem to the new dataItem
        detailDataItemContextElement.addAttribute("refDataItem", addedDataItem.attributeValue("name"));

		// The master-detail context data item is linked to the child of a summary, we should not update any data item within the detail container as it will be related the detail container of the master detail links 
		Element linkedDrillItem = V5SpecHelper.getLinkedDrillItem(v5ChildContainer.getContainerElement().getDocument(), v5ChildContainer.getV5Query().getQueryName(), oldDataItemName) ;
		// The detail item feeds a linked drill item, so references inside this container are left
		// untouched.
		if (linkedDrillItem != null) return;

		// From here on the detail item's old name is the key. Nested containers linked on that
		// name are updated in turn.
		Set<Element> childContainers = updateDataItemRefWithinContainer(v5ChildContainer, oldDataItemName, addedDataItem.attributeValue("name"));
	    if(childContainers != null) {
	        for(Element childContainer : childContainers) {
	            V5DataContainer v5ChildContainerSublist = V5DataContainerFactory.create( childContainer );
                if (v5ChildContainerSublist != null && isMasterDetailLinkedDetailContainer(v5ChildContainerSublist, oldDataItemName)) {
                    updateMasterDetailLinkForContainer( v5ChildContainerSublist, oldDataItemName, newDataItem );
                }                    
	        }
	    }
	}
	
	/**
	 * Add the dataItem element to the report spec if it does not exist
	 * otherwise return the existing found element
	 * @param v5Query
	 * @param dataItemToAdd
	 * @return the existing or the newly added dataItem element
	 */
	private static Element addToQuery(V5Query v5Query, Element dataItemToAdd){
		
		// try and find a matching existing dataItem
		
		String mun;  		
		// A match needs either a DUN or both a MUN and a HUN. Any other combination always adds a
		// copy.
		Element munE = V5X.selectSingleNode( dataItemToAdd, "MUN" ); 
		mun = ((munE == null) ? null : munE.getText());
		
		String dun; 
		Element dunE = V5X.selectSingleNode( dataItemToAdd, "DUN" ); 
		dun = ((dunE == null) ? null : dunE.getText());
		
		String hun;
		Element hunE = V5X.selectSingleNode( dataItemToAdd, "HUN" ); 
		hun = ((hunE == null) ? null : hunE.getText());
		
		if((mun != null && hun != null) || dun != null){
			Element existingDataItem = v5Query.getItemList().getExistingDataItem(dataItemToAdd.attributeValue("name"), mun, hun, dun);
			if(existingDataItem != null) return existingDataItem;
		}
		
		// if we cannot find the dataItem in the report spec then create the new dataItem by copying it from the action and return it.
		Element copy = (Element) dataItemToAdd.createCopy();
		// The copy is renamed when the query already uses the name, so it cannot collide with an
		// existing item.
		copy.addAttribute( "name", v5Query.findUniqueItemName( dataItemToAdd.attributeValue( "name" )));
		v5Query.getItemList().addDataItem(copy);
		return copy;	 
	}
	
	/**
	 * Swap the refDataItems or prompt controls with the oldDataItemName with newDataItemName 
	 * in the ui elements for the provided container 
	 * @param v5Container
	 * @param oldDataItemName
	 * @param newDataItemName
	 */
	private static Set<Element> updateDataItemRefWithinContainer(V5DataContainer v5Container, String oldDataItemName, String newDataItemName){
		// Stays null, not empty, when every matching reference belongs to this container.
		Set<Element> childContainers = null;
		// check if we find any references to the oldDataItem and replace them with the dataItem in the action
	    List<Element> elementsWithRDI = V5X.selectNodes( v5Container.getContainerElement(), "//V5X//ANYCHILD", "//V5X//ATTR", "refDataItem", oldDataItemName );	    
	    for ( Element elementWithRDI : elementsWithRDI ) {
	    	
	    	Element containerElement = V5SpecHelper.findParentContainer( elementWithRDI );
	    	// A reference counts as this container's own only if its nearest enclosing container
	    	// has this container's ID.
	    	if ( containerElement.attributeValue("name").equals(v5Container.getID()) ) {  
	    		// we found a refDataItem or parameter with the right container, update the element with the new dataItem unless it is a masterDataItemContext that could have been set by the designer.   
	    		// if this is being called on the detail container then we should not walk into the master context in the case of nested master detail links.
	    		if ( !"masterContext".equals(elementWithRDI.getParent().getName())){
	    			elementWithRDI.addAttribute("refDataItem", newDataItemName);
	    		}
	    	}
	    	else {
	    		if(childContainers == null){
		    		// this could be a master detail link to a nested detail container so this will have to be recursively updated.
	    			// we need to avoid duplicates and this will have unpredictable ordering etc we should use a set.
	    			childContainers = new HashSet<Element>();
	    		}
	    		// The set keeps each nested container once even when it holds several matching
	    		// references. Iteration order is unspecified.
	    		childContainers.add(containerElement);
	         }
	     }
	     return childContainers;
	}
								
}
