package com.norbevia.rap.controller;

import com.norbevia.rap.actions.v5spechelpers.MemberInfo;
import com.norbevia.rap.exceptions.ActionException;
import com.norbevia.viewer.utility.XMLUtility;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.XPath;
import org.jaxen.SimpleVariableContext;

/**
 * ReportActionState represents the state of the operation to obtain the MUN for
 * parent members of ambigious members in the RAP representation. Resolved
 * parent member mun's are cached in this state.
 * 
 * 
 */

public class ReportActionState {

	public static final String ELEMENT_NAME_ANCESTORS = "ancestors";
	public static final String ELEMENT_NAME_ANCESTOR = "ancestor";
	public static final String ATTRIBUTE_MEMBER = "member";
	public static final String ELEMENT_NAME_ANCESTOR_MUN = "ancestorMUN";
	public static final String ELEMENT_NAME_ANCESTOR_CAPTION = "ancestorCaption";
	public static final String ATTRIBUTE_DISTANCE = "distance";
	public static final String ELEMENT_NAME_CHILDINFOS = "childInfos";
	public static final String ELEMENT_NAME_CHILDINFO = "childInfo";
	public static final String ATTRIBUTE_HAS_CHILD = "hasChild";

	/**
	 * The cached state is an XML document with a "state" root holding an "ancestors" section and a
	 * "childInfos" section. It stays null until setState or one of the add or get methods creates
	 * it.
	 */
	private Document stateDocument;

	/**
	 * get the state document as an xml string that can be saved elsewhere
	 * 
	 * @return the state as xml
	 */
	public String getState() {
		// The document is created lazily when nothing has been set or cached yet.
		if (stateDocument == null) {
			stateDocument = createStateDocument();
		}
		return stateDocument.asXML();
	}

	/**
	 * construct the state from the state information provided
	 * 
	 * @param stateString
	 *            an xml string representing a previous state
	 * @throws ActionException
	 */
	public void setState(String stateString) throws ActionException {
		// A null or empty string starts a fresh cache that holds only the root element. Any other
		// value must parse as XML.
		if (stateString == null || stateString.length() == 0) {
			stateDocument = createStateDocument();
		} else {
			stateDocument = XMLUtility.createXMLDocument(stateString);
		}
	}

	/**
	 * Query the state for the what we know inforamtion about a parent at some
	 * distance from the child
	 * 
	 * @param mun
	 *            the mun of the child
	 * @param distance
	 *            number of levels the parent is from the child
	 * @return null if the information is not available in the cache
	 */
	public MemberInfo getAncestorInfoFromState(String mun, int distance) {
		Element ancestorsElement = getAncestorsElement();
		// The element is matched by local name at any depth, so a restored state that uses a
		// namespace still matches. The distance is compared as text: a distance of 2 matches
		// distance="2".
		String queryString = ".//*[local-name()='" + ELEMENT_NAME_ANCESTOR + "'][@" + ATTRIBUTE_DISTANCE + "=$distance][@"
				+ ATTRIBUTE_MEMBER + "=$member]";
		// values are bound as variables so that quotes in a mun cannot alter the query
		XPath query = DocumentHelper.createXPath(queryString);
		SimpleVariableContext queryVariables = new SimpleVariableContext();
		queryVariables.setVariableValue("distance", String.valueOf(distance));
		queryVariables.setVariableValue("member", String.valueOf(mun));
		query.setVariableContext(queryVariables);
		// Adds never remove older entries, so several elements can match. selectSingleNode returns
		// the first one in document order, which is the earliest added.
		Element ancestorElement = (Element) query.selectSingleNode(ancestorsElement);

		if (ancestorElement == null) {
			return null;
		}

		// elementText gives null when the child element is missing.
		String parentMUN = ancestorElement.elementText(ELEMENT_NAME_ANCESTOR_MUN);
		String parentCaption = ancestorElement.elementText(ELEMENT_NAME_ANCESTOR_CAPTION);

		return new MemberInfo(parentMUN, parentCaption);
	}

	/**
	 * Get a child info from the state
	 * 
	 * @param mun
	 *            the mun of the child
	 * @return the child info element, or null if it is not in the cache
	 */
	public Element getChildInfoFromCache(String mun) {
		Element childInfosElement = getChildInfosElement();
		// This uses the same local-name matching as the ancestor lookup, keyed only by member. The
		// first match in document order wins.
		String queryString = ".//*[local-name()='" + ELEMENT_NAME_CHILDINFO + "'][@member=$member]";
		// the mun is bound as a variable so that quotes in it cannot alter the query
		XPath query = DocumentHelper.createXPath(queryString);
		SimpleVariableContext queryVariables = new SimpleVariableContext();
		queryVariables.setVariableValue("member", String.valueOf(mun));
		query.setVariableContext(queryVariables);
		Element childInfoElement = (Element) query.selectSingleNode(childInfosElement);
		return childInfoElement;
	}

	/**
	 * add member information about a parent of interest to the state
	 * 
	 * @param mun
	 *            the mun of the child of the parent
	 * @param distance
	 *            the distance the parent is from the child
	 * @param memberInfo
	 *            the info about the parent
	 */
	public void addAncestorInfoToState(String mun, int distance, MemberInfo memberInfo) {
		// Partial information is dropped, so every stored ancestor has both a MUN and a caption.
		if (mun == null || memberInfo == null || memberInfo.getMUN() == null || memberInfo.getMemberCaption() == null) {
			return;
		}

		Element ancestorsElement = getAncestorsElement();

		// Existing entries are not checked. A repeated mun and distance pair adds another element,
		// and lookups keep returning the first one.
		Element ancestorElement = ancestorsElement.addElement(ELEMENT_NAME_ANCESTOR);
		ancestorElement.addAttribute(ATTRIBUTE_DISTANCE, String.valueOf(distance));
		ancestorElement.addAttribute(ATTRIBUTE_MEMBER, mun);

		Element ancestorMUNElement = ancestorElement.addElement(ELEMENT_NAME_ANCESTOR_MUN);
		ancestorMUNElement.setText(memberInfo.getMUN());

		Element ancestorCaptionElement = ancestorElement.addElement(ELEMENT_NAME_ANCESTOR_CAPTION);
		ancestorCaptionElement.setText(memberInfo.getMemberCaption());

	}

	/**
	 * add member information about a child member of interest to the state
	 * 
	 * @param mun
	 *            the mun of the member of interest
	 * @param memberInfo
	 *            member information for the child
	 */
	public void addChildInfoToState(String mun, MemberInfo memberInfo) {
		// Only isValid() of memberInfo is stored, as hasChild "true" or "false".
		if (mun == null || memberInfo == null) {
			return;
		}

		Element childInfosElement = getChildInfosElement();

		Element childInfoElement = childInfosElement.addElement(ELEMENT_NAME_CHILDINFO);
		childInfoElement.addAttribute(ATTRIBUTE_MEMBER, mun);
		childInfoElement.addAttribute(ATTRIBUTE_HAS_CHILD, Boolean.toString(memberInfo.isValid()));
	}

	/**
	 * get the element that contains information about ancestors
	 * 
	 * @return The Element
	 */
	private Element getAncestorsElement() {

		// The document is created lazily on first access.
		if (stateDocument == null) {
			stateDocument = createStateDocument();
		}

		// "//" searches the whole document, so a section nested anywhere in a restored state is
		// reused. Only when none exists is a new one added directly under the root.
		Element ancestorsElement = (Element) stateDocument.getRootElement().selectSingleNode(
				"//*[local-name()='" + ELEMENT_NAME_ANCESTORS + "']");
		if (ancestorsElement == null) {
			ancestorsElement = stateDocument.getRootElement().addElement(ELEMENT_NAME_ANCESTORS);
		}
		return ancestorsElement;
	}

	/**
	 * get the element that contains information about children
	 * 
	 * @return The Element
	 */
	private Element getChildInfosElement() {
		if (stateDocument == null) {
			stateDocument = createStateDocument();
		}

		// The childInfos section is found or created the same way as the ancestors section.
		Element childInfosElement = (Element) stateDocument.getRootElement().selectSingleNode(
				"//*[local-name()='" + ELEMENT_NAME_CHILDINFOS + "']");
		if (childInfosElement == null) {
			childInfosElement = stateDocument.getRootElement().addElement(ELEMENT_NAME_CHILDINFOS);
		}
		return childInfosElement;
	}

	/**
	 * create a default state
	 * 
	 * @return the default state
	 */
	private Document createStateDocument() {
		Document document = DocumentHelper.createDocument();
		// Only the root is created here. Both sections are added on demand by their getters.
		document.addElement("state");
		return document;
	}
}
