package com.norbevia.rap.actions.v5requestcreators;

import com.norbevia.rap.actions.v5spechelpers.V5Crosstab;
import com.norbevia.rap.exceptions.ActionException;

import java.util.ArrayList;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Builds a crosstab in the report specification.
 */
public class V5CrosstabReportRequest extends V5ReportRequest {
	/**
	 * Both fields stay null until initializeDefaultMeasureCrosstab runs. The builder methods check
	 * _v5Crosstab and throw if it was not called first.
	 */
	private V5Crosstab _v5Crosstab = null;
	private Element _crosstabElement = null;

	//TODO consider making this Crosstab specific 
	public Element initializeDefaultMeasureCrosstab(final Element parent, final String name, final String refQuery, final String defaultMeasure){
		Element crosstabElement = parent.addElement("crosstab");
		crosstabElement.addAttribute("name", name);
		crosstabElement.addAttribute("refQuery", refQuery);
		
		_v5Crosstab = new V5Crosstab(crosstabElement);
		// Axes, the default measure and the fact cell go under the helper's container element. The
		// caller gets back the crosstab element created above.
		_crosstabElement = _v5Crosstab.getContainerElement();
		
		// The defaultMeasure element is added before crosstabFactCell, so it comes first among the
		// children.
		createDefaultMeasure(defaultMeasure);
		createDefaultFactCell();
		return crosstabElement;
	}
	
	public Element beginAxis(String axisName) throws ActionException{
		if (_v5Crosstab == null){
			throw new ActionException("attempt to call builder without calling an initialize method (eg: initializeDefaultMeasureCrosstab)");
		}
		
		// axisName becomes the element name exactly as given.
		return _crosstabElement.addElement(axisName);
	}
	
	/**
	 * Code for creating a node chain. The resulting leaf node is returned so that subsequent
	 * members can be adapted/generated as needed. The ArrayList describes the nesting
	 * of the chain.
	 * @param root - the node that will serve as the root for the nesting node chain this method creates
	 * @param nestedNodeRefDataItems - the referenced data item for each member in the nesting node chain
	 * @param dataFormat - optional element that should get set as a style definition for a leaf fact cell
	 * @return the final node in the chain
	 */
	public Element createNestedNodeChain(Element root, ArrayList <String> nestedNodeRefDataItems, Element dataFormat) throws ActionException{
		if (_v5Crosstab == null){
			throw new ActionException("attempt to call builder without calling an initialize method (eg: initializeDefaultMeasureCrosstab)");
		}
		
		// Each item adds a crosstabNode and then a crosstabNestedNodes under it, and the next node
		// goes inside that. For ["A","B"]:
		// root/crosstabNode(A)/crosstabNestedNodes/crosstabNode(B)/crosstabNestedNodes.
		Element current  = root;
		for (String rdi : nestedNodeRefDataItems){
			current = createNewNode(current, rdi);
			current = current.addElement("crosstabNestedNodes");			
		}
		
		//return the leaf node
		Element leaf = current.getParent();
		if (leaf != null && dataFormat != null){
			//Add the dataFormat that was passed in as a style element for a fact cell on the leaf node
			Element fcs = DocumentHelper.makeElement(leaf, "crosstabNodeMembers/crosstabNodeMember/factCell/style");
			// A clone is added so the caller's element stays where it is. dom4j refuses to add an
			// element that already has a parent.
			fcs.add((Element)dataFormat.clone());
		}
		
		//Detach the last crosstabNestedNodes element...no need for an empty nested node in there
		current.detach();
		
		return leaf;
	}

	/**
	 * create a node and appropriate node member for the provided refDataItemName as a child of the
	 * provider parent node. Return the newly created node
	 */
	public Element createNewNode(Element parent, String rdi){
		Element current = parent.addElement("crosstabNode");
		Element currentNodeMember = DocumentHelper.makeElement(current, "crosstabNodeMembers/crosstabNodeMember");
		currentNodeMember.addAttribute("refDataItem", rdi);
		// Each member takes the crosstab's next free edge. The order of createNewNode calls
		// decides which member gets which edge location.
		currentNodeMember.addAttribute("edgeLocation", _v5Crosstab.nextFreeEdge());
		
		//add an empty textItem to this crosstabNodeMember
		createDefaultTextContents(currentNodeMember);
		return current;
	}
	
    protected void createDefaultMeasure(String measureName){
    	Element newMeasure = _crosstabElement.addElement("defaultMeasure");
    	newMeasure.addAttribute("refDataItem", measureName);
    }

    protected void createDefaultFactCell(){
    	DocumentHelper.makeElement(_crosstabElement, "crosstabFactCell/contents/textItem/dataSource/cellValue");
    }
    
    protected void createDefaultTextContents(Element parent){
    	DocumentHelper.makeElement(parent, "contents/textItem/dataSource/memberCaption");
    }
}
