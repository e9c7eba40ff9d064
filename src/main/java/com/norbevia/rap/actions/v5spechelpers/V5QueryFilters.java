/*
 * Builds, finds and removes filters in the dom4j XML of one V5Query, and disables or re-enables
 * filters across a query or a whole document. The creating methods first let V5SetFiltering try to
 * record the selection as a set filter. Otherwise they build a detached
 * detailFilter/filterDefinition holding filterInMembers, filterInValues, filterNulls, filterRange
 * or filterCompare, then append it under a detailFilters child that is created when missing. The
 * clearing methods find filters by refDataItem, first in detailFilters and then in summaryFilters,
 * detach each whole filter, and then drop containers left empty. The static helpers mark filters
 * with use="prohibited" to disable them; the locale update removes that mark when a filter's
 * stored locale matches.
 */
package com.norbevia.rap.actions.v5spechelpers;

import com.norbevia.rap.actions.ActionEnv;
import com.norbevia.rap.actions.CCLDbTypesInfo;
import com.norbevia.rap.actions.SelectedCell;
import com.norbevia.rap.exceptions.ActionException;
import com.norbevia.rap.utility.RAPMessageManager;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.dom4j.Attribute;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;

public class V5QueryFilters {
	
	// XMLAttribute ids used to track the locale or number format of the original filter
	public final static String RAP_FormattedNumber = "RAP_FormattedNumber";
	public final static String RAP_FormattedEndNumber = "RAP_FormattedEndNumber";
	public final static String RAP_filterLocale = "RAP_filterLocale";
	
	public static class Type {
		public static final String in = "in";
		public static final String not = "not";
		public static final String between = "between";
		public static final String notBetween = "notBetween";
		public static final String remove = "remove";
		public static final String removeAll = "removeAll";
		public static final String removeAllForWidget = "removeAllForWidget";
	}
	
	/**
	 * The query whose XML element every instance method reads and edits; each created filter is
	 * appended under this element's detailFilters child.
	 */
	private V5Query _v5Query = null;
	/**
	 * Handles set-based filters. setFilterMembersOrValues tries it first, and each clearing path
	 * asks it to drop its set filters before any detail filter is touched.
	 */
	private V5SetFiltering _v5SetFiltering = null;
	private ActionEnv _env = null;

	public V5QueryFilters(ActionEnv env, V5Query v5Query)
	{
		_env = env;
		_v5Query = v5Query;
		_v5SetFiltering = new V5SetFiltering( env );
	}
	
	/**
	 * Collects every child of a filterDefinition, in detail or summary filters, that carries a
	 * refDataItem attribute, so callers can learn which items are filtered.
	 */
	public List<Element> findFilterDefinitionRDINodes() {
		if( _v5Query.getQueryElement() != null )
			return V5X.selectNodes(_v5Query.getQueryElement(),
					"//V5X//CHILD",                "detailFilters",		"//V5X//OR",
					                               "summaryFilters",
					                               "detailFilter",      "//V5X//OR",
					                               "summaryFilter",
					                               "filterDefinition",  "//V5X//ANYCHILD", 
					"//V5X//ATTR_DEFINED",         "refDataItem" );
			
		// With no query element there is nothing to search, so an empty mutable list is returned
		// instead of null and callers can loop without a check.
		return new ArrayList<Element>();
	}
		
	/**
	 * Returns the new filter element, a set filter from V5SetFiltering, or null when the column is
	 * not on the query. When include is false the filter becomes an exclusion.
	 */
	public Element setFilterMembersOrValues(ArrayList<SelectedCell> selectedCells, boolean include) throws ActionException {
				
		Element filterIn = null;
		// Only the first cell decides the column, the node type and the dataType; the other cells
		// only add values. An empty list throws IndexOutOfBoundsException here.
		SelectedCell firstSelectedCell = selectedCells.get(0);
		
		// if the column is not on the query, don't create a filter (avoids index exceptions later on when searching for a query item)
		if( _v5Query.findItem( firstSelectedCell.nodeName ) == null )
			return null;
		
		filterIn = _v5SetFiltering.addUpdateSetFilters(_v5Query, selectedCells, include);
		// A non-null result means the selection was stored as a set filter, so no detail filter is
		// built. Otherwise only an include call clears earlier filters on the column; an exclude
		// call leaves them, so several exclusions on one column each add their own detailFilter.
		if( filterIn != null )
			return filterIn;
		else
		{
			// we're doing a regular filter call so clear out all previous filters for this column in this query
			if( include )
				this.clearExistingFilters(firstSelectedCell.nodeName);
		}
		
		Element queryElement = _v5Query.getQueryElement();
		Namespace namespace = queryElement.getNamespace();

		// The detailFilter is built detached and is attached to the query only at the end, so an
		// exception while building leaves no partial filter in the query.
		Element detailFilter = DocumentHelper.createElement(DocumentHelper.createQName("detailFilter", namespace));
		Element filterDef = detailFilter.addElement("filterDefinition");
		
		if( "memberUniqueName".equals(firstSelectedCell.nodeType) ) {
			// A single member with an empty caption is read as a null selection. For example, one
			// cell with nodeDisplay "" gives filterNulls with dataType decimal instead of a member
			// list.
			if (selectedCells.size() == 1 && selectedCells.get(0).nodeDisplay.length() == 0) {				
				filterIn = filterDef.addElement("filterNulls");
				filterIn.addAttribute("dataType", "decimal");
				detailFilter.addAttribute("postAutoAggregation","true");
			} else {
				filterIn = filterDef.addElement("filterInMembers");
				Element dmMembers = filterIn.addElement("dmMembers");
				for (SelectedCell sc : selectedCells) {
					Element dmMember = dmMembers.addElement("dmMember");
					// The member unique name comes from nodeUse and the caption from nodeDisplay.
					Element MUN = dmMember.addElement("MUN");
					MUN.setText(sc.nodeUse);
					Element itemCaption = dmMember.addElement("itemCaption");
					itemCaption.setText(sc.nodeDisplay);
				}
				// Records the first cell's dimension details on the query item for this column,
				// using the new filter element.
				_v5Query.setQueryItemDimensionInfo(firstSelectedCell.nodeName, firstSelectedCell, filterIn);
			}
		} else {
			// For relational cells it is the use value, not the caption, whose emptiness selects
			// filterNulls.
			if (selectedCells.size() == 1 && selectedCells.get(0).nodeUse.length() == 0) {
				filterIn = filterDef.addElement("filterNulls");
				detailFilter.addAttribute("postAutoAggregation","true");
			} else {
				filterIn = filterDef.addElement("filterInValues");
				Element filterValues = filterIn.addElement("filterValues");
				for (SelectedCell sc : selectedCells) {
					Element value = filterValues.addElement("filterValue");
					value.setText(sc.nodeUse);
				}
			}
			// The dataType here applies to filterNulls and filterInValues alike. If the numeric
			// check throws, the filter falls back to string instead of failing the whole call.
			try{
				if (confirmIsNumeric( firstSelectedCell )) 
					filterIn.addAttribute("dataType", "decimal");
				else
					filterIn.addAttribute("dataType", "string");
			}
			catch( ActionException e)
			{
				filterIn.addAttribute("dataType", "string");
			}
		}

		// refDataItem ties the filter to the column, and an exclusion is marked only by not="true"
		// on this element, which isExcludeFilter checks.
		filterIn.addAttribute("refDataItem", firstSelectedCell.nodeName);
		if( !include )
			filterIn.addAttribute("not","true");
		
		// makeElement returns the existing detailFilters child or creates it, so the first filter
		// on a query also creates the container.
		DocumentHelper.makeElement(this._v5Query.getQueryElement(), "detailFilters").add(detailFilter);
		
		return filterIn;
	}
	
	/**
	 * Runs the same build path with include false. Earlier filters on the column therefore stay,
	 * and the new filter carries not="true".
	 */
	public Element setFilterOut(ArrayList<SelectedCell> selectedCells) throws ActionException {
		return setFilterMembersOrValues(selectedCells, false);
	}

	/**
	 * Holds a from/to pair and orders it. Date-time strings are compared as text and all others as
	 * doubles. For example, from "200" and to "75" gives min "75" and max "200", because 200 > 75
	 * numerically, while text order would put "200" first.
	 */
	class Range {
		String _fromStr = null;
		String _toStr = null;
		Double _from = null;
		Double _to = null;
		boolean _isDateTime = false;
				
		/**
		 * Raw use values must be plain numbers unless they are date-times, or Double.valueOf
		 * throws NumberFormatException. Only the from value is tested for the date-time format.
		 */
		public Range(String from, String to) {
			_fromStr = from;
			_toStr = to;
			_isDateTime = CCLDbTypesInfo.isDateTimeFormat( from );
			if( !_isDateTime )
			{
				_from = Double.valueOf(from);
				_to = Double.valueOf(to);
			}
		}
		
		/**
		 * Display values are cut down to digits, the decimal separator and the sign before
		 * parsing. For example, "1,234.50" with '.' and '-' becomes "1234.50".
		 */
		public Range(String from, String to, char decimalSeparator, char signCharacter) {
			_fromStr = displayValueToUseValue(from, decimalSeparator, signCharacter);
			_toStr = displayValueToUseValue(to, decimalSeparator, signCharacter);
			_isDateTime = CCLDbTypesInfo.isDateTimeFormat( _fromStr );
			if( !_isDateTime )
			{
				_from = Double.valueOf(_fromStr);
				_to = Double.valueOf(_toStr);
			}
		}

		/**
		 * When the two ends are equal, both getMinText and getMaxText return the to text.
		 */
		String getMinText() {
			if( _isDateTime )
				return _fromStr.compareTo( _toStr ) < 0 ? _fromStr : _toStr;
			else
				return _from < _to ? _fromStr : _toStr;
		}

		String getMaxText() {
			if( _isDateTime )
				return _fromStr.compareTo( _toStr ) > 0 ? _fromStr : _toStr;
			else
				return _from > _to ? _fromStr : _toStr; 
		}
		
		/**
		 * Keeps the allowed characters in their order and drops grouping marks, currency symbols
		 * and spaces, so "-$ 12" with '-' gives "-12". Empty input gives an empty string.
		 */
		private String displayValueToUseValue( String displayValue, char decimalSeparator, char signCharacter )
		{
			StringBuilder outStr = new StringBuilder();
			for( int i = 0; i < displayValue.length(); i++ )
			{
				char c = displayValue.charAt( i );
				if( Character.isDigit( c ) || c == decimalSeparator || c == signCharacter )
					outStr.append( c );
			}
			return outStr.toString();
		}
	}

	/**
	 * Single-value counterpart of Range used by compare filters. It only cleans the text and never
	 * parses it, so no number check happens here.
	 */
	class RangeEndPoint
	{
		String _endPointStr = null;
				
		public RangeEndPoint( String endPoint ) {
			_endPointStr = endPoint;
		}
		
		public RangeEndPoint( String endPoint, char decimalSeparator, char signCharacter ) {
			_endPointStr = displayValueToUseValue(endPoint, decimalSeparator, signCharacter);
		}

		String getText() {
			return _endPointStr;
		}
		
		private String displayValueToUseValue( String displayValue, char decimalSeparator, char signCharacter )
		{
			StringBuilder outStr = new StringBuilder();
			for( int i = 0; i < displayValue.length(); i++ )
			{
				char c = displayValue.charAt( i );
				if( Character.isDigit( c ) || c == decimalSeparator || c == signCharacter )
					outStr.append( c );
			}
			return outStr.toString();
		}
	}
	
	/**
	 * Determines if the specified selectedCell (use value) can be confirmed to be 
	 * numeric.  Returns true if it is numeric, false otherwise.
	 * 
	 * Throws ActionException if an error occurs
	 *   
	 * @param selectedCell
	 * @throws ActionException
	 */
	private boolean confirmIsNumeric( SelectedCell selectedCell ) throws ActionException
	{	
		// The cell's type flags settle the question first; only an unflagged plain-number use
		// value needs a lookup of the query item. The pattern accepts "-12", ".5" and "3.25" but
		// not "1.", "1e3" or "1,000", which return false.
		if( selectedCell.isRelationalNumericType() )
			return true;
		else if( selectedCell.isOLAPMeasure() )
			return true;
		else if(selectedCell.nodeUse.matches("-?\\d*\\.?\\d+")) // matches a plain number
		{
			// gather the type information from the query item
			V5QueryItem queryItem = new V5QueryItem( _env, _v5Query, _v5Query.findItem( selectedCell.nodeName ) );
			// For plain-number text the final answer comes from the query item's own check of the
			// column's type.
			return queryItem.confirmIsNumeric();
		}
		
		return false;
	}
	
	/**
	 * Builds the XML for a Range filter definition, e.g.:
<filter>

<detailFilter>
<filterDefinition>
<filterRange refDataItem="i14411000AD7B47088DECA2638CEEE2C0">
<filterFrom>75</filterFrom>
<filterTo>200</filterTo>
</filterRange>
</filterDefinition>
</detailFilter>

</filter>
	 * @param selectedCells
	 * @throws ActionException
	 */	
	public Element setFilterBetween(ArrayList<SelectedCell> selectedCells, char decimalSeparator, char signCharacter) throws ActionException {
		
		// Cells are read in from/to pairs, so the list must hold an even count. Each pair adds one
		// filterFrom and filterTo under the single filterRange, and only the first cell sets the
		// type.
		SelectedCell firstSelectedCell = selectedCells.get(0);
		Element queryElement = _v5Query.getQueryElement();
		Namespace namespace = queryElement.getNamespace();
		Element detailFilter = DocumentHelper.createElement(DocumentHelper.createQName("detailFilter", namespace));

		Element filterDef		= detailFilter.addElement("filterDefinition");		
		Element filterRange		= filterDef.addElement("filterRange");
		
		filterRange.addAttribute("refDataItem", firstSelectedCell.nodeName);
		
		// Post-auto aggregation is used for values that are not dateTime
		boolean isDateTime = CCLDbTypesInfo.isDateTimeFormat( firstSelectedCell.nodeUse );
		// For example, a use value in a date-time format gives dataType dateTime and no
		// postAutoAggregation. "75" on a numeric column gives decimal with postAutoAggregation
		// true. A text column throws the unsupported-datatype ActionException before anything
		// reaches the query.
		if( !isDateTime )
			detailFilter.addAttribute("postAutoAggregation","true");
		
		if( isDateTime || confirmIsNumeric( firstSelectedCell ) )
			filterRange.addAttribute("dataType", isDateTime ? "dateTime" : "decimal");
		else 
			throw new ActionException(RAPMessageManager.convert("RAP_RANGEFILTER_DATATYPE_UNSUPPORTED", this._env.getLocale()));
		
		// Add filter nodes
		for (int i = 0; i < selectedCells.size(); i = i + 2) {
			
			SelectedCell cellFrom = selectedCells.get(i);
			SelectedCell cellTo = selectedCells.get(i + 1);
			// Measure cells use their formatted display text and other cells their raw use value;
			// the from cell decides for both ends.
			Range range = buildRange(cellFrom, cellTo, decimalSeparator, signCharacter);
			
			Element filterFrom = filterRange.addElement("filterFrom");
			filterFrom.setText(range.getMinText());
			Element filterTo = filterRange.addElement("filterTo");
			filterTo.setText(range.getMaxText());
		}

		DocumentHelper.makeElement(this._v5Query.getQueryElement(), "detailFilters").add(detailFilter);

		return filterRange;
	}

	public Element setFilterNotBetween(ArrayList<SelectedCell> selectedCells, char decimalSeparator, char signCharacter) throws ActionException {
		// The not attribute goes on the returned filterRange element, not on its detailFilter.
		Element filterElement = this.setFilterBetween(selectedCells, decimalSeparator, signCharacter);
		if( filterElement != null )
			filterElement.addAttribute("not","true");

		return filterElement;
	}
	
	/**
	 * Builds the XML for a Compare filter definition, e.g.:
<filter>

<detailFilter>
<filterDefinition>
<filterCompare refDataItem="i14411000AD7B47088DECA2638CEEE2C0" operator="lessThan">
<filterValue>500</filterValue>
</filterCompare>
</filterDefinition>
</detailFilter>

</filter>
	 * 
	 * @param firstSelectedCell
	 * @param compareType - the compare operator, e.g. lessThan
	 * @throws ActionException
	 */	
	public Element setFilterCompare(SelectedCell firstSelectedCell, String compareType, char decimalSeparator, char signCharacter) throws ActionException {
		
		// Every failure inside this block, such as a parse or lookup error, surfaces as the same
		// unsupported-datatype ActionException.
		try{			
			RangeEndPoint endpoint = buildCompareRange( firstSelectedCell, decimalSeparator, signCharacter );

			// can't create an exact duplicate, so we'll bail if we find one in the existing filters
			Element existingFilter = findExistingCompareFilter( firstSelectedCell.nodeName, compareType, endpoint.getText() );
			// Matching is on item, operator and cleaned value text, so repeating a request returns
			// the filter already in the query and adds nothing.
			if( existingFilter != null )
				return existingFilter;
			
			Element queryElement = _v5Query.getQueryElement();
			Namespace namespace = queryElement.getNamespace();
			Element detailFilter = DocumentHelper.createElement(DocumentHelper.createQName("detailFilter", namespace));
			Element filterDef		= detailFilter.addElement("filterDefinition");		
			Element filterCompare	= filterDef.addElement("filterCompare");

			filterCompare.addAttribute("refDataItem", firstSelectedCell.nodeName);
			filterCompare.addAttribute("operator", compareType);
	        
			// Post-auto aggregation is used for values that are not dateTime
			boolean isDateTime = CCLDbTypesInfo.isDateTimeFormat( firstSelectedCell.nodeUse );
			if( !isDateTime )
				detailFilter.addAttribute("postAutoAggregation","true");

			// A type that is neither date-time nor numeric returns null and adds nothing, where
			// setFilterBetween throws instead.
			if( isDateTime || confirmIsNumeric( firstSelectedCell ) )
				filterCompare.addAttribute("dataType", isDateTime ? "dateTime" : "decimal");
			else
				return null;

			// Add filter nodes				
			Element filterValue = filterCompare.addElement("filterValue");
			// The cleaned endpoint text is stored, which is the same text
			// findExistingCompareFilter compares against.
			filterValue.setText( endpoint.getText() );
		
			DocumentHelper.makeElement(this._v5Query.getQueryElement(), "detailFilters").add(detailFilter);

			return filterCompare;
		}
		catch (Exception e)
		{
			throw new ActionException(RAPMessageManager.convert("RAP_RANGEFILTER_DATATYPE_UNSUPPORTED", this._env.getLocale()));
		}
	}

	/**
	 * Returns the element of the first compare filter found with the specified type and value
	 * 
	 * @param rdiName
	 * @param compareType
	 * @param textValue
	 */
	private Element findExistingCompareFilter( String rdiName, String compareType, String textValue )
	{
		// The path narrows candidates to filterCompare elements with this refDataItem and
		// operator. The value is then compared as exact text, so "500" and "500.0" count as
		// different.
		List<Element> compareFiltersForRdi = V5X.selectNodes(_v5Query.getQueryElement(), 
                "//V5X//CHILD",                                      				"detailFilters",
                                                                                    "detailFilter",
                                                                                    "filterDefinition",
                                                                                    "filterCompare",
                "//V5X//ATTR",                                                		 "refDataItem", rdiName,
				"//V5X//AND",														 "operator", compareType);
		for( Element filterCompare : compareFiltersForRdi )
		{
			String formattedFilterValue = textValue;
			String filterValue = filterCompare.elementText("filterValue");
			if (filterValue != null && formattedFilterValue.equals(filterValue))
				return filterCompare;
		}
		
		return null;	
	}
	
	
	/**
	 * The from cell alone decides whether both ends use display text or use values.
	 */
	private Range buildRange(SelectedCell cellFrom, SelectedCell cellTo, char decimalSeparator, char signCharacter) {
		return cellFrom.isOLAPMeasure() ? new Range(cellFrom.nodeDisplay, cellTo.nodeDisplay, decimalSeparator, signCharacter) : new Range(cellFrom.nodeUse, cellTo.nodeUse);		
	}
	
	private RangeEndPoint buildCompareRange(SelectedCell endPoint, char decimalSeparator, char signCharacter) {		
		return endPoint.isOLAPMeasure() ? new RangeEndPoint(endPoint.nodeDisplay, decimalSeparator, signCharacter) : new RangeEndPoint(endPoint.nodeUse);		
	}

	/**
	 * Removes every filter: the whole query's set filters first, then, for each item referenced by
	 * a filter definition, its set and detail filters.
	 */
	public void clearExistingFilters() {
		// clear existing set filters and then the filters of each referenced data item
		_v5SetFiltering.clearExistingSetFilters(_v5Query);
		clearSetAndDetailFilters();
	}
	
	public void clearSetAndDetailFilters() {
		
		// The list is gathered before anything is detached, so removals during the loop do not
		// change what is visited. An item named by several filters is cleared once per filter.
		List<Element> filterDefRDINodes = findFilterDefinitionRDINodes();
		for( Element filterDefRDINode : filterDefRDINodes )
		{
			String rdiName = filterDefRDINode.attributeValue("refDataItem");
			clearExistingFilters(rdiName);
		}		
	}
	
	public void clearExistingFilters(String rdiName) {
		// clear existing set filters for the specified rdiName
		_v5SetFiltering.clearExistingSetFilters(_v5Query, rdiName);
		clearExistingDetailFilters(rdiName);
	}

	public void clearExistingDetailFilters(String rdiName) {
		
		// Detail filters are searched first; summary filters are searched only when no detail
		// filter references the item, so an item that has both keeps its summary filters.
		List<Element> existingFilters  = V5X.selectNodes(_v5Query.getQueryElement(),
                "//V5X//CHILD",                "detailFilters",
                                               "detailFilter",
                                               "filterDefinition",
                "//V5X//CHILDATTR", "refDataItem", rdiName );
		
		if( existingFilters.size() == 0 )
		{			
			existingFilters = V5X.selectNodes( _v5Query.getQueryElement(),
		            "//V5X//CHILD",                "summaryFilters",
		                                           "summaryFilter",
		                                           "filterDefinition",
		            "//V5X//CHILDATTR", "refDataItem", rdiName );
		}

		if( existingFilters.size() > 0 ) {
			for( Element existingFilter : existingFilters )
			{
				// Each match sits under filterDefinition, so two levels up is the whole filter to
				// remove. Filters marked use="prohibited" stay in place, which keeps filters
				// disabled by the static helpers.
				Element detailFilterElement = existingFilter.getParent().getParent();
				if( !"prohibited".equals(detailFilterElement.attributeValue("use")) ) {
					detailFilterElement.detach();
				}
			}
			clearEmptyFilterNodes();
		}
	}
	
	/**
	 * Expects a JSON array whose first object holds one of the keys in, notIn, range or notRange,
	 * or else a compare operator key; later objects are ignored. Any parse or cast error falls
	 * back to clearing every filter on the item.
	 */
	public void clearExistingFiltersUsingReportInfoFilterJSON(String rdiName, String jsonDetails)
	{
		try{
			String jsonDets = jsonDetails;
			JSONArray detailsArray = JSONArray.parse(jsonDetails);
			if( detailsArray.size() == 0 )
				// err...we don't know what they were expecting to get back, so just clear everything
				clearExistingFilters( rdiName );

			JSONObject details = (JSONObject)detailsArray.get(0);
			if( details.get( "in" ) != null )
			{
				JSONArray  inList = (JSONArray) details.get( "in" );
				// For in and notIn, the value list is passed on as the caption list, so only
				// filters whose captions match it are removed.
				clearExistingFilters( rdiName, inList );
			
			}
			else if( details.get( "notIn" ) != null )
			{
				JSONArray  notInList = (JSONArray) details.get( "notIn" );
				clearExistingFilters( rdiName, notInList );
			}
			else if( details.get( "range" ) != null )
				clearExistingRange( rdiName, (JSONArray) details.get( "range" ), false );
			else if( details.get( "notRange" ) != null )
				clearExistingRange( rdiName, (JSONArray) details.get( "notRange" ), true );
			else
				clearExistingCompareFilter( rdiName, details );
		}
		catch( Exception e )
		{
			// there's not much to do if they expected something back and we can't find anything to send back, so just clear everything
			clearExistingFilters( rdiName );
		}
	}


	/**
	 * The order of the array matters when several keys are present; for example, lessThan wins
	 * over greaterThan. With none present, nothing is removed.
	 */
	private void clearExistingCompareFilter( String rdiName, JSONObject compareDetails )
	{
		String operatorType = null;
		
		// Here we find which operator type was specified in the compare filter; the first one found is used
		String[] operatorTypes = { "lessThan", 
							 "lessThanEqual", 
							 "greaterThan",
							 "greaterThanEqual",
							 "contains",
							 "beginsWith",
							 "endsWith",
							 "isMatchesSQLPatternFilter"};
		
		for( int op = 0; op < operatorTypes.length; op++ )
		{
			if( compareDetails.get( operatorTypes[ op ] ) != null )
			{
				operatorType = operatorTypes[ op ];
				break;
			}
		}

		if( operatorType != null )
		{
	        // Searches both filterCompare and filterStringCompare elements, limited to the chosen
	        // operator and the item.
	        List<Element> existingCompareFilters = V5X.selectNodes(_v5Query.getQueryElement(),
	                                                                                             "//V5X//CHILD",                            "detailFilters",
	                                                                                                                                          "detailFilter",
	                                                                                                                                          "filterDefinition",
	                                                                                                                                          "filterCompare",
	                "//V5X//OR",																 "filterStringCompare",
	                "//V5X//ATTR",                                                              "operator", operatorType,
					"//V5X//AND", 																 "refDataItem", rdiName );
	
	        for( Element existingCompareFilter : existingCompareFilters ) 
	        {
					// A stored formatted number is preferred over the plain filterValue text, so a
					// filter built from a localized value is matched in that same form. For
					// example, {"lessThan":"500"} removes a lessThan filter whose value is "500".
					String matchValue = V5SpecHelper.getXMLAttribute(existingCompareFilter, RAP_FormattedNumber);
					
					if( matchValue == null )
						matchValue = existingCompareFilter.elementText( "filterValue" );
					
					if( matchValue != null )
					{
						if( matchValue.equals( compareDetails.get( operatorType ) ) )
						{
							existingCompareFilter.getParent().getParent().detach();
							clearEmptyFilterNodes();
							// Only the first matching filter is removed.
							break;
						}
					}
	        }
		}
	}


	/**
	 * Each JSON range object with from and to keys removes at most one filterRange. A true
	 * notRange selects only filters that carry a not attribute; false selects only those without
	 * one.
	 */
	private void clearExistingRange( String rdiName, JSONArray rangeDetails, boolean notRange )
	{								
		for( int i = 0; i < rangeDetails.size(); i++ )
		{
			JSONObject range = (JSONObject)rangeDetails.get(i);
			
	        List<Element> existingRangeFilters = V5X.selectNodes(_v5Query.getQueryElement(),
	                                                                                             "//V5X//CHILD", "detailFilters",
	                                                                                                          "detailFilter",
	                                                                                                          "filterDefinition",
	                                                                                                          "filterRange",
	                "//V5X//ATTR",                                                              "refDataItem", rdiName );
	
	        for( Element existingRangeFilter : existingRangeFilters ) 
	        {
	        	// The presence of the not attribute counts here, not its value.
	        	boolean notAttrExists = existingRangeFilter.attributeValue("not") != null;
	        	if( notRange != notAttrExists )
	        		continue;
        		
	        	String matchValue = V5SpecHelper.getXMLAttribute(existingRangeFilter, RAP_FormattedNumber);			
				if( matchValue == null )
					matchValue = existingRangeFilter.elementText( "filterFrom" );				
				
				String matchEndValue = V5SpecHelper.getXMLAttribute(existingRangeFilter, RAP_FormattedEndNumber);				
				if( matchEndValue == null )
					matchEndValue = existingRangeFilter.elementText( "filterTo" );				
				
				if( matchValue != null && matchEndValue != null )
				{
					// Both bounds must match exactly. Only ranges on rdiName are searched, so the
					// first range on that item with these bounds is removed.
					if( matchValue.equals( range.get("from") ) && matchEndValue.equals( range.get("to") ) )
					{
						existingRangeFilter.getParent().getParent().detach();
						clearEmptyFilterNodes();
						break;
					}
				}
	        }
		}
	}
	
	/**
	 * Set filters are trimmed by caption first. Detail or summary filters are then removed whole
	 * when only one references the item or the caption list is empty; otherwise a filter is
	 * removed only when its captions match the list exactly.
	 */
	public void clearExistingFilters(String rdiName, ArrayList<String> captionList) {
		// clear existing set filters for the specified rdiName
		_v5SetFiltering.clearExistingSetFilters(_v5Query, rdiName, captionList);

		List<Element> existingFilters  = V5X.selectNodes(_v5Query.getQueryElement(),
                "//V5X//CHILD",                "detailFilters",
                                               "detailFilter",
                                               "filterDefinition",
                "//V5X//CHILDATTR", "refDataItem", rdiName );
		
		if( existingFilters.size() == 0 )
		{			
			existingFilters = V5X.selectNodes( _v5Query.getQueryElement(),
		            "//V5X//CHILD",                "summaryFilters",
		                                           "summaryFilter",
		                                           "filterDefinition",
		            "//V5X//CHILDATTR", "refDataItem", rdiName );
		}

		if( existingFilters.size() > 0 ) {
			for( Element existingFilter : existingFilters )
			{
				Element detailFilterElement = existingFilter.getParent().getParent();
				// For example, the list [A, B] removes a filter with captions [B, A] but keeps [A,
				// B, C] and [A].
				if (existingFilters.size() < 2 || captionList.size() < 1) {
					detailFilterElement.detach();
				} else {
					List<Element> memberCaptions = V5X.selectNodes(detailFilterElement, 
						"filterDefinition",  "filterInMembers","dmMember","itemCaption");
					// When there are no member captions, the filterValue texts are compared
					// instead; a filter with neither is kept.
					if (memberCaptions.size() < 1) {
						memberCaptions = V5X.selectNodes(detailFilterElement, 
							"filterDefinition",  "filterInValues", "filterValues", "filterValue");
					}
					if (memberCaptions.size() > 0) {
						boolean bMatch = true;
						for (int i=0; i<captionList.size(); i++) {
							boolean bFind = false;
							for (Element memberCaption : memberCaptions) {
								if (captionList.get(i).equals(memberCaption.getText())) {
									bFind = true;
								}
							}
							bMatch = bMatch && bFind;
						}
						if (bMatch && memberCaptions.size()==captionList.size()) {
							detailFilterElement.detach();
						}
					}
				}
			}
			clearEmptyFilterNodes();
		}
	}

	
	/**
	 * Only direct detailFilters and summaryFilters children of the query are checked, and each is
	 * dropped once it holds no elements.
	 */
	private void clearEmptyFilterNodes() {
		// clear the detailFilters and summaryFilters nodes if they have no child elements left
		Element detailFiltersElement = _v5Query.getQueryElement().element("detailFilters");
		if (detailFiltersElement != null && detailFiltersElement.elements().size() == 0)
			detailFiltersElement.detach();

		Element summaryFiltersElement = _v5Query.getQueryElement().element("summaryFilters");
		if (summaryFiltersElement != null && summaryFiltersElement.elements().size() == 0)
			summaryFiltersElement.detach();
	}

	// determines if a filter represents a range filter or not.  The input node can be a detail or summary filter
	public static boolean isRangeFilter(Element filter)
	{
		// A structured filter counts when it holds filterRange or filterCompare, so compare
		// filters are treated as ranges too.
		Element filterDefinition = V5X.selectSingleNode( filter, "filterDefinition" );
		if( filterDefinition != null )
			return filterDefinition.element("filterRange") != null
				|| filterDefinition.element("filterCompare") != null;
		else
		{
			Element filterExpression = V5X.selectSingleNode( filter, "filterExpression" );
			if( filterExpression != null )
			{
				// For example, "[Revenue] > 500" matches on >, while "[Name] = 'A>B'" loses its
				// quoted part and does not match.
				String filterExp = filterExpression.getText().toUpperCase();
				filterExp = filterExp.replaceAll("]]",""); // remove any collisions from my need to use square brackets to surround data items 
				filterExp = filterExp.replaceAll("''",""); // remove any collisions from my need to use single quote to surround strings
				filterExp = filterExp.replaceAll("\"\"",""); // remove any collisions from my need to use double quote to surround strings
				// Removing -> first stops its > from being read as greater-than.
				filterExp = filterExp.replaceAll("->",""); // remove any collisions from my need to use -> with an operator
				// The match is greedy, so everything from the first quote to the last is dropped,
				// including any text between two separate strings.
				filterExp = filterExp.replaceAll("['\"].*['\"]",""); // remove any quoted strings, there could be characters in there that could cause collisions
				String regExFindRangeSyntax = ".*\\[.*\\].*(<|>|IN_RANGE|BETWEEN).*";
				return Pattern.matches(regExFindRangeSyntax, filterExp);
			}
		}
		
		return false;
	}
	
	// disables any filters that use the range syntax.  The input node should be the document or query container
	public static void disableRangeFilters(Element queryOrDocument)
	{
		List<Element> filtersList = null;
		// A query element is searched directly, and anything else through queries/query,
		// collecting detailFilter or summaryFilter elements.
		if( "query".equals(queryOrDocument.getName()) )
			filtersList = V5X.selectNodes( queryOrDocument, "detailFilter", "//V5X//OR", "summaryFilter" );
		else
			filtersList = V5X.selectNodes(queryOrDocument, "queries", "query", "detailFilter", "//V5X//OR", "summaryFilter" );
		
		if( filtersList != null )
		{
			for( Element filter : filtersList )
			{
				if( isRangeFilter( filter ) )
					filter.addAttribute("use", "prohibited" );
			}
		}
	}
	
	/**
	 * Uses the same traversal as disableRangeFilters, but disables every filter after the set
	 * filters.
	 */
	public static void disableFilters(Element queryOrDocument)
	{
		// disable any set-based filters
		V5SetFiltering.disableSetFilters(queryOrDocument);
		
		List<Element> filtersList = null;
		if( "query".equals(queryOrDocument.getName()) )
			filtersList = V5X.selectNodes(queryOrDocument, "detailFilter", "//V5X//OR", "summaryFilter" );
		else
			filtersList = V5X.selectNodes(queryOrDocument, "queries", "query", "detailFilter", "//V5X//OR", "summaryFilter" );
		
		if( filtersList != null )
		{
			for( Element filter : filtersList )
			{
				filter.addAttribute("use", "prohibited" );
			}
		}
	}
	
	/**
	 * Only detailFilter elements under detailFilters that have an XMLAttributes child and a stored
	 * locale are changed; all others keep their use attribute.
	 */
	public static void updateLocaleBasedFilters(String thisLocale, Element document)
	{
		V5SetFiltering.updateLocaleBasedFilters( thisLocale, document );
		
		List<Element> filtersList = V5X.selectNodes( document, 
	                   "//V5X//CHILD", "queries",
	                                  "query",
	                                  "detailFilters",
	                                  "detailFilter" );

		for( Element filter : filtersList )
		{
			// if the filter was generated for a specific locale but we are currently in one that does not match, disable it.  If it matches,
			// remove any use attribute so that it's enabled
			Element filterXMLAttributes = V5X.selectSingleNode( filter, "XMLAttributes" );
			if( filterXMLAttributes != null )
			{
				// The locale is read from the filter itself, which is the parent of its
				// XMLAttributes child.
				String filterLocale = V5SpecHelper.getXMLAttribute(filterXMLAttributes.getParent(), RAP_filterLocale);
				if( filterLocale != null )
				{
					// This is a substring test: a filter locale "en" stays enabled under "en_US",
					// while "fr" under "en_US" is disabled. Removing use re-enables the filter
					// even if another step disabled it.
					if( !thisLocale.contains( filterLocale ) )
						filter.addAttribute("use", "prohibited" );
					else
					{
						Attribute useAttr = filter.attribute("use");
						if( useAttr != null )
							filter.remove(useAttr);
					}
				}
			}
		}
	}
	
	/**
	 * Filter elements that carry refDataItem answer directly; any other element is resolved by
	 * V5SetFiltering.
	 */
	public static String getItemName(Element filterElement) {
		String itemName = filterElement.attributeValue("refDataItem");
		return itemName != null ? itemName : V5SetFiltering.getItemName(filterElement);	
	}
	
	public static boolean isMemberFilter(Element filterElement) {
		// filterInMembers answers true at once; any other element name defers to the set-filter
		// rules.
		return "filterInMembers".equals(filterElement.getName()) ? true : V5SetFiltering.isMemberFilter(filterElement);
	}
	
	public static boolean isExcludeFilter(Element filterElement) {
		// Only the exact value "true" counts here before the check defers to the set-filter rules.
		return "true".equals(filterElement.attributeValue("not")) ? true : V5SetFiltering.isExcludeFilter(filterElement);
	}
}
