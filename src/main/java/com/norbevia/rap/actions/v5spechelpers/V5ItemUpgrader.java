/*
 * Classifies one query item by running small generated report specifications through the report
 * service, then writes the result back into the item's XML. Construction captures the item
 * element, its document root, its query and its expression text. createSet builds a one-list
 * report whose columns are the item's first members plus their hierarchy and dimension unique
 * names. It executes that report and, depending on how many rows come back, either marks the item
 * as a single member or renames it to a dataItemSetExpression carrying dimensional info. Two
 * createNumeric methods ask the service either for report output context data or for parameter
 * types. The answer is stored in QueryItemProperties and saved onto the item element.
 */
package com.norbevia.rap.actions.v5spechelpers;

import com.norbevia.rap.actions.ActionEnv;
import com.norbevia.rap.actions.CCLDbTypesInfo;
import com.norbevia.rap.actions.v5requestcreators.V5ConfirmIsNumericRequest;
import com.norbevia.rap.controller.NorbeviaServiceOptions;
import com.norbevia.rap.controller.NorbeviaServiceResponse;
import com.norbevia.rap.exceptions.ActionException;
import com.norbevia.rap.exceptions.NorbeviaServiceRequestAuthException;
import com.norbevia.rap.exceptions.NorbeviaServiceRequestException;
import com.norbevia.rap.exceptions.NorbeviaServiceRequestWorkingStatusException;
import com.norbevia.rap.utility.RAPLogger;
import com.norbevia.rap.utility.XMLUtility;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class V5ItemUpgrader {
	/*
	 * This class encapsulates the necessary DataItem context to compare its
	 * characteristics.
	 */
	private Element _report = null;
	/**
	 * The wrapper whose item type createSet and the set conversion update to
	 * memberOrSingleMemberSet or set.
	 */
	private V5QueryItem _v5QueryItem = null;
	private Element _queryItem = null;
	private V5Query _query = null;
	/**
	 * Read once in initialize. Later edits to the element, including conversion to a set, do not
	 * refresh it.
	 */
	private String _queryItemExpression = null;

	/**
	 * The report root is taken from the document that owns the item element, so the item must
	 * already belong to a document.
	 */
	public V5ItemUpgrader(V5QueryItem v5QueryItem) {
		_v5QueryItem = v5QueryItem;
		initialize(
				v5QueryItem.getDOM().getDocument().getRootElement(),
				v5QueryItem.getDOM(), // queryItem
				v5QueryItem.getQuery());
	}

	/* Instance methods */
	private void initialize( Element report, Element dataItem, 
			V5Query query) {
		_report = report;
		_query = query;
		_queryItem = dataItem;
		if (_queryItem != null) {
			// Without an expression child, _queryItemExpression stays null and getItemExpression
			// returns null.
			Element exprNode = (Element) _queryItem.selectSingleNode(V5X.select("expression"));
			if (exprNode != null) {
				_queryItemExpression = exprNode.getText();
			}
		}
	}

	/**
	 * Returns true only when the item was converted to a set. A single-member result, a failed
	 * request or a non-dimensional response all return false.
	 */
	public boolean createSet(ActionEnv env, QueryItemProperties properties) throws ActionException 
	{
		// Properties already confirmed as a set skip the service call and reuse their stored hun
		// and dun.
		if (properties != null && properties.isConfirmedSet()) {
			convertDataItemToDataItemSetExpression(properties._hun, properties._dun);
			return true;
		}
		else if (!env.hasNorbeviaServiceInterface())
			return false;
		
		env.addEventTiming("set?:"+_queryItem.attributeValue("name"), "2");
		org.dom4j.Element setInformation = null;
		// V5 upgrade code: does a request to find out if the key item is a set or not
		NorbeviaServiceOptions options = new NorbeviaServiceOptions();
		options.addOption("asynch.primaryWaitThreshold", "0");
		options.addOption("run.outputFormat", "XML");
		org.dom4j.Document document = null;
		try {
			// Auth and working-status failures propagate to the caller. Any other request failure
			// is only logged, which leaves setInformation null so the item is saved as a basic
			// value below.
			document = createV5SetInfoReport();
			setInformation = env.getRapServiceRequestManager().executeQuery(document, options);
		}
		catch (NorbeviaServiceRequestAuthException authException) {
			throw authException;
		}
		catch (NorbeviaServiceRequestWorkingStatusException statusException) {
			throw statusException;
		}
		catch (NorbeviaServiceRequestException e) {
			RAPLogger.info( e.getMessage(), V5ItemUpgrader.class);
		}
		if (setInformation != null) {
			List<org.dom4j.Element> rows = XMLUtility.selectNodes(setInformation, ".//*[local-name()='row']");
			if (responseHasDimensionalContent(rows)) {
				// The report asks for at most two members through subset(..., 0, 2). One row
				// therefore means a single member: the element is left unchanged and false is
				// returned. Two rows mean a real set.
				if (rows.size() == 1) {
					setPropertiesValues(rows.get(0), properties);
					_v5QueryItem.setItemType(V5QueryItem.ItemType.memberOrSingleMemberSet);
					return false;						
				}
				else if (rows.size() > 0) {
					convertDataItemToDataItemSetExpression(rows
							.get(0), properties);
					return true;
				}
			}
		} 
		// This is reached on a failed request, an empty response or rows lacking hun/dun. The
		// properties are reset to a basic value and saved on the element.
		if (properties != null) {
			properties.setBasicValue();
			properties.saveJSONXMLAttribute(_queryItem,false);
		}
		return false;
	}

	/**
	 * The first row needs a value element at both column indices 1 and 2, so at least three
	 * values. Both must have non-empty text. A row with values [member, "", dim] returns false.
	 */
	public boolean responseHasDimensionalContent(List<org.dom4j.Element> responseRows) {
		if (responseRows != null && responseRows.size() > 0) {
			List<org.dom4j.Element> columnData = responseRows.get(0).elements("value");
			if (columnData != null 
					&& columnData.size() > V5SetInfoReport_Columns._hun 
					&& columnData.size() > V5SetInfoReport_Columns._dun)
			{
				String hun = columnData.get(V5SetInfoReport_Columns._hun).getText();
				String dun = columnData.get(V5SetInfoReport_Columns._dun).getText();
				return (hun != null && hun.length() > 0 && dun != null && dun.length() > 0);
			}
		}
		return false;
	}
	
	private void convertDataItemToDataItemSetExpression( org.dom4j.Element firstRow, QueryItemProperties properties) {
		setPropertiesValues(firstRow, properties);
		List<org.dom4j.Element> columnData = firstRow.elements("value");
		// When properties is given, setPropertiesValues has just copied these same columns into
		// it, so both branches yield the first row's hun and dun.
		String hun = properties != null ? properties._hun : columnData.get(V5SetInfoReport_Columns._hun).getText();
		String dun = properties != null ? properties._dun : columnData.get(V5SetInfoReport_Columns._dun).getText();
		convertDataItemToDataItemSetExpression(hun, dun);
	}
	
	private void setPropertiesValues( org.dom4j.Element firstRow, 	QueryItemProperties properties)
	{
		if (properties != null) {
			List<org.dom4j.Element> columnData = firstRow.elements("value");
			String hun = columnData.get(V5SetInfoReport_Columns._hun).getText();
			String dun = columnData.get(V5SetInfoReport_Columns._dun).getText();
			// The hierarchy caption is the item's name attribute, not the caption column returned
			// by the report.
			String caption = _queryItem.attributeValue("name");
			properties._hun = hun;
			properties._dun = dun;
			properties.setHierarchyCaption(caption);
		}		
	}

	private void convertDataItemToDataItemSetExpression(String hun, String dun) {		
		// The element keeps its namespace, attributes and children but changes name. Code
		// selecting it as a data item by element name will no longer find it.
		_queryItem.setQName(DocumentHelper.createQName("dataItemSetExpression", _queryItem.getNamespace()));
		Attribute attrAggregate = _queryItem
				.attribute("aggregate");
		// Each of the four attributes is removed only if present. Missing ones are simply skipped.
		if (attrAggregate != null) 
			_queryItem.remove(attrAggregate);
		Attribute attrRollupAggregate = _queryItem
				.attribute("rollupAggregate");
		if (attrRollupAggregate != null) 
			_queryItem.remove(attrRollupAggregate);
		Attribute attrNaInCalcMemberContext = _queryItem
				.attribute("naInCalcMemberContext");
		if (attrNaInCalcMemberContext != null) 
			_queryItem.remove(attrNaInCalcMemberContext);
		Attribute attrDataItemPreSort = _queryItem
				.attribute("sort");
		if (attrDataItemPreSort != null) 
			_queryItem.remove(attrDataItemPreSort);		
		// Dimensional info is added only when no dmHierarchy descendant exists yet, so converting
		// an already-dimensional item does not add a second one.
		if ( _queryItem.selectSingleNode(".//*[local-name()='dmHierarchy']") == null ) {
			String caption = _queryItem.attributeValue("name");
			_query.setDimensionalDataItemInfo(_queryItem, caption, null, hun, dun);
		}
		_v5QueryItem.setItemType(V5QueryItem.ItemType.set);
	}

	/**
	 * The start cut keeps the last character of the start match, and the end cut keeps the first
	 * character of the end match. For "ctx=[1,2]; x", a start pattern matching "ctx=[" ends at 5,
	 * giving "[1,2]; x". An end pattern matching "];" starts at 4, giving substring(0,5) =
	 * "[1,2]". If either pattern is not found, the result is null.
	 */
	public static String extractContextInfo( String outputPageXML, Pattern tableStartPattern, Pattern tableEndPattern) {
		String returnValue = null;
		Matcher startOfTableMatcher = tableStartPattern.matcher(outputPageXML);
		if (startOfTableMatcher.find()) {
			// Substring contains JSONArray that represents the context data
			returnValue = outputPageXML.substring(startOfTableMatcher.end() - 1);
			Matcher endOfTableMatcher = tableEndPattern.matcher(returnValue);
			if (endOfTableMatcher.find()) {
				return returnValue.substring(0, endOfTableMatcher.start() + 1);
			}
		}
		return null;
	}

	public boolean createNumeric_ReportMethod(ActionEnv env, QueryItemProperties properties) throws ActionException 
	{
		// Without a service interface this returns false before checking properties, so a null
		// properties only throws when the service is available.
		if ( !env.hasNorbeviaServiceInterface() )
			return false;
		if (properties == null)
			throw new ActionException("properties must be defined to call createNumeric!");
		NorbeviaServiceOptions options = new NorbeviaServiceOptions();
		options.addOption("run.xslURL", "null.xsl");
		options.addOption("asynch.primaryWaitThreshold", "0");
		NorbeviaServiceResponse response = null;
		try {
			env.addEventTiming("numeric? (rpt):"+_queryItem.attributeValue("name"), "2");
			V5ConfirmIsNumericRequest confirmIsNumericRequest = new V5ConfirmIsNumericRequest(_report, _query, _queryItem);
			confirmIsNumericRequest.create();
			response = env.getRapServiceRequestManager().runReportSpecification(confirmIsNumericRequest.getDocument().asXML(), options);
		}
		catch (NorbeviaServiceRequestAuthException authException) {
			throw authException;
		}
		catch (NorbeviaServiceRequestWorkingStatusException statusException) {
			throw statusException;
		}
		catch (NorbeviaServiceRequestException e) {
			RAPLogger.info(e.getMessage(), V5ItemUpgrader.class);
		}	
		if (response != null) {
			String contextData = response.getJSONContextDataBlock();
			String metaData = response.getJSONMetaDataBlock();
			boolean contextInitialized = properties.initializeFromJSONContextTables(contextData, metaData);
			// Numeric is set exactly when the JSON context and metadata blocks initialize the
			// properties.
			properties.setNumeric(contextInitialized);
			properties.saveJSONXMLAttribute(_queryItem,false);
			return contextInitialized; 
		}
	    // if we don't know - return the safe "not numeric" value
		properties.setNumeric(false);
		properties.saveJSONXMLAttribute(_queryItem,false);
		return false;
	}

	
	/*
	 * The purpose of the second approach is to suport CCL.
	 */
	public boolean createNumeric_GetParametersMethod(ActionEnv env, QueryItemProperties properties) throws ActionException 
	{
		// Returns true when the parameter's type is a known numeric or date type, so true means a
		// recognised type, not necessarily a numeric one. Other cases return false.
		if ( !env.hasNorbeviaServiceInterface() )
			return false;
		if (properties == null)
			throw new ActionException("properties must be defined to call createNumeric!");
		NorbeviaServiceOptions options = new NorbeviaServiceOptions();
		options.addOption("asynch.primaryWaitThreshold", "0");
		NorbeviaServiceResponse response = null;
		String parameterName = null;
		try {
			env.addEventTiming("numeric? (getParms):"+_queryItem.attributeValue("name"), "2");
			V5ConfirmIsNumericRequest confirmIsNumericRequest = new V5ConfirmIsNumericRequest(_report, _query, _queryItem);
			confirmIsNumericRequest.createGetParametersSpecification();
			response = env.getRapServiceRequestManager().runGetParametersSpecification(confirmIsNumericRequest.getDocument().asXML(), options);
			// This is assigned only after the request succeeds. When a logged request failure
			// leaves response null, it is never used.
			parameterName = confirmIsNumericRequest.getParameterName();
		}
		catch (NorbeviaServiceRequestAuthException authException) {
			throw authException;
		}
		catch (NorbeviaServiceRequestWorkingStatusException statusException) {
			throw statusException;
		}
		catch (NorbeviaServiceRequestException e) {
			RAPLogger.info(e.getMessage(), V5ItemUpgrader.class);
		}	
		if (response != null) {
			try {
				JSONObject params = JSONObject.parse(response.getValue());
				// The response JSON is keyed by parameter name. A missing entry falls through to
				// the not-numeric result.
				JSONObject parm = (JSONObject) params.get(parameterName);
				if (parm != null)
				{
					String type = (String) parm.get("type");
					if (CCLDbTypesInfo.isKnownNumericTypeString(type))
					{
						properties.setNumeric(true);
						String modelItem = (String) parm.get("modelItem");
						if (modelItem != null)
						{
							properties.setModelItem(modelItem);
						}
						properties.saveJSONXMLAttribute(_queryItem,false);
					    return true;
					}
					else if (CCLDbTypesInfo.isKnownDateTypeString(type))
					{
						// A date type is stored as non-numeric with the date-time flag set, yet
						// still returns true.
						properties.setNumeric(false);
						properties.setDateTime(true);
						String modelItem = (String) parm.get("modelItem");
						if (modelItem != null)
						{
							properties.setModelItem(modelItem);
						}
						properties.saveJSONXMLAttribute(_queryItem,false);
						return true;
					}
				}
				// The item is saved as not numeric when the parameter is absent or its type is
				// neither known numeric nor known date.
				properties.setNumeric(false);
				properties.saveJSONXMLAttribute(_queryItem,false);
				return false;
			} 
			catch (IOException e) {
				return false;
			} 
		}
		return false;		
	}
	
	/**
	 * Indices 0 to 2 match the order in which createV5SetInfoReport adds its columns: first item,
	 * hierarchy unique name, then dimension unique name.
	 */
	static class V5SetInfoReport_Columns{		
		public static int _firstItemOfSet = 0;
		public static int _hun = 1;
		public static int _dun = 2;
		public static int _hierarchyCaption = 3;
	}
	
	public org.dom4j.Document createV5SetInfoReport() throws ActionException {
		try {
			org.dom4j.Element reportPageContents = createV5ReportPageContents();
			// The item's name is recorded on the new report root under the attribute confirmIsSet.
			V5SpecHelper.setXMLAttribute(reportPageContents.getDocument().getRootElement(), "confirmIsSet", _queryItem.attributeValue("name"),"no");
			
			Element listNode = reportPageContents.addElement("list");
			listNode.addAttribute("name", "confirmIsSet");
			listNode.addAttribute("refQuery", _query.getQueryName());

			org.dom4j.Element listColumns = listNode.addElement("listColumns");

			V5Query newDocQuery = new V5Query();
			newDocQuery.focusQuery(listColumns, _query.getQueryName());
			// The original report's list separator is used so that the generated expressions parse
			// the same way. With "," the first item expression becomes "subset([Item], 0, 2)".
			String listSeparator = V5SpecHelper.getListSeparator(_query.getQuerySelection().getDocument());
			
			org.dom4j.Element qi_firstItem = newDocQuery.getItemList().addDataItem("__firstItem__", "subset([" + _queryItem.attributeValue("name") + "]" +
					listSeparator + " 0" + listSeparator + " 2)");
			// Filters are disabled across the whole generated document so they do not limit which
			// members come back.
			V5QueryFilters.disableFilters(newDocQuery.getQueryElement().getDocument().getRootElement());
			// These two items take the hierarchy and dimension unique names of the members
			// returned by __firstItem__, referencing it by its name attribute.
			org.dom4j.Element hun = newDocQuery.getItemList().addDataItem("__hunFirstItem__", "roleValue('_hierarchyUniqueName'" + listSeparator + "["
					+ qi_firstItem.attributeValue("name") + "])");
			org.dom4j.Element dun = newDocQuery.getItemList().addDataItem("__dunFirstItem__", "roleValue('_dimensionUniqueName'" + listSeparator + "["
					+ qi_firstItem.attributeValue("name") + "])");

			addRefColumn(listColumns, qi_firstItem);
			addRefColumn(listColumns, hun);
			addRefColumn(listColumns, dun);
			return listColumns.getDocument();
		} catch (Exception e) {
			throw new ActionException("upgrade error");			
		}				
	}
		
	/**
	 * Builds a new document that the original report is not altered by: a shallow copy of the root
	 * plus clones of modelPath and queries. Dynamic data filters are stripped from the copied
	 * queries. A page named Page1 is created and its empty pageBody/contents element returned. A
	 * report missing modelPath or queries fails on clone and is reported as "upgrade error".
	 */
	public org.dom4j.Element createV5ReportPageContents() throws ActionException
	{
		try {
			org.dom4j.Element newRootElement = V5SpecHelper.shallowCopy(_report);
			
			// Copy the modelPath of the original report into the new root
			org.dom4j.Element sourceModelPath = _report.element("modelPath");
			org.dom4j.Element cloneModelPath = (org.dom4j.Element) sourceModelPath
					.clone();
			newRootElement.add(cloneModelPath);
			
			org.dom4j.Document newDoc = DocumentHelper.createDocument(newRootElement);
	
			// Get the queries element that we want as a clone so that the original
			// doc is not altered
			org.dom4j.Element queries = (org.dom4j.Element) _report.selectSingleNode(".//*[local-name()='queries']");
			org.dom4j.Element newQueries = (org.dom4j.Element) queries.clone();
			newRootElement.add(newQueries);
	
			// Remove dynamic data filters from the copied queries
			V5Query.removeAllDynamicDataFilters(newRootElement,false);
			org.dom4j.Element pageNode = DocumentHelper.makeElement(newDoc.getRootElement(), "layouts/layout/reportPages/page");
			pageNode.addAttribute("name", "Page1");
	
			org.dom4j.Element pageContentsNode = DocumentHelper.makeElement(pageNode, "pageBody/contents");
			
			return  pageContentsNode;
			
		} catch (Exception e) {
			throw new ActionException("upgrade error");			
		}				
	}
	
	/**
	 * Adds one list column with an empty title and a body text item showing the referenced data
	 * item's value by name, so that each column becomes one value element per row.
	 */
	private void addRefColumn(org.dom4j.Element listColumns, org.dom4j.Element queryItemRef) {
		org.dom4j.Element listColumn = listColumns.addElement("listColumn");
		DocumentHelper.makeElement(listColumn, "listColumnTitle/contents");
		org.dom4j.Element bodyDataItemValueNode = DocumentHelper.makeElement(listColumn, "listColumnBody/contents/textItem/dataSource/dataItemValue");
		bodyDataItemValueNode.addAttribute("refDataItem", queryItemRef.attributeValue("name"));
	}
	
	/**
	 * Returns the expression text captured at construction, or null when the item had no
	 * expression node.
	 */
	public String getItemExpression() {
		return _queryItemExpression;
	}

	public Element getQueryItem() {
		return _queryItem;
	}


}
