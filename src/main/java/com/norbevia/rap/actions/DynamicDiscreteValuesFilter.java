/*
 * Turns a set of discrete filter values, read from a JSON filter definition, a widget event
 * context or an XML element, into V5 filter output: a detail filter, an attribute filter
 * expression, a context slicer or a selectChoices list. Each initialize path fills one
 * ModelAndValues holder with de-duplicated caption/key/mun triples, taken from the blocks whose
 * model path fits the report. populateFilterOutput applies the holder's rules to choose muns, keys
 * or captions for the right-hand side, rebuilds the select choices and sets the operator and
 * left-hand side. The generate methods call it themselves and produce nothing when no holder was
 * built.
 */
package com.norbevia.rap.actions;

import com.norbevia.rap.actions.v5spechelpers.V5ContextSlicer;
import com.norbevia.rap.actions.v5spechelpers.V5Query;
import com.norbevia.rap.actions.v5spechelpers.V5QueryItem;
import com.norbevia.rap.actions.v5spechelpers.V5SpecHelper;
import com.norbevia.rap.exceptions.ActionException;
import com.norbevia.rap.utility.XMLUtility;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Discrete-values filter whose state is the single _modelAndValues holder plus the select choices
 * derived from it.
 */
public class DynamicDiscreteValuesFilter extends DynamicDataFilter
{
	/**
	 * Stays null until an initialize path builds it; a null holder makes the generate and populate
	 * methods emit nothing, while a holder with no values yields an empty-string filter.
	 */
	private ModelAndValues							_modelAndValues				= null;

	/**
	 * Pairs the value written into the filter (the use value) with the caption shown to the user;
	 * populateFilterOutput builds one per emitted value.
	 */
	public class ParmValue
	{
		public ParmValue(String use, String display)
		{
			_useValue = use;
			_displayValue = display;
		}

		private String	_useValue		= null;
		private String	_displayValue	= null;

		public String getUseValueAttribute()
		{
			return _useValue;
		}

		public void setUseValue(String newUseValue)
		{
			_useValue = newUseValue;
		}

		public String getDisplayValueAttribute()
		{
			return _displayValue;
		}

		/**
		 * A null use value passes through unchanged rather than being encoded.
		 */
		public String getEncodedUseValueAttribute()
		{
			if (_useValue == null)
				return null;
			return XMLUtility.xmlencode(_useValue);
		}

		public String getEncodedDisplayValueAttribute()
		{
			if (_displayValue == null)
				return null;
			return XMLUtility.xmlencode(_displayValue);
		}

		/**
		 * Null-safe equality where two nulls count as equal; getSelectChoices uses it to omit a
		 * displayValue that would only repeat the use value.
		 */
		public boolean useAndDisplayValuesAreEqual()
		{
			if (_useValue == null)
				return _displayValue == null;
			return _useValue.equals(_displayValue);
		}

		/**
		 * Only the use and display values are copied; getDiscreteValuesAsSelectedCells fills in
		 * the node name and type.
		 */
		public SelectedCell getAsSelectedCell()
		{
			SelectedCell cell = new SelectedCell();
			cell.nodeUse = _useValue;
			cell.nodeDisplay = _displayValue;
			return cell;
		}

	}

	/**
	 * Rebuilt on every populateFilterOutput call and read by getSelectChoices, the selected-cell
	 * conversion and the context slicer, so those see values only after population.
	 */
	private List<ParmValue> _selectChoicesParmValues = new ArrayList<ParmValue>();

	@Override
	public ArrayList<SelectedCell> getDiscreteValuesAsSelectedCells(String nodeType)
	{
		// One cell per current select choice, each stamped with the name from getRDIName and the
		// caller's node type; the list is empty until populateFilterOutput has run.
		ArrayList<SelectedCell> selectedCells = new ArrayList<SelectedCell>();
		for (ParmValue value : _selectChoicesParmValues)
		{
			SelectedCell cell = value.getAsSelectedCell();
			cell.nodeName = getRDIName();
			cell.nodeType = nodeType;
			selectedCells.add(cell);
		}
		return selectedCells;
	}

	private String stripNameSpace(String nsEntity)
	{
		// Drops a leading bracketed namespace: for "[ns].[Dim].[Lvl]" the first "].[" is at index
		// 3, so substring(4) gives ".[Dim].[Lvl]", keeping the leading dot so another bracketed
		// namespace can be prefixed directly. A match at index 0, no match or null input returns
		// the input unchanged.
		int endNamespace = nsEntity == null ? 0 : nsEntity.indexOf("].[");
		if (endNamespace > 0)
		{
			return nsEntity.substring(endNamespace + 1);
		}
		return nsEntity;
	}

	protected boolean hunsMatch(String hunOrMun)
	{
		if ((hunOrMun == null) || (_hun == null))
		{
			return false;
		}
		// A mun matches when it starts with this filter's hun; for facets the test is repeated
		// with the namespace stripped from both, so the same path under another namespace still
		// matches. Null on either side never matches.
		return (hunOrMun.startsWith(_hun) || (isFacet() && stripNameSpace(hunOrMun).startsWith(stripNameSpace(_hun))));
	}

	@Override
	protected void matchFacetValuesToReportNamespace(String reportNamespace)

	{
		// Facet use values are moved into the report namespace: with reportNamespace "rep",
		// "[old].[Dim].[M]" becomes "[rep]" + ".[Dim].[M]" = "[rep].[Dim].[M]"; values already
		// starting with "[rep]" and attribute-type filters are left as they are.
		String delimitedNameSpace = "[" + reportNamespace + "]";
		if (isFacet())
		{
			for (ParmValue value : _selectChoicesParmValues)
			{
				String useValue = value.getUseValueAttribute();
				if (!isAttributeType() && !useValue.startsWith(delimitedNameSpace))
					value.setUseValue(delimitedNameSpace + stripNameSpace(useValue));
			}
		}
	}

	public DynamicDiscreteValuesFilter(String clientId, String reportModelPath)
	{
		super(clientId, reportModelPath);
	}

	@Override
	public void initialize(JSONObject filterJSON)
	{
		// Base initialization runs first; a valid widget event context then takes over completely
		// and the JSON "values" blocks are ignored.
		super.initialize(filterJSON);

		if (initializeFromGenericWidgetContext(filterJSON))
		{
			return;
		}

		JSONArray inputModelValuesBlocks = (JSONArray) filterJSON.get("values");

		if (emptyValueSet(filterJSON, inputModelValuesBlocks))
		{
			return;
		}

		// select blocks with value sets that match the model path (choose the
		// first)
		List<JSONObject> bestInputModelValuesBlocks = selectBestModelValuesBlocks(inputModelValuesBlocks);
		// No block fits the report model: only detail filters keep anything, a model-less holder
		// filled with the captions of every block so matching is by caption alone; other output
		// types leave _modelAndValues as it was.
		if (bestInputModelValuesBlocks.size() == 0)
		{
			if (_filterOutputType == FilterOutputType.detailFilter)
			{
				_modelAndValues = createModelAndValues(null);
				addCaptionValuesFromAllBlocks(inputModelValuesBlocks);
			}
			return;
		}
		// create the model and values using the first best block, then
		// add the values from all of the best blocks
		_modelAndValues = createModelAndValues(bestInputModelValuesBlocks.get(0));
		if (_modelAndValues == null)
		{
			_isInitialized = false;
			return;
		}
		// Values from every fitting block are merged; addValue drops exact caption/key/mun
		// repeats, so a value listed in two blocks is added once.
		for (JSONObject bestInputModelValuesBlock : bestInputModelValuesBlocks)
		{
			addValuesFromInputBlock(bestInputModelValuesBlock);
		}
	}

	/**
	 * True when the holder's model path equals the report model path, or equals it once
	 * "model[name='model']" or "model[last()]" is appended; a holder path "/content/" matches a
	 * report path "/content/model[last()]".
	 */
	private boolean valuesMatchModelPath()
	{
		if ((_reportModelPath == null) || (_modelAndValues == null) || (_modelAndValues.getModelPath() == null))
		{
			return false;
		}
		return ((_reportModelPath.equals(_modelAndValues.getModelPath()))
				|| (_reportModelPath.equals(_modelAndValues.getModelPath() + "model[name='model']")) || (_reportModelPath.equals(_modelAndValues.getModelPath() + "model[last()]")));
	}

	/**
	 * Decides whether the filtered column holds members, taking the hun from the query item when
	 * it does. The spec-only check runs first; if it fails and the values fit this model but carry
	 * no muns, captions suffice and the wider evaluation is skipped; otherwise the item is
	 * evaluated beyond the current spec.
	 */
	public boolean initializeFilterOnMemberTypeColumn(V5QueryItem queryItem) throws ActionException
	{

		boolean isMemberTypeColumn;

		// first check to see if query item is evaluated with current spec.
		queryItem.setEvaluateSpecOnly(true);
		if (queryItem.confirmIsSetOrMember())
		{
			isMemberTypeColumn = true;
			setHun(queryItem.getProperties()._hun);
		}
		else if (valuesMatchModelPath() && !filterHasMuns())
		{
			// the values belong to this model and carry only captions, so
			// filter on captions
			isMemberTypeColumn = false;
		}
		else
		{
			// otherwise evaluate the query item beyond the current spec
			queryItem.setEvaluateSpecOnly(false);
			if (queryItem.confirmIsSetOrMember())
			{
				isMemberTypeColumn = true;
				setHun(queryItem.getProperties()._hun);
			}
			else
			{
				isMemberTypeColumn = false;
			}
		}
		return isMemberTypeColumn;
	}

	/**
	 * Returns true for any valid widget context, even one that yields no values or marks the
	 * filter uninitialized, so initialize stops after it; false only when the context is not
	 * valid.
	 */
	private boolean initializeFromGenericWidgetContext(JSONObject genericEventContextJSON)
	{
		if (!WidgetContextManager.isValid(genericEventContextJSON))
		{
			return false;
		}
		WidgetContextManager eventContext = new WidgetContextManager(genericEventContextJSON);
		if (eventContext.isEmptyValuesSet())
		{
			// An explicitly empty value set gives an empty, string-typed holder rather than null.
			_modelAndValues = new ModelAndValues(null, null, "string");
			return true;
		}
		WidgetSelectValueControlContext selectValueControlContext = eventContext.getSelectValueControlContext();
		// Without a select-value control context the method still returns true and leaves
		// _modelAndValues untouched.
		if (selectValueControlContext != null)
		{
			// for an attribute filter with a dimension, filter on the
			// dimension and keep the item name as the attribute
			if (selectValueControlContext.isAttributeType() && selectValueControlContext.getDimension() != null)
			{
				_attributeName = eventContext.getItemName(_currentPayloadItemIndex);
				_filterName = selectValueControlContext.getDimension();
			}

			// select a modelItemBlock which can be used for the selection
			List<WidgetInternalContext.ModelItemBlock> bestModelItemBlocks = selectValueControlContext.selectBestModelItemBlocks(_reportModelPath);
			if (bestModelItemBlocks.size() == 0)
			{
				// no matching model: for detail filters collect the caption
				// values from the internal context and from the generic context
				if (_filterOutputType == FilterOutputType.detailFilter)
				{
					_modelAndValues = createModelAndValues(null);

					for (String value : selectValueControlContext.getAllInternalContextValues(_filterName))
					{
						_modelAndValues.addValue(value, null, null);
					}
					// Generic context values are looked up by the attribute name for attribute
					// filters and by the filter name otherwise, matching the reassignment above.
					for (String value : eventContext.getGenericContextDiscreteValues((selectValueControlContext.isAttributeType() ? _attributeName : _filterName)))
					{
						_modelAndValues.addValue(value, null, null);
					}
				}
				return true;
			}
			// create the model and values using the first best block, then
			// add the values from all of the best blocks
			_modelAndValues = createModelAndValuesFromWidgetContext(bestModelItemBlocks.get(0));
			if (_modelAndValues == null)
			{
				_isInitialized = false;
				return true;
			}
			for (int i = 0; i < bestModelItemBlocks.size(); i++)
			{
				WidgetInternalContext.ModelItemBlock modelItemBlock = bestModelItemBlocks.get(i);
				// Facets read the first item of each block, other filters the item keyed by
				// _filterName; a null item is skipped by addValuesFromInputBlock.
				addValuesFromInputBlock((isFacet() ? modelItemBlock.getFirstItem() : modelItemBlock.getItem(_filterName)));
			}
		}
		return true;
	}

	private boolean emptyValueSet(JSONObject filterJSON, JSONArray inputModelValuesBlocks)
	{
		// a missing or empty values array yields a filter with no values
		if (inputModelValuesBlocks == null || inputModelValuesBlocks.size() == 0)
		{
			// The holder is built empty rather than left null, typed by the JSON "valuetype", so
			// generation writes an empty filter instead of skipping it.
			String valueTypeStr = (String) filterJSON.get("valuetype");
			_modelAndValues = new ModelAndValues(null, null, valueTypeStr);
			return true;
		}
		return false;
	}

	/**
	 * Reads keyCol, path and valuetype from the block's modelInfo. With no block or no modelInfo
	 * the holder has no path or key column and a "string" type, and the null path later makes
	 * applyRulesForUsingMunsOrKeys fall back to captions.
	 */
	private ModelAndValues createModelAndValues(JSONObject bestModelValuesBlock)
	{
		String bestModelPath = null;
		String bestKeyCol = null;
		String bestValueTypeStr = "string";

		if (bestModelValuesBlock != null)
		{
			// for the selected model block structure convert the keyed values
			// to ModelAndValues structure
			JSONObject bestModelInfo = (JSONObject) bestModelValuesBlock.get("modelInfo");

			if (bestModelInfo != null)
			{
				bestKeyCol = (String) bestModelInfo.get("keyCol");
				bestModelPath = (String) bestModelInfo.get("path");
				bestValueTypeStr = (String) bestModelInfo.get("valuetype");
				return new ModelAndValues(bestModelPath, bestKeyCol, bestValueTypeStr);
			}
		}
		// always return something that is not null because we need to start
		// with the empty filter when there are no values
		return new ModelAndValues(bestModelPath, bestKeyCol, bestValueTypeStr);
	}

	/**
	 * Widget blocks carry no value type, so the holder is string-typed; its key column is the one
	 * the block reports for _filterName.
	 */
	private ModelAndValues createModelAndValuesFromWidgetContext(WidgetInternalContext.ModelItemBlock bestModel)
	{
		String bestModelPath = null;
		String bestKeyCol = null;
		String bestValueTypeStr = "string";

		if (bestModel != null)
		{
			bestModelPath = bestModel.getModelName();
			bestKeyCol = bestModel.getKeyCol(_filterName);
			bestValueTypeStr = "string";
			return new ModelAndValues(bestModelPath, bestKeyCol, bestValueTypeStr);
		}
		// always return something that is not null because we need to start
		// with the empty filter when there are no values
		return new ModelAndValues(bestModelPath, bestKeyCol, bestValueTypeStr);
	}

	/**
	 * Input order is kept, so the first returned block supplies the model path and key column used
	 * by initialize; a block without modelInfo counts as path-less and is kept, while one with a
	 * different path is dropped.
	 */
	private List<JSONObject> selectBestModelValuesBlocks(JSONArray inputModelValuesBlocks)
	{
		List<JSONObject> bestInputBlocks = new ArrayList<JSONObject>();

		// keep the blocks whose model path matches the report model path or
		// that have no model path

		for (int i = 0; i < inputModelValuesBlocks.size(); i++)
		{
			JSONObject inputModelValuesBlock = (JSONObject) inputModelValuesBlocks.get(i);
			JSONObject inputModelInfo = (JSONObject) inputModelValuesBlock.get("modelInfo");

			String inputValuesModelPath = null;

			if (inputModelInfo != null)
				inputValuesModelPath = (String) inputModelInfo.get("path");

			if ((inputValuesModelPath != null) && (inputValuesModelPath.equals(_reportModelPath)))
			{
				bestInputBlocks.add(inputModelValuesBlock);
			}
			else if (inputValuesModelPath == null)
			{
				bestInputBlocks.add(inputModelValuesBlock);
			}
		}
		return bestInputBlocks;
	}

	/**
	 * Each entry adds its caption, its key turned into text (a numeric key becomes its string
	 * form) and its mun; the block is expected to hold a "values" array.
	 */
	private void addValuesFromInputBlock(JSONObject inputModelValuesBlock)
	{
		if (inputModelValuesBlock == null)
			return;
		JSONArray valuesEntryArray = (JSONArray) inputModelValuesBlock.get("values");

		for (int v = 0; v < valuesEntryArray.size(); v++)
		{
			JSONObject jsonValuesEntry = (JSONObject) valuesEntryArray.get(v);
			String key = (jsonValuesEntry.get("key") == null ? null : jsonValuesEntry.get("key").toString());
			_modelAndValues.addValue((String) jsonValuesEntry.get("caption"), key, (String) jsonValuesEntry.get("mun"));
		}
	}

	/**
	 * Keys and muns are discarded, so the detail filter can only match on captions.
	 */
	private void addCaptionValuesFromAllBlocks(JSONArray inputModelValuesBlocks)
	{
		for (int i = 0; i < inputModelValuesBlocks.size(); i++)
		{
			JSONObject inputModelValuesBlock = (JSONObject) inputModelValuesBlocks.get(i);
			JSONArray valuesEntryArray = (JSONArray) inputModelValuesBlock.get("values");

			for (int v = 0; v < valuesEntryArray.size(); v++)
			{
				JSONObject jsonValuesEntry = (JSONObject) valuesEntryArray.get(v);
				_modelAndValues.addValue((String) jsonValuesEntry.get("caption"), null, null);
			}
		}
	}

	@Override
	public void initializeFromXML(Element eFilterValue)
	{
		// Rebuilds the holder from XML: the valuesType element text, then each values/value
		// child's text as caption with its key and mun attributes; local-name() lets the path
		// match whatever namespace the elements use. The holder has no model path, so population
		// later uses captions.
		super.initializeFromXML(eFilterValue);

		if (eFilterValue != null)
		{
			_modelAndValues = new ModelAndValues(null, null, eFilterValue.elementText("valuesType"));
			List<Element> eValues = XMLUtility.selectNodes(eFilterValue, "./*[local-name()='values']/*[local-name()='value']");
			ListIterator valuesIterator = eValues.listIterator();
			while (valuesIterator.hasNext())
			{
				Element valueNode = (Element) valuesIterator.next();
				_modelAndValues.addValue(valueNode.getText(), valueNode.attributeValue("key"), valueNode.attributeValue("mun"));
			}
		}
	}

	public ModelAndValues getModelAndValues()
	{
		return _modelAndValues;
	}

	@Override
	public void generateV5DetailFilter(Element v5DetailFiltersNode, boolean isMemberTypeColumn, boolean postAutoAggregation)
	{
		if (_modelAndValues == null)
		{
			// if we have no values block then we should not select anything.
			return;
		}
		// Fills the RHS, operator and LHS of _detailFilterOutput before it is handed to create.
		populateFilterOutput(isMemberTypeColumn);
		_detailFilterOutput.create(getId(), v5DetailFiltersNode, generateV5FilterDescriptor(), postAutoAggregation, false);
	}

	// where we have dimension/levels list from the model add a filter for the
	// values to each one.
	@Override
	public void generateV5AttributeFilter(String hun, JSONObject dimensionInfo, Element v5DetailFilterNode)
	{
		// Inline values are switched on before the null check, so they stay on even when nothing
		// is generated.
		setInlineValues(true);

		if (_modelAndValues == null)
		{
			// if we have no values block then we should not select anything.
			return;
		}
		// Populating as a non-member column makes each choice's use value a key or caption, never
		// a mun; those choices become the selected cells listed in the expression.
		populateFilterOutput(false);
		ArrayList<SelectedCell> selectedCells = getDiscreteValuesAsSelectedCells("memberUniqueName");

		v5DetailFilterNode.addAttribute("use", "optional");
		addFilterTags(v5DetailFilterNode, getId(), generateV5FilterDescriptor(), false, true);

		Element detailFilterExpressionElement = DocumentHelper.makeElement(v5DetailFilterNode, "filterExpression");
		detailFilterExpressionElement.setText(createAttributeFilterExpression(hun, dimensionInfo, _attributeName, selectedCells));
	}

	private String createAttributeFilterExpression(String hunOrlun, String attributeName, ArrayList<SelectedCell> selectedCells, boolean isString)
	{
		// Builds "<hun>.[attr] in (...)" with one quoted entry per cell, each made safe by
		// V5SpecHelper.getV5SafeFilterValue and joined by _listSeparator; for string attributes
		// both the attribute and every value are wrapped in lower() so the match ignores case,
		// e.g. "lower([D].[L].[Color]) in (lower('...'))".
		String attributeTerm = (".[" + attributeName + "]");
		String attributeMPUN = hunOrlun + attributeTerm;
		String expression = (isString ? "lower(" + attributeMPUN + ")" : attributeMPUN);

		expression += " in (";
		for (int i = 0; i < selectedCells.size(); i++)
		{
			SelectedCell cell = selectedCells.get(i);
			expression += (i == 0 ? "" : _listSeparator);
			expression += (isString ? "lower('" : "'");
			expression += V5SpecHelper.getV5SafeFilterValue(cell.nodeUse);
			expression += (isString ? "')" : "'");
		}
		expression += ")";
		return expression;
	}

	protected String createAttributeFilterExpression(String hun, JSONObject dimensionInfo, String attributeName, ArrayList<SelectedCell> selectedCells)
	{
		// With no levels the hun itself is the attribute's parent; one level uses that level's
		// _ref; several levels give one clause per level joined by " or ", so two levels A and B
		// yield "clauseA or clauseB" and a value at any level passes.
		JSONArray levels = V5Query.getLevels(dimensionInfo);
		boolean isString = V5Query.isString(dimensionInfo, attributeName);
		if (levels == null || levels.size() == 0)
		{
			return createAttributeFilterExpression(hun, attributeName, selectedCells, isString);
		}

		if (levels.size() == 1)
		{
			JSONObject level0 = (JSONObject) levels.get(0);
			return createAttributeFilterExpression((String) level0.get("_ref"), attributeName, selectedCells, isString);
		}
		String expression = "";
		for (int lvl = 0; lvl < levels.size(); lvl++)
		{
			String joiner = (lvl == 0 ? "" : " or ");
			JSONObject levelN = (JSONObject) levels.get(lvl);
			expression += (joiner + createAttributeFilterExpression((String) levelN.get("_ref"), attributeName, selectedCells, isString));
		}
		return expression;
	}

	public void generateV5Slicer(Element contextSlicer)
	{
		if (_modelAndValues == null)
		{
			return;
		}

		// Slicers work only with muns: the holder is flagged before population so values without
		// muns are skipped, and the slicer is updated only when muns remain usable, with facet use
		// values first moved into the slicer's namespace. The flag is never cleared on the holder.
		_modelAndValues.setIsSlicerType();
		populateFilterOutput(true);
		if (getModelAndValues().canUseMunValues())
		{
			if (isFacet())
				matchFacetValuesToReportNamespace(V5QueryItem.getNameSpace(contextSlicer));
			V5ContextSlicer.updateDynamicContextSlicer(contextSlicer, _controlType, getClientId(), _selectChoicesParmValues);
		}
	}

	@Override
	public String generateV5FilterDescriptor()
	{
		// The descriptor carries the filter and attribute names, optional control type, client id
		// and key column, and the caption of every holder value, even when keys or muns are what
		// the filter actually compares.
		JSONObject descriptor = new JSONObject();
		descriptor.put("name", _filterName);
		descriptor.put("attributeName", _attributeName);
		if (_controlType != null)
		{
			descriptor.put("controlType", _controlType);
		}
		String clientId = getClientId();
		if (clientId != null)
		{
			descriptor.put("clientId", clientId);
		}
		JSONArray valueArray = new JSONArray();
		descriptor.put("values", valueArray);
		if (_modelAndValues != null)
		{
			if (_modelAndValues._keyColumnName != null)
			{
				descriptor.put("keyColumnName", _modelAndValues._keyColumnName);
			}
			for (DiscreteValue valueEntry : _modelAndValues.getValues())
			{
				valueArray.add(valueEntry.getCaption());
			}
		}
		return descriptor.toString();
	}

	public boolean filterHasMuns()
	{
		return (_modelAndValues != null && _modelAndValues.filterHasMuns());
	}

	@Override
	public void populateFilterOutput(boolean isMemberTypeColumn)
	{
		if (_modelAndValues == null)
		{
			return;
		}

		// The rules run first because they set the mun and key flags, may clear the hun and may
		// trim the value list to in-namespace muns, all of which the steps below read.
		_modelAndValues.applyRulesForUsingMunsOrKeys();

		// rebuild the selectChoices from the values
		_selectChoicesParmValues.clear();
		// With no values the RHS is "('')", matching only an empty string, and a single all-null
		// choice keeps the choice list non-empty.
		if (_modelAndValues.getValues().size() == 0)
		{
			_detailFilterOutput.setRHS("('')");
			_selectChoicesParmValues.add(new ParmValue(null, null));
			populateFilterOutputLHS(isMemberTypeColumn, false, 0);
			return;
		}
		boolean valuesContainDigits = false;
		int longestValue = 0;
		StringBuilder expressionRHS = new StringBuilder("(");
		boolean firstTime = true;
		// Each value contributes in priority order: its mun for member columns when muns are
		// usable, else its key, else its caption; keys and string captions are single-quoted with
		// embedded quotes doubled, so O'Hara becomes 'O''Hara'.
		for (DiscreteValue valueEntry : _modelAndValues.getValues())
		{
			if (!firstTime)
				expressionRHS.append(_listSeparator);
			firstTime = false;
			String rootRHSValue = null;

			// In slicer mode an entry without a mun contributes neither an RHS value nor a choice.
			if (_modelAndValues.getIsSlicerType())
			{
				if (valueEntry.getMun() == null)
					continue;
			}
			if (isMemberTypeColumn && _modelAndValues.canUseMunValues())
			{
				rootRHSValue = valueEntry.getMun();
				expressionRHS.append(V5SpecHelper.getV5SafeFilterValue(rootRHSValue));
			}
			else if (_modelAndValues.canUseKeyValues())
			{
				rootRHSValue = valueEntry.getKey();
				expressionRHS.append("'" + rootRHSValue.replace("'", "''") + "'");
			}
			else
			{
				rootRHSValue = valueEntry.getCaption();
				if (_discreteNumeric)
				{
					expressionRHS.append(numericFilterValue(rootRHSValue));
				}
				else
				{
					expressionRHS.append("'" + rootRHSValue.replace("'", "''") + "'"); // double the quotes
				}
			}
			// determine the longest value size for the listagg cast below
			if (rootRHSValue.length() > longestValue)
			{
				longestValue = rootRHSValue.length();
			}
			// look for values with digits for the listagg cast below
			if (!valuesContainDigits)
			{
				valuesContainDigits = rootRHSValue.matches(".*[0-9].*");
			}
			// The choice keeps the value actually written into the filter as use value and the
			// caption as display value, so getSelectChoices can show the caption beside a mun or
			// key.
			_selectChoicesParmValues.add(new ParmValue(rootRHSValue, valueEntry.getCaption()));
		}
		expressionRHS.append(")");
		_detailFilterOutput.setRHS(expressionRHS.toString());
		populateFilterOutputLHS(isMemberTypeColumn, valuesContainDigits, longestValue);
	}

	// numeric values are written as literals; anything else is quoted as a string
	private String numericFilterValue(String value)
	{
		// BigDecimal accepts forms such as "12", "-3.5" or "1E3"; a parsable value is written
		// trimmed and unquoted, so " 42 " becomes 42, while "n/a" becomes 'n/a'. The quoted
		// fallback keeps the untrimmed text.
		String trimmed = value.trim();
		try
		{
			new BigDecimal(trimmed);
			return trimmed;
		}
		catch (NumberFormatException e)
		{
			return "'" + value.replace("'", "''") + "'";
		}
	}

	// for selectValues filters, populate the operator and LHS.
	private void populateFilterOutputLHS(boolean isMemberTypeColumn, boolean valuesContainDigits, int longestValue)
	{
		// Data-item output with usable muns becomes a set expression with no LHS; every other case
		// compares an LHS column using the in operator.
		if (_filterOutputType == FilterOutputType.dataItem && _modelAndValues.canUseMunValues())
		{
			_detailFilterOutput.setLHS(null);
			_detailFilterOutput.setOperator("set");
		}
		else
		{
			_detailFilterOutput.setLHS(generateV5FilterTermLHS(isMemberTypeColumn, valuesContainDigits, longestValue, _detailFilterOutput._inlineValues));
			_detailFilterOutput.setOperator("in");
		}
	}

	// pass in true if the column being filter is a member else pass in false.
	private String generateV5FilterTermLHS(boolean isMemberType, boolean valuesContainDigits, int longestValue, boolean inlineValues)
	{
		// use muns as the values then set the LHS to the hun[name]
		if (_modelAndValues.canUseMunValues())
		{
			return (_hun == null ? "[" + getRDIName() + "]" : _hun);
		}
		// Member columns without usable muns compare business keys through roleValue when keys are
		// usable, else captions; with a hun the caption is taken over its members, e.g.
		// caption(members([D].[H])).
		if (isMemberType)
		{
			String nameOrHun = (_hun == null ? "[" + getRDIName() + "]" : _hun);
			if (_modelAndValues.canUseKeyValues())
			{
				return "roleValue('_businessKey', " + nameOrHun + ")";
			}
			return (_hun == null ? "caption(" + nameOrHun + ")" : "caption(members(" + nameOrHun + "))");
		}
		// either we don't have muns or the target query is not a column of
		// members or both
		if (_modelAndValues.getKeyColumnName() != null)
		{
			// A key column name already starting with "[" is used as is; otherwise it is
			// bracketed, so CUST_ID becomes [CUST_ID].
			if (_modelAndValues.getKeyColumnName().startsWith("["))
			{
				return _modelAndValues.getKeyColumnName();
			}
			return "[" + _modelAndValues.getKeyColumnName() + "]";
		}

		// listagg: for inline non-numeric values containing digits cast the
		// filter column to a varchar wide enough for the longest value
		if (inlineValues && valuesContainDigits && !_discreteNumeric)
		{
			// The width is the longest value plus two: a longest value of 8 characters gives
			// varchar (10).
			return "cast([" + getRDIName() + "]" + _listSeparator + " varchar (" + Integer.toString(longestValue + 2) + "))";
		}
		return "[" + getRDIName() + "]";
	}

	@Override
	public String getSelectChoices()
	{
		// Emits one selectOption per current choice, adding displayValue only when it is non-null
		// and differs from the use value; both values are XML-encoded to sit inside the attribute
		// quotes.
		StringBuilder selectChoices = new StringBuilder();
		selectChoices.append("<selectChoices>");
		for (ParmValue choice : _selectChoicesParmValues)
		{
			selectChoices.append("<selectOption useValue=\"" + choice.getEncodedUseValueAttribute() + "\"");
			if (choice.getEncodedDisplayValueAttribute() != null && choice.useAndDisplayValuesAreEqual() == false)
			{
				selectChoices.append(" displayValue=\"" + choice.getEncodedDisplayValueAttribute() + "\"");
			}
			selectChoices.append("/>");
		}
		selectChoices.append("</selectChoices>");
		return selectChoices.toString();
	}

	public void addSelectChoicesParmValue(ParmValue pv)
	{
		// Appended choices are discarded the next time populateFilterOutput clears and rebuilds
		// the list.
		_selectChoicesParmValues.add(pv);
	}

	/**
	 * Holds one filter's values with the model path, key column and value type they came from,
	 * plus flags deciding whether muns or keys may stand in for captions; both flags stay false
	 * until applyRulesForUsingMunsOrKeys runs.
	 */
	public class ModelAndValues
	{

		public ModelAndValues(String valuesModelPath, String keyColumnName, String valuesType)
		{
			_modelPath = valuesModelPath;
			_keyColumnName = keyColumnName;
			_valuesType = valuesType;
			_valueList = new ArrayList<DiscreteValue>();
		}

		protected String						_keyColumnName		= null;
		private String							_modelPath			= null;
		private String							_valuesType			= null;
		private ArrayList<DiscreteValue>		_valueList			= null;
		/**
		 * Tracks caption//key//mun strings so addValue keeps only the first occurrence of each
		 * exact triple, in insertion order.
		 */
		private HashSet<String>					_uniqueValueSet		= new HashSet<String>();
		private boolean							_canUseMunValues	= false;
		private boolean							_isSlicerType		= false;

		public void setIsSlicerType()
		{
			_isSlicerType = true;
		}

		public boolean getIsSlicerType()
		{
			return _isSlicerType;
		}

		private boolean							_canUseKeyValues	= false;

		public boolean canUseMunValues()
		{
			return _canUseMunValues;
		}

		public boolean canUseKeyValues()
		{
			return _canUseKeyValues;
		}

		public void addValue(String caption, String key, String mun)
		{
			// Null parts become the text "null", so (A, null, null) and (A, "1", null) are
			// distinct entries while adding (A, null, null) twice keeps one.
			String hashKey = (caption + "//" + key + "//" + mun);
			if (!_uniqueValueSet.contains(hashKey))
			{
				_uniqueValueSet.add(hashKey);
				_valueList.add(new DiscreteValue(caption, key, mun));
			}
		}

		public String getModelPath()
		{
			return _modelPath;
		}

		public String getKeyColumnName()
		{
			return _keyColumnName;
		}

		public String getValuesType()
		{
			return _valuesType;
		}

		public ArrayList<DiscreteValue> getValues()
		{
			return _valueList;
		}

		public boolean filterHasMuns()
		{
			// True as soon as any single value has a non-null mun; an empty-string mun also
			// counts.
			if ((_valueList != null) && (_valueList.size() > 0))
			{
				for (DiscreteValue valueEntry : _valueList)
				{
					if (valueEntry.getMun() != null)
					{
						return true;
					}
				}
			}
			return false;
		}

		public void applyRulesForUsingMunsOrKeys()
		{
			// Without a model path neither muns nor keys are trusted and the hun is cleared.
			// Otherwise muns start usable unless the report item spans several namespaces and keys
			// start usable when a key column exists; a value lacking a mun (outside slicer mode)
			// or a key switches that option off, and the scan stops once both are off.
			if (_modelPath == null)
			{
				_canUseMunValues = false;
				_canUseKeyValues = false;
				setHun(null);
				return;
			}
			// muns can be used unless the report item spans multiple
			// namespaces; keys only when a key column is known
			_canUseMunValues = !_multipleNamespaceReportItem;
			_canUseKeyValues = (_keyColumnName != null);

			List<DiscreteValue> munsInThisNamespace = new ArrayList<DiscreteValue>();
			String hun = _hun;
			for (DiscreteValue valueEntry : _valueList)
			{
				// An empty mun counts as missing, except in slicer mode, where every value enters
				// this branch.
				if ((valueEntry.getMun() != null && !("".equals(valueEntry.getMun()))) || (_isSlicerType))
				{
					// Muns starting with the hun are collected as in-namespace; in slicer mode
					// values are collected even without a hun match, including those with a null
					// mun.
					if (_canUseMunValues && hun != null && valueEntry.getMun() != null && hunsMatch(valueEntry.getMun()))
					{
						munsInThisNamespace.add(valueEntry);
					}
					else 
					{
						if(_canUseMunValues && _isSlicerType)
						{
							munsInThisNamespace.add(valueEntry);
						}
					}
				}
				else
				{
					// one or more values do not have muns so do not use them
					// and quit the test
					_canUseMunValues = false;
					if (_canUseKeyValues == false)
						break;
				}
				if (_canUseKeyValues && valueEntry.getKey() == null)
				{
					_canUseKeyValues = false;
					if (_canUseMunValues == false)
						break;
				}
			}
			// With neither option left the hun is cleared so the LHS falls back to names. With
			// muns and a hun, no in-namespace mun turns muns off, and a partial match trims the
			// list to the matching values, e.g. three values with two matching keeps those two.
			if ((_canUseMunValues == false) && (_canUseKeyValues == false))
			{
				setHun(null);
			}
			else if (_canUseMunValues)
			{
				if (hun != null)
				{
					if (munsInThisNamespace.size() == 0)
					{
						// none of the hun matched the mun values so do not use
						// the mun value because it will not work in the
						// expression filter
						_canUseMunValues = false;
						setHun(null);
					}
					else if (munsInThisNamespace.size() < _valueList.size())
					{
						_valueList.clear();
						_valueList.addAll(munsInThisNamespace);
					}
				}
			}
		}

	}
}
