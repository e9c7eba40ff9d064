package com.norbevia.rap.actions.v5actionset;

import com.norbevia.rap.actions.BaseAction;
import com.norbevia.rap.actions.v5spechelpers.V5SpecHelper;
import com.norbevia.rap.actions.v5spechelpers.V5X;
import com.norbevia.rap.exceptions.ActionException;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

public class ProcessLockedFilters extends BaseAction
{
	public void apply(Document reportToModify, Element actionArgs) throws ActionException {

		Element root = reportToModify.getRootElement();

		processFilterDefinitionsInPageHeader(root);
	}

	public boolean doQueryForListSeparator()
	{
		return false;
	}

	/**
	 * Appends one JSON object for a static value and one for a report expression; a comma precedes
	 * an entry unless first is true and nothing was appended before it. Returns true if anything was appended, so the caller can
	 * clear first.
	 */
	private boolean appendLockedFilterTextItemContents(Element textItem, StringBuffer JSONResult, boolean first)
	{
		boolean appended = false;

		// if there is a static text value, add it
		Element filterStaticTextNode = V5X.selectSingleNode(textItem, "//V5X//CHILD", "dataSource", "staticValue");
		if (filterStaticTextNode != null)
		{
			if(!first)
				JSONResult.append(",");

			JSONResult.append("{ \"staticText\":");

			JSONResult.append("\"");
			// Double quotes are backslash-escaped so the text stays inside the JSON string value.
			JSONResult.append(filterStaticTextNode.getText().replace("\"", "\\\""));
			JSONResult.append("\"}");

			appended = true;
		}

		// if there is a reportExpression, add it
		Element filterParmNode = V5X.selectSingleNode(textItem, "//V5X//CHILD", "dataSource", "reportExpression");
		if (filterParmNode != null) {

			if(!first || appended)
				JSONResult.append(",");

			JSONResult.append("{ \"reportExpression\":");

			JSONResult.append("\"");
			JSONResult.append(filterParmNode.getText().replace("\"", "\\\""));
			JSONResult.append("\"}");

			appended = true;
		}

		return appended;
	}

	/**
	 * Collects the text items next to the filter icons in the page header
	 * into the BUX_LockedFilters attribute of the report, and replaces
	 * contents nodes that hold only the filter icon and its text items
	 * with empty ones.
	 * 
	 * @param report
	 *            The report xml element.
	 */
	void processFilterDefinitionsInPageHeader(Element report)
	{
		StringBuffer JSONResult = null;

		Element pageHeaderNode = V5X.selectSingleNode(report, "//V5X//CHILD", "layouts", "layout", "//V5X//ANY", "pageHeader");
		if (pageHeaderNode != null)
		{
			List<Element> filterIconCandidates = V5X.selectNodes(pageHeaderNode, "contents", "contents", "//V5X//CHILD", "image", "dataSource", "staticValue");
			// Shared across all icons, so entries from every filter icon form one comma-separated
			// array.
			boolean first = true;
			for(Element filterIconNode : filterIconCandidates)
			{
				// The check ignores case, so FILTER.GIF also matches.
				if(filterIconNode.getText().toLowerCase().endsWith("filter.gif"))
				{
					// Three levels up from staticValue: dataSource, image, then the element
					// holding the image, whose textItem children are read.
					Element filterParentContentsNode = filterIconNode.getParent().getParent().getParent();
					List<Element> textItems = filterParentContentsNode.elements("textItem");

					// Created only on the first matching icon, so reports without filter icons get
					// no attribute.
					if (JSONResult == null)
						JSONResult = new StringBuffer("\"lockedFilters\": [");

					for(Element textItem : textItems)
					{
						if (appendLockedFilterTextItemContents(textItem, JSONResult, first))
							first = false;
					}

					// if the contents node holds only the text items plus one other element (the filter icon),
					// replace it with an empty contents node
					if (filterParentContentsNode.elements().size() == filterParentContentsNode.elements("textItem").size() + 1)
					{
						Element contentsParent = filterParentContentsNode.getParent();
						filterParentContentsNode.detach(); // remove the contents itself
						// The empty contents element is appended as the parent's last child.
						contentsParent.addElement("contents");
					}
				}
			}
		}

		if (JSONResult != null)
		{
			// One static text "Region" gives "lockedFilters": [{ "staticText":"Region"}], a
			// fragment rather than a complete JSON object.
			JSONResult.append("]");

			V5SpecHelper.setXMLAttribute(report, "BUX_LockedFilters", JSONResult.toString(), "no");
		}
	}
}
