/*
 * Filters a report item to the range between two bounds. The bounds come from a widget context,
 * from the min and max keys of a JSON definition, or from the first two value elements of an XML
 * definition. Each is held in a RangeValue along with display forms and a value type.
 * populateFilterOutput turns them into an in_range expression such as "[Price] in_range {10:20}",
 * which the shared output writes as an optional detailFilter. The descriptor records the display
 * bounds, while getSelectChoices renders the raw bounds as XML.
 */
package com.norbevia.rap.actions;

import com.norbevia.rap.actions.v5spechelpers.V5SpecHelper;
import com.norbevia.rap.utility.XMLUtility;
import com.ibm.json.java.JSONObject;

import java.math.BigDecimal;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class DynamicRangeFilter extends DynamicDataFilter
{
	private RangeValue _rangeValue = new RangeValue();
	public DynamicRangeFilter(String clientId, String reportModelPath)
	{
		super(clientId, reportModelPath);
	}	
	
	public void initialize(JSONObject filterJSON) 
	{
		// The base call sets _filterName first, which the widget-context path needs to look up the
		// range.
		super.initialize(filterJSON);
		
		if (!initializeFromWidgetContext(filterJSON))
		{
			// Without a widget context each bound is read only if present, via toString, so JSON
			// numbers become strings.
			if (filterJSON.get(DynamicDataFilterSpec.min) != null)
			{
				_rangeValue.setMin(filterJSON.get(DynamicDataFilterSpec.min).toString());
			}	
			if (filterJSON.get(DynamicDataFilterSpec.minDisplay) != null)
			{		
				_rangeValue.setMinDisplay(filterJSON.get(DynamicDataFilterSpec.minDisplay).toString());
			}
			if (filterJSON.get(DynamicDataFilterSpec.max) != null)
			{
				_rangeValue.setMax(filterJSON.get(DynamicDataFilterSpec.max).toString());
			}
			if (filterJSON.get(DynamicDataFilterSpec.maxDisplay) != null)
			{
				_rangeValue.setMaxDisplay(filterJSON.get(DynamicDataFilterSpec.maxDisplay).toString());
			}
			_rangeValue.setValueType((String)filterJSON.get(DynamicDataFilterSpec.valuetype));
		}
	}
	
	public boolean initializeFromWidgetContext(JSONObject jsonWidgetContext)
	{
		if ( false == WidgetContextManager.isValid(jsonWidgetContext) )
		{
			return false;
		}
		
		WidgetContextManager widgetContextManager = new WidgetContextManager(jsonWidgetContext);
		// Replaces the whole range, including any display values set earlier.
		_rangeValue = widgetContextManager.getRangeValue(_filterName);
		
		WidgetSelectValueControlContext selectValueControlContext = widgetContextManager.getSelectValueControlContext();
		if (selectValueControlContext != null)
		{
			// A value type from the select control overrides the one in the range; "number" is
			// used when neither supplies one.
			_rangeValue.setValueType( selectValueControlContext.getValueType() );
		}
		
		//default to number if needed
		if (null == _rangeValue.getValueType())
		{
			_rangeValue.setValueType("number");
		}
		
		return true;
	}
	
	
	public void initializeFromXML(Element eFilterValue)
	{
		super.initializeFromXML(eFilterValue);
		if (eFilterValue != null)
		{
			_rangeValue.setValueType(eFilterValue.elementText("valuesType"));

			List<Element> eValues = XMLUtility.selectNodes(eFilterValue, "./*[local-name()='" + DynamicDataFilterSpec.values + "']/*[local-name()='value']");
			// Only the first two value elements count; a single value gives equal bounds, e.g. "5"
			// yields {5:5}, and no values leave the range as it was.
			if (eValues.size() >= 2)
			{
				_rangeValue.setMin( eValues.get(0).getText() );
				_rangeValue.setMax( eValues.get(1).getText() );
			}
			else if (eValues.size() == 1)
			{
				_rangeValue.setMin( eValues.get(0).getText() );
				_rangeValue.setMax( eValues.get(0).getText() );
			}
		}		
	}

	private boolean isNumericValuesType()
	{
		// Both "number" and "numeric" count as numeric; any other type, or null, does not.
		return ( DynamicDataFilterSpec.number.equals(_rangeValue.getValueType()) || "numeric".equals(_rangeValue.getValueType()) );
	}

	/**
	* Generates a <detailFilter> element for this range and adds it to the given <detailFilters> node.
	* 
	*    @param v5DetailFiltersNode  the collection of detail filters where the filter will be stored.
	* 	   @param caption  if caption information is required.
	* 	   @param postAutoAggregation  if aggregation is used.
	*/	
	public void generateV5DetailFilter(Element v5DetailFiltersNode, boolean caption, boolean postAutoAggregation)
	{
		// The output is rebuilt on each call with isMemberTypeColumn false; the
		// postAutoAggregation attribute is added only when the value type is numeric.
		populateFilterOutput(false);
		_detailFilterOutput.create( getId(), v5DetailFiltersNode, generateV5FilterDescriptor(), postAutoAggregation, isNumericValuesType() );
	}	
	
	public void populateFilterOutput(boolean isMemberTypeColumn)
	{
		// isMemberTypeColumn is not read here; the LHS is the escaped RDI name in brackets, e.g.
		// "[Price]".
		_detailFilterOutput.setLHS( "[" + V5SpecHelper.escapeQueryReferenceTerm( getRDIName() ) + "]" );
		_detailFilterOutput.setOperator(DetailFilterOutput._operatorInRange);
					
		StringBuilder RHS = new StringBuilder();
		RHS.append("{");
		// e.g. min "10" and max "20" give "{10:20}", a max of 100 alone gives "{:100}", and a
		// non-numeric bound such as a date is quoted as a string.
		RHS.append( formatRangeBound(_rangeValue.getMin()) );
		RHS.append(":");
		RHS.append( formatRangeBound(_rangeValue.getMax()) );
		RHS.append("}");
		_detailFilterOutput.setRHS( RHS.toString() );
	}

	private String formatRangeBound(String value)
	{
		if (value == null)
		{
			return "";
		}
		try
		{
			// Only the trimmed text is parsed, and a numeric value is returned untrimmed, e.g. "
			// 12 " stays " 12 ".
			new BigDecimal(value.trim());
			return value;
		}
		catch (NumberFormatException ex)
		{
			return generateV5FilterTermRHS(value, true);
		}
	}
	
	/**
	* Returns a JSON descriptor string for this range filter, holding the name,
	* the filter type, the displayed min and max values and the client ID.
	* 
	*    @return a descriptor string
	*
	*    @see #getFilterDescriptorProperty(Element filterRoot, String propName)
	*/
	public String generateV5FilterDescriptor()
	{
		JSONObject filterDescriptor = new JSONObject();
	
		filterDescriptor.put(DynamicDataFilterSpec.name, getName() );
		filterDescriptor.put( "type", DetailFilterOutput._operatorInRange );		
					
		// The display forms go into the descriptor rather than the raw bounds used in the
		// expression, and they may be null.
		filterDescriptor.put( DynamicDataFilterSpec.min, _rangeValue.getMinDisplay() );
		filterDescriptor.put( DynamicDataFilterSpec.max, _rangeValue.getMaxDisplay() );
		
		String clientId = getClientId();
			if (clientId != null)
		{		
			filterDescriptor.put(DynamicDataFilterSpec.clientId, clientId );
		}
	
		return filterDescriptor.toString();
	}
	
	public String getSelectChoices()
	{
		// Returns null when neither bound is set, so no element is produced.
		if (_detailFilterOutput == null || (_rangeValue.getMin() == null && _rangeValue.getMax() == null))
		{
			return null;
		}
		
		Element selectChoices = DocumentHelper.createElement("selectChoices");
		Element selectBoundRange = selectChoices.addElement("selectBoundRange");
		if (_rangeValue.getMin() != null)
		{
			// The raw bounds are used, e.g. min "1" and max "9" give a selectBoundRange with start
			// useValue="1" and end useValue="9"; a missing bound omits its element.
			selectBoundRange.addElement("start").addAttribute("useValue", _rangeValue.getMin());
		}
		if (_rangeValue.getMax() != null)
		{
			selectBoundRange.addElement("end").addAttribute("useValue", _rangeValue.getMax());
		}
	
		return selectChoices.asXML();
	}
}
