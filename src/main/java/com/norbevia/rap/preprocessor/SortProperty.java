/*
 * Turns the sort entries of a flex parameter properties element into Sort report actions, which
 * are appended to a RAP command element. convert first records whether the element's format
 * attribute contains "crosstab". It then splits each sort details value and has generateRAPCommand
 * add one reportAction per value. The crosstab flag is instance state that convert sets and
 * getSortColumnName reads, so convert must run before any column name is resolved. An exception
 * while handling one details value ends work on that value only, and the loop goes on to the next.
 */
package com.norbevia.rap.preprocessor;

import com.norbevia.rap.utility.RAPCommand;
import com.norbevia.viewer.model.INorbeviaViewerState;
import com.norbevia.viewer.utility.XMLUtility;

import java.util.Iterator;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;

public class SortProperty implements IFlexParamProperty {
	 
	private static final String SORT_ORDER_ASC  = "ascending";
	private static final String SORT_ORDER_DESC  = "descending";
	
	/**
	 * Starts as true, but convert replaces it from the format attribute before any value is read.
	 */
	private boolean m_isCrosstab = true;
	private String m_containerId = null;
	private String m_reportSpec = null;
	
	public SortProperty(String containerId, String reportSpec) {
		this.m_containerId = containerId;
		this.m_reportSpec = reportSpec;
	}
	
	@Override
	public void convert(INorbeviaViewerState viewerState, Element flexParamProperties, Element eRAPCommand) {
		setIsCrosstab(flexParamProperties);
		// The leading "//" makes the XPath search the whole document that holds
		// flexParamProperties, not only its subtree, and it matches a details attribute on any
		// child of any sort element.
		List sortDetailsList = flexParamProperties.selectNodes("//sort/*/@details");
		Iterator iter = sortDetailsList.iterator();
		while (iter.hasNext()) {
			Attribute sortDetails = (Attribute)iter.next();
			String sortDetailsValue = sortDetails.getValue();
			generateRAPCommand(eRAPCommand, sortDetailsValue);
		}
	}

	/**
	 * Appends a Sort report action built from one sort details value:
	 * <reportAction name="Sort">
	 *   <id>containerId</id>
	 *   <selection>
	 *     <selectedCell><name>...</name><display>...</display></selectedCell>
	 *   </selection>
	 *   <order>ascending|descending</order>
	 * </reportAction>
	 */
	private void generateRAPCommand(Element eRAPCommand, String sortDetailsValue) {
		try {
			// For example, "a><b><0><xCol" splits into "a", "b", "0" and "xCol": piece 2 gives the
			// order and piece 3 the column token. Fewer than four pieces throws, and the catch
			// below absorbs it.
			String[] sortInfo = sortDetailsValue.split("><");
			String sortOrder = getSortOrder(sortInfo[2]);
			String sortColumnName = getSortColumnName(sortInfo[3]);
			String sortColumnDisplay = getSortColumnDisplay(sortInfo[3]);
			String containerId = getContainerId();
			Element reportActionNode = eRAPCommand.addElement(RAPCommand.reportAction);
			reportActionNode.addAttribute(RAPCommand.Attr._name, "Sort");
			Element idNode = reportActionNode.addElement(RAPCommand.id);
			idNode.addText(containerId);
			Element selectionNode = reportActionNode.addElement(RAPCommand.selection);
			Element selectedCellNode = selectionNode.addElement(RAPCommand.selectedCell);
			Element columnNameNode = selectedCellNode.addElement(RAPCommand.name);
			columnNameNode.addText(sortColumnName);
			Element columnDisplayNode = selectedCellNode.addElement(RAPCommand.display);
			columnDisplayNode.addText(sortColumnDisplay);
			Element orderNode = reportActionNode.addElement(RAPCommand.order);
			orderNode.addText(sortOrder);
		}
		catch (Exception e) {
		}	
	}
	
	private String getSortColumnDisplay(String columnName) {
		// Drops the first character of the token, so "xCol" becomes "Col"; an empty token throws.
		return columnName.substring(1);
	}

	private boolean isCrosstab() {
		return this.m_isCrosstab;
	}
	
	private void setIsCrosstab(Element flexParamProperties) {
		String format = flexParamProperties.attributeValue("format");
		// An element with no format attribute yields null here, and the exception then leaves
		// convert uncaught.
		this.m_isCrosstab =  (format.indexOf("crosstab") != -1);
	}
	private String getSortColumnName(String columnName) {
		// In crosstab mode the report spec is parsed again on every call. The first element under
		// any crosstabColumns element that has a refDataItem attribute supplies the name, whatever
		// the details value says. If there is no such element, the token minus its first character
		// is used, as in non-crosstab mode.
		if (isCrosstab()) {
			Document reportDocument = XMLUtility.createXMLDocument(this.m_reportSpec);
	        org.dom4j.Element root = reportDocument.getRootElement();
	        org.dom4j.Element defaultCrosstabColumn = (org.dom4j.Element) root.selectSingleNode(".//*[local-name()='crosstabColumns']/.//*[@refDataItem]");
	        if (defaultCrosstabColumn != null) {
	        	return defaultCrosstabColumn.attributeValue("refDataItem");
	        } 		
		}
		return columnName.substring(1);
	}

	private String getSortOrder(String sortOrder) {
		// Only the exact text "0" means ascending; anything else, including "1" or an empty
		// string, gives descending.
		return (sortOrder.equals("0")) ? SORT_ORDER_ASC: SORT_ORDER_DESC;
	}

	private String getContainerId() {
		return this.m_containerId;
	}

}
