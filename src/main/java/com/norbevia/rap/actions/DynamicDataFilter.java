/*
 * Builds the query XML for a data filter. A filter is set up from a JSON definition, a widget
 * context or an XML element. A subclass then fills the inner DetailFilterOutput with a left-hand
 * side, an operator and a right-hand side. That output is written either as a detailFilter element
 * or as tag attributes on an existing data item. The tags carry the client ID, a JSON descriptor,
 * the parameter name and a literal copy of the filter text, and static helpers read or strip them
 * later. Set-based filters go through updateV5SetFilter, which rewrites a query item and its
 * linked set.
 */
package com.norbevia.rap.actions;

import com.norbevia.rap.actions.v5spechelpers.V5Query;
import com.norbevia.rap.actions.v5spechelpers.V5QueryItem;
import com.norbevia.rap.actions.v5spechelpers.V5SetExpandCollapse;
import com.norbevia.rap.actions.v5spechelpers.V5SetFiltering;
import com.norbevia.rap.actions.v5spechelpers.V5SpecHelper;
import com.norbevia.rap.exceptions.ActionException;
import com.norbevia.rap.utility.JSONUtility;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Element;

public abstract class DynamicDataFilter
{
	public static final String v5Attr_postAutoAggregation = "postAutoAggregation";

	private String _filterClientId = null;
	protected String _filterName = null;

	/**
	 * Index of the widget-context payload item this filter takes its name from; 0 is the first
	 * item.
	 */
	protected int _currentPayloadItemIndex = 0;
	private boolean _hasNextPayloadItem = false;
	public int getNextPayloadItemIndex()
	{
		// Returns 0 when no further item exists, so 0 marks the end; e.g. at index 1 with a third
		// item present it returns 2, and before a widget context is read it returns 0.
		return _hasNextPayloadItem ? (_currentPayloadItemIndex + 1) : 0;
	}
	public void setCurrentPayloadItemIndex(int index)
	{
		_currentPayloadItemIndex = index;
	}
	public boolean isAdditionalPayloadItem()
	{
		return _currentPayloadItemIndex > 0;
	}

	protected String _attributeName = null;
	protected boolean _discreteNumeric = false;
	protected String _filterCustomRDIName = null;
	protected String _customParamName = null;
	protected String _controlType = null;
	protected String _reportModelPath = null;
	protected boolean _isInitialized = false;
	protected String _hun = null;
	/**
	 * Separator handed to V5SetFiltering when set filters are built; defaults to a comma.
	 */
	protected String _listSeparator = ",";

	protected boolean _multipleNamespaceReportItem = false;

	protected boolean _preAuthoredFilter = false;
	public void setPreAuthoredFilter()
	{
		_preAuthoredFilter = true;
	}

	/**
	 * The resetter subclass overrides this to return true; ordinary filters return false.
	 */
	public boolean isResetter()
	{
		return false;
	}
	public enum FilterOutputType
	{
		detailFilter, summaryFilter, dataItem
	}

	/**
	 * Defaults to detailFilter; switched to dataItem when the filter is applied to a pre-authored
	 * item or a set filter.
	 */
	protected FilterOutputType _filterOutputType = FilterOutputType.detailFilter;

	/**
	 * Matches an "in", "=" or "->" operator followed by a parameter between question marks,
	 * optionally after an opening parenthesis, e.g. "= ?BusinessInsight.Year?".
	 */
	private static final String simpleParameterRE = "(([Ii][Nn])|=|(->))\\s*\\(?\\?.*\\?";
	/**
	 * Matches a #prompt(...)# or #promptmany(...)# macro whose first argument is single-quoted.
	 */
	private static final String promptMacroRE = "((#prompt)|(#promptmany))\\s*\\(\\s*'.*'.*\\)#";

	public void setFilterOutputType(FilterOutputType type)
	{
		_filterOutputType = type;
	}

	public void setListSeparator(String listSeparator)
	{
		_listSeparator = listSeparator;
	}

	public DynamicDataFilter(String clientId, String reportModelPath)
	{
		_filterClientId = clientId;
		_reportModelPath = reportModelPath;
		_filterName = null;
		_attributeName = null;
	}

	public String getId()
	{
		return _filterClientId;
	}

	public String getControlType()
	{
		return _controlType;
	}
	public boolean isFacet()
	{
		return "facet".equals(_controlType);
	}

	public boolean isAttributeType()
	{
		return (_attributeName != null);
	}

	public String getAttributeName()
	{
		return _attributeName;
	}

	public String getQualifiedAttributeName(V5Query query)
	{
		// e.g. filter "Product" with attribute "Color" yields "_ATTR_FILTER_Product_Color" when
		// the query holds an item of that name, else "Product.Color".
		String nameToReturn = "_ATTR_FILTER_" + _filterName + "_" + _attributeName;
		if (query.findItem(nameToReturn) != null)
		{
			return nameToReturn;
		}
		else
		{
			return _filterName + "." + _attributeName;
		}
	}

	public static String getRefExplicitMemberName(String name)
	{
		// Only one leading "_NOROLLLUP_" is stripped, e.g. "_NOROLLLUP_Sales" gives
		// "_MBER_FILTER_Sales"; a null name is concatenated as "null".
		if ((name != null) && name.startsWith("_NOROLLLUP_"))
		{
			name = name.replaceFirst("_NOROLLLUP_", "");
		}
		return "_MBER_FILTER_" + name;
	}

	public String getReportModelPath()
	{
		return _reportModelPath;
	}

	public void initialize(JSONObject filterDefinition)
	{
		// A valid widget context takes precedence; only otherwise are the plain name and
		// controlType keys read and the attribute name cleared.
		if (false == initializeGenericContext(filterDefinition))
		{
			_filterName = (String)filterDefinition.get("name");
			_attributeName = null;
			_controlType = (String)filterDefinition.get("controlType");
			_isInitialized = true;
		}
	}
	
	private boolean initializeGenericContext(JSONObject filterDefinition)
	{
		if ( WidgetContextManager.isValid(filterDefinition) )
		{
			WidgetContextManager genericEventContext = new WidgetContextManager(filterDefinition);

			_filterName = genericEventContext.getItemName(_currentPayloadItemIndex);
			// Looks one item ahead so getNextPayloadItemIndex can tell whether another item
			// remains.
			_hasNextPayloadItem = (genericEventContext.getItemName(_currentPayloadItemIndex + 1) != null);

			WidgetSelectValueControlContext svc = genericEventContext.getSelectValueControlContext();
			if (svc != null)
			{
				_controlType = svc.getControlType();
				// For an attribute filter the payload item names the attribute, so it moves to
				// _attributeName and the filter name becomes the owning dimension.
				if (svc.isAttributeType())
				{
					_attributeName = _filterName;
					_filterName = svc.getDimension();
				}
			}
			
			_isInitialized = true;
			return true;
		}
		
		return false;
	}
	
	public Element getFacetBase(V5Query query)
	{
		// Prefers a dedicated facet base item named after filter and attribute, then falls back to
		// the item named after the filter; the result can still be null.
		Element facetBase = query.findItem("_FACETBASE_" + _filterName + "_" + _attributeName);
		if (facetBase == null)
		{
			facetBase = query.findItem(_filterName);
		}
		return facetBase;
	}

	public void initializeFromXML(Element eFilterValue)
	{
		if (eFilterValue != null)
		{
			_filterName = eFilterValue.elementText("name");
		}
		// Marked initialized even when the element is null, leaving the name unchanged.
		_isInitialized = true;
	}

	public boolean isInitialized()
	{
		return _isInitialized;
	}

	public void setName(String name)
	{
		_filterName = name;
	}

	public String getName()
	{
		return _filterName;
	}

	public void setCustomRDIName(String name)
	{
		_filterCustomRDIName = name;
	}
	public String getCustomRDIName()
	{
		return _filterCustomRDIName;
	}

	public String getRDIName()
	{
		// A custom RDI name wins over the filter name.
		if (getCustomRDIName() != null)
		{
			return getCustomRDIName();
		}
		else
		{
			return getName();
		}
	}

	public String getParamName()
	{
		if (_customParamName != null)
		{
			return _customParamName;
		}
		// e.g. filter "Year" with no custom name gives "BusinessInsight.Year".
		return RAP_DYNAMIC_DATA_FILTER_PARAM_PREFIX + _filterName;
	}

	public void setCustomParamName(String customParamName)
	{
		_customParamName = customParamName;
	}

	public boolean initializeFromPreauthoredFilter(Element rootElement)
	{
		// A pre-authored data item qualifies only when its expression already references a
		// parameter; that parameter name then replaces the generated one.
		String paramName = extractParamName(rootElement);
		if (paramName != null)
		{
			setCustomParamName(paramName);
			setPreAuthoredFilter();
			setFilterOutputType(DynamicDataFilter.FilterOutputType.dataItem);
			// The output is filled right away so later tagging has the LHS, operator and RHS
			// ready.
			populateFilterOutput(true);
			return true;
		}
		return false;
	}

	private final static Pattern simpleParameterPattern = Pattern.compile(simpleParameterRE);
	private final static Pattern promptMacroPattern = Pattern.compile(promptMacroRE);

	public static final String RAP_DYNAMIC_DATA_FILTER_PARAM_PREFIX = "BusinessInsight.";
	public static final String RAP_DYNAMIC_DATA_FILTER_TAG = "RAP_DataFilterID";
	public static final String RAP_DYNAMIC_DATA_FILTER_CUSTOM_RDINAME = "RAP_DataFilterCustomRDIName";
	public static final String RAP_DYNAMIC_DATA_FILTER_PARAM_TAG = "RAP_DataFilterParam";
	public static final String RAP_DYNAMIC_DATA_FILTER_PROTECTED = "RAP_DataFilterProtected";
	public static final String RAP_DYNAMIC_DATA_FILTER_DESCRIPTOR = "RAP_DataFilterDescriptor";
	public static final String RAP_DYNAMIC_DATA_FILTER_ORIGINAL_EXPRESSION = "RAP_OriginalExpression";
	public static final String RAP_DYNAMIC_DATA_FILTER_INLINE = "RAP_DataFilterInline"; // straight inline filter value

	public static String extractParamName(Element dataItem)
	{
		String expression = dataItem.elementText("expression");
		if (expression == null)
		{
			return null;
		}

		Matcher simpleParameterPatternMatcher = simpleParameterPattern.matcher(expression);
		// Trace for "[Year] = ?BusinessInsight.Year?": the match starts at "=", cutting after the
		// first "?" leaves "BusinessInsight.Year?", and the text before the next "?" is returned.
		if (simpleParameterPatternMatcher.find())
		{
			int startOfSimpleParameterPattern = simpleParameterPatternMatcher.start();
			expression = expression.substring(startOfSimpleParameterPattern);
			expression = expression.substring(expression.indexOf("?") + 1);
			// An empty name between the question marks fails this test, and because the prompt
			// pattern sits in the else branch the method then returns null without trying it.
			if (expression.indexOf("?") > 0)
			{
				// found it!
				return expression.substring(0, expression.indexOf("?"));
			}
		}
		else
		{
			Matcher promptMacroPatternMatcher = promptMacroPattern.matcher(expression);
			if (promptMacroPatternMatcher.find())
			{
				int startOfPromptMacroPattern = promptMacroPatternMatcher.start();
				if (startOfPromptMacroPattern >= 0)
				{
					expression = expression.substring(startOfPromptMacroPattern);
					// Trace for "#prompt('pYear','integer')#": after the first quote
					// "pYear','integer')#" remains, and "pYear" is returned.
					if (expression.indexOf("'") > 0)
					{
						expression = expression.substring(expression.indexOf("'") + 1);
						if (expression.indexOf("'") > 0)
						{
							// found it!
							return expression.substring(0, expression.indexOf("'"));
						}
					}
				}
			}
		}
		return null;
	}
	
	public String getClientId()
	{
		return _filterClientId;
	}

	/**
	 * Subclasses fill their output and append a detailFilter element under the given node.
	 */
	public abstract void generateV5DetailFilter(Element v5DetailFiltersNode, boolean caption, boolean postAutoAggregation);

	public void generateV5AttributeFilter(String hun, JSONObject dimensionInfo, Element v5DetailFilterNode) 
	{		
	}	

	/**
	 * Must run before the output is written; subclasses set the LHS, operator and RHS of
	 * _detailFilterOutput here.
	 */
	public abstract void populateFilterOutput(boolean isMemberTypeColumn);

	/**
	 * The base version returns an empty list; subclasses with discrete values override it.
	 */
	public ArrayList<SelectedCell> getDiscreteValuesAsSelectedCells(String nodeType)
	{
		return new ArrayList<SelectedCell>();
	}

	protected void matchFacetValuesToReportNamespace(String reportNamespace)
	{

	}

	public abstract String generateV5FilterDescriptor();

	public abstract String getSelectChoices();

	protected String generateV5FilterTermRHS(String sValue, boolean valueIsString)
	{
		if (valueIsString)
		{
			// String values are escaped by V5SpecHelper and wrapped in single quotes; other values
			// pass through unchanged.
			return "'" + V5SpecHelper.getV5SafeFilterValue(sValue) + "'";
		}
		else
		{
			return sValue;
		}
	}

	public void setHun(String hun)
	{
		_hun = hun;
	}

	public void setMultipleNamespaceReportItem(boolean flag)
	{
		_multipleNamespaceReportItem = flag;
	}
	
	public void addFilterTags(Element rootElement, String clientId, String detailFilterDescriptor, boolean filterProtected, boolean canInline)
	{
		// Delegates to the inner output, so the literal copy reflects the LHS, operator and RHS
		// last populated.
		_detailFilterOutput.addFilterTags(rootElement, clientId, detailFilterDescriptor, filterProtected, canInline);
	}

	public static void removeFilterTags(Element dataFilterRoot)
	{
		// Strips all seven tag attributes, including any that addFilterTags did not write for this
		// element.
		V5SpecHelper.removeXMLAttribute(dataFilterRoot, RAP_DYNAMIC_DATA_FILTER_TAG);
		V5SpecHelper.removeXMLAttribute(dataFilterRoot, RAP_DYNAMIC_DATA_FILTER_CUSTOM_RDINAME);
		V5SpecHelper.removeXMLAttribute(dataFilterRoot, RAP_DYNAMIC_DATA_FILTER_PROTECTED);
		V5SpecHelper.removeXMLAttribute(dataFilterRoot, RAP_DYNAMIC_DATA_FILTER_DESCRIPTOR);
		V5SpecHelper.removeXMLAttribute(dataFilterRoot, RAP_DYNAMIC_DATA_FILTER_PARAM_TAG);
		V5SpecHelper.removeXMLAttribute(dataFilterRoot, RAP_DYNAMIC_DATA_FILTER_INLINE);
		V5SpecHelper.removeXMLAttribute(dataFilterRoot, RAP_DYNAMIC_DATA_FILTER_ORIGINAL_EXPRESSION);
	}

	/**
	 * Inner, non-static class, so it can read the outer filter's custom RDI name and parameter
	 * name; subclasses fill it through the setters before create or addFilterTags.
	 */
	protected class DetailFilterOutput
	{
		protected static final String _operatorIn = "in";
		protected static final String _operatorInRange = "in_range";
		protected static final String _operatorEquals = "=";
		protected static final String _setFunction = "set";

		private String _filterLHS = null;
		private String _filterOperator = null;
		private String _filterRHS = null;

		/**
		 * When true the values go straight into the expression instead of a parameter reference,
		 * and the parameter and inline tags are not written.
		 */
		protected boolean _inlineValues = false;

		protected void setLHS(String LHS)
		{
			_filterLHS = LHS;
		}
		protected void setRHS(String RHS)
		{
			_filterRHS = RHS;
		}
		protected void setOperator(String op)
		{
			_filterOperator = op;
		}

		protected Element create(String clientId, Element v5DetailFiltersNode, String sDetailFilterDescriptor, boolean postAutoAggregation, boolean isNumericValuesType)
		{
			// <detailFilters>
			//   <detailFilter use="optional" RAP_DataFilterParam="BusinessInsight.filterName" RAP_DataFilterID="filter1">
			//     <filterExpression>
			//       name.ref = ?BusinessInsight.filterName?
			//     </filterExpression>
			//   </detailFilter>
			// </detailFilters>

			Element detailFilter = v5DetailFiltersNode.addElement("detailFilter");
			detailFilter.addAttribute("use", "optional");

			// canInline is true here, so a parameterized filter also records its literal form.
			addFilterTags(detailFilter, clientId, sDetailFilterDescriptor, false, true);

			Element detailFilterExpressionElement = detailFilter.addElement("filterExpression");

			// postAutoAggregation is only set for numeric filters when requested
			if (postAutoAggregation && isNumericValuesType)
			{
				detailFilter.addAttribute("postAutoAggregation", "true");
			}

			detailFilterExpressionElement.setText(generateExpressionString());
			return detailFilter;
		}

		public void addFilterTags(Element dataFilterRoot, String clientId, String sDetailFilterDescriptor, boolean filterProtected, boolean canInline)
		{
			//Need to make sure we are saving the original RDI name..
			if (_filterCustomRDIName != null)
			{
				V5SpecHelper.setXMLAttribute(dataFilterRoot, RAP_DYNAMIC_DATA_FILTER_CUSTOM_RDINAME, _filterCustomRDIName, "no");
			}

			V5SpecHelper.setXMLAttribute(dataFilterRoot, RAP_DYNAMIC_DATA_FILTER_TAG, clientId, "no");
			V5SpecHelper.setXMLAttribute(dataFilterRoot, RAP_DYNAMIC_DATA_FILTER_DESCRIPTOR, sDetailFilterDescriptor, "no");
			if (!_inlineValues)
			{
				V5SpecHelper.setXMLAttribute(dataFilterRoot, RAP_DYNAMIC_DATA_FILTER_PARAM_TAG, getParamName(), "no");
			}

			if (filterProtected)
			{
				// The attribute's presence alone marks the filter protected; its value is empty.
				V5SpecHelper.setXMLAttribute(dataFilterRoot, RAP_DYNAMIC_DATA_FILTER_PROTECTED, "", "no");
			}

			if (!_inlineValues && canInline)
			{
				// when the LHS is null, only the operator and RHS are stored
				String inlineVersion = null;
				if (_filterLHS != null)
				{
					// e.g. LHS "[Year]", operator "in_range" and RHS "{2000:2010}" give "[Year]
					// in_range {2000:2010}"; with a null LHS only "in_range{2000:2010}" is stored,
					// without spaces.
					inlineVersion = _filterLHS + " " + _filterOperator + " " + _filterRHS;
				}
				else
				{
					inlineVersion = _filterOperator + _filterRHS;
				}

				V5SpecHelper.setXMLAttribute(dataFilterRoot, RAP_DYNAMIC_DATA_FILTER_INLINE, inlineVersion, "no");
			}
		}

		private String generateExpressionString()
		{
			if (_inlineValues)
			{
				return _filterLHS + " " + _filterOperator + " " + _filterRHS;
			}
			// Parameterized form, e.g. "[Year] in_range ?BusinessInsight.Year?".
			return _filterLHS + " " + _filterOperator + " ?" + getParamName() + "?";
		}
	}

	public static String getFilterDescriptorProperty(Element filterRoot, String propName)
	{
		// extract descriptor json object properties
		String descriptor = V5SpecHelper.getXMLAttribute(filterRoot, DynamicDataFilter.RAP_DYNAMIC_DATA_FILTER_DESCRIPTOR);
		try
		{
			// Returns null when the descriptor attribute is missing, cannot be parsed
			// (ActionException) or lacks the property; otherwise returns the property's toString,
			// so numbers come back as text.
			if (descriptor == null)
			{
				return null;
			}
			JSONObject descriptorJSON = JSONUtility.parse(descriptor);
			if (descriptorJSON == null || descriptorJSON.get(propName) == null)
			{
				return null;
			}
			return descriptorJSON.get(propName).toString();
		}
		catch (ActionException ex)
		{
			return null;
		}
	}

	/**
	 * One output per filter instance, created with the filter and reused on every populate.
	 */
	DetailFilterOutput _detailFilterOutput = new DetailFilterOutput();

	public void setInlineValues(boolean flag)
	{
		// Can only switch inlining on; passing false leaves the current setting unchanged.
		if (flag == true)
		{
			_detailFilterOutput._inlineValues = true;
		}
	}

	public void setDiscreteNumeric(boolean flag)
	{
		this._discreteNumeric = flag;
	}

	public void updateV5SetFilter(V5Query v5Query, V5QueryItem queryItem) throws ActionException
	{
		// 1) update the current pick list, remove expanded and collapsed nodes on the current item
		// 2) update the linked set item if one is found, remove expanded and collapsed nodes on it too

		populateFilterOutput(true);

		V5SetFiltering setFiltering = new V5SetFiltering();
		setFiltering.setFilterInitialSet(true);
		setFiltering.setListSeparator(_listSeparator);

		matchFacetValuesToReportNamespace(V5QueryItem.getNameSpace(queryItem.getDOM()));
		// Namespaces are aligned before the cells are built, so member unique names match the
		// report item.
		ArrayList<SelectedCell> selectedCells = getDiscreteValuesAsSelectedCells("memberUniqueName");

		Element modifiedItem = queryItem.getDOM();
		Element itemToTag = queryItem.getDOM();

		JSONArray dimensionLevels = null;
		JSONObject dimensionInfo = null;
		if (isAttributeType())
		{
			dimensionInfo = v5Query.getDimensionInfo(_reportModelPath, queryItem.getDOM(), V5QueryItem.getHun(queryItem.getDOM()));
			// Attribute filters whose dimension lacks the attribute leave the query untouched,
			// with no tags written.
			if (v5Query.hasAttribute(dimensionInfo, getAttributeName()) == false)
			{
				return;
			}
			// Here the tagged element is the one returned for the attribute filter, while
			// modifiedItem stays the query item itself.
			itemToTag = setFiltering.addUpdateAttributeFilters(v5Query, selectedCells, _attributeName, getQualifiedAttributeName(v5Query), dimensionInfo);
		}
		else
		{
			modifiedItem = setFiltering.addUpdateSetFilters(v5Query, selectedCells, true);
		}
		// A null result from addUpdateSetFilters means nothing was changed, so no tags are added.
		if (null == modifiedItem)
		{
			return;
		}

		setFilterOutputType(DynamicDataFilter.FilterOutputType.dataItem);
		addFilterTags(itemToTag, getClientId(), generateV5FilterDescriptor(), false, true);

		V5SetExpandCollapse expandCollapse = new V5SetExpandCollapse();
		// Expand and collapse state on the item is dropped after its set changes.
		expandCollapse.removeAllExpandedAndCollapsedNodes(modifiedItem);

		Element linkedSetItem = V5SpecHelper.getLinkedSetItem(v5Query, modifiedItem);
		// A linked set gets the same filter: attribute filters use the attribute variant, while
		// others reuse the cells with the first cell renamed to the linked item, which needs at
		// least one selected cell or get(0) throws.
		if (linkedSetItem != null)
		{
			if (isAttributeType())
			{
				setFiltering.addUpdateLinkedSet_AttributeFilters(v5Query, linkedSetItem, getQualifiedAttributeName(v5Query), dimensionInfo);
			}
			else
			{
				// change the item reference name.
				selectedCells.get(0).nodeName = linkedSetItem.attributeValue("name");
				setFiltering.addUpdateSetFilters(v5Query, selectedCells, true);
			}

			expandCollapse.removeAllExpandedAndCollapsedNodes(linkedSetItem);
		}
	}

	public static boolean isInline(Element dataFilter)
	{
		// the inline attribute is only written while the values are not inlined
		String inlineValues = V5SpecHelper.getXMLAttribute(dataFilter, DynamicDataFilter.RAP_DYNAMIC_DATA_FILTER_INLINE);
		if (inlineValues == null)
		{
			// The attribute is absent when values were written inline or the tags were added with
			// canInline false; e.g. a tag holding "[Year] in_range {2000:2010}" makes this return
			// false.
			return true;
		}

		return false;
	}
}
