package com.norbevia.rap.actions.v5spechelpers;

import com.norbevia.rap.actions.ActionEnv;
import com.norbevia.rap.actions.SelectedCell;
import com.norbevia.rap.exceptions.ActionException;

import java.util.HashSet;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Attribute;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * V5QueryItem
 * 
 * This class encapsulates dmr queryItem xml elements and contains functions to manipulate/determine details about particular
 * items.
 * 
 * Note: QueryItem is used as the variable designator for the xml node of interest. The
 * method names deliberately shy away from the '[rs]:queryItem' term in order to make 
 * the code easier to read.
 */
public class V5QueryItem {

	/**
	 * Enumerates a list of possible basic item types that may be ascribed to an item in the context
	 * of a report spec. Some of these are definitive (based entirely on an inspection of the spec), some
	 * entail a call to the norbevia server.
	 */
	public enum ItemType {
		/**
		 * Item is not yet determined or could not be determined.
		 */
		unknown,
		/**
		 * Item is (or is believed to be) a string type.
		 */
		string,
		/**
		 * Item is (or is believed to be) a single member.
		 */
		member,
		/**
		 * Item is (or is believed to be) either a single member or a single member set. The exact nature of the item 
		 * may not be known from an inspection of the spec.
		 */
		memberOrSingleMemberSet,
		/**
		 * Item is (or is believed to be) a multi-member set (or is guaranteed not to be a single member).  
		 */
		set,
		/**
		 * Item is (or is believed to be) a numeric (measure, summary, etc).
		 */
		numeric,
		/**
		 * Item is (or is believed to be) a date or time.
		 */
		dateTime	
	}
	
	/**
	 * If the item is determined to be a numeric the class can further define the nature of the numeric.
	 * Note: NumericSubType is in the scope of the V5QueryItem class itself (so refer to V5QueryItem.NumericSubType for references)
	 */
	public enum NumericSubType {
		/**
		 * Could not be confirmed otherwise. Must be evaluated by posting a <rs:expression>... type of request to the server.
		 */
		unknown,
		/**
		 * The item fits the pattern of any of the <rs:dataItem>, <rs:dataItemMeasure>, etc which derive from either a measure
		 * or a dataItem that has been promoted to either a data item summary or a regular data item.
		 */
		dataValues,
		
		/**
		 * The item fits the pattern of a measure or a measure with a property/member selected within it (inherits the underlying measure).
		 */
		measure, 
		
		/**
		 * The item fits the pattern of a non-measure dataItem which derives from a base source which is not a measure.
		 */
		nonMeasure,
		
		/**
		 * Item is guaranteed to be either a calculation or an aggregate (or more rarely a property).  
		 */
		calculationOrAggregate,
		
		/**
		 * Item is believed or guaranteed to be a calculation and not an aggregate.  
		 */
		calculation,
		
		/**
		 * Item is believed or guaranteed to be a calculated aggregate.
		 */
		aggregate
		
	}
	
	/**
	 * What is the basic item type that has been confirmed? If the item has been evaluated the refer to getNumericSubType()
	 */
	private ItemType _itemType = ItemType.unknown; // The basic type of the item in question
    private NumericSubType _numericSubType = NumericSubType.unknown;
	
	/**
	 * The ActionEnv can be carried to enable remote requests to read and write metadata.
	 */
	private ActionEnv _env = null; 

	/**
	 * A reference to the V5Query in which this item is described.
	 */
	private V5Query     _v5Query	= null; 
	
	/**
	 * A reference to the node in the spec for the item that we are evaluating.
	 */
	private Element   _dataItemOrSubType	= null; 

	/**
	 * A copy of any recognized properties for this item. Some of these can be identified locally and some must be confirmed remotely. 
	 */
	private QueryItemProperties _QueryItemProperties = null; 
	
	/**
	 * A pointer to the contents of the query item expression (if a text-based representation exists).
	 */
	private String _queryItemExpression  = null; 
	
	/**
	 * When evaluating an item, only high level evaluation will be done.
	 */
	private boolean _evaluateSpecOnly = false;
	
	/**
	 * When evaluating or upgrading an item, should a request be made to determine numeric subtypes (eg. measure vs. 
	 * calculation) or is numeric good enough? Subytpes not only require more evaluation but can later lead to calculated
	 * aggregates getting upgraded twice.
	 */
	private boolean  __numericSubtypesRequired = true;

	/**
	 * Should the getparam server request be used to create filter items rather than the report request? 
	 * Must set this manually, the default is the report method.
	 */
	private boolean _useGetParamRequest_adv = false;

	
	public V5QueryItem(ActionEnv env, V5Query v5Query, Element dataItemOrSubtype) {
		_env = env;
		_v5Query = v5Query;
		// v5Query must not be null. The env is pushed into the shared query, replacing any env it
		// already had.
		_v5Query.setEnv(env);
		_dataItemOrSubType = dataItemOrSubtype;
		// dataItemOrSubtype must not be null. Despite the check in initialize,
		// evaluateHighLevelSpecTypes reads its name unconditionally.
		initialize();
	}

	private void initialize() {
		if (_dataItemOrSubType != null) {
		   // Searches all descendants regardless of namespace prefix and takes the first match in
		   // document order.
		   Element exprNode = (Element) 
				_dataItemOrSubType.selectSingleNode(".//*[local-name()='expression']");
		   if (exprNode != null) {
			   _queryItemExpression = exprNode.getText();
		   }
		
		}
		// The properties must exist before evaluateHighLevelSpecTypes, because every recognized
		// branch calls initialize on them.
		_QueryItemProperties = new QueryItemProperties();
		evaluateHighLevelSpecTypes();	
	}

	/**
	 * Determine if this is to be used only to report on item (not to change its nature). This allows the query item to perform
	 * a higher-level evaluation and avoid potentially costly upgrades.
	 * 
	 * @param flag
	 */
	public void setEvaluateSpecOnly(boolean flag) {
		// Blocks server upgrades in requestIsNumeric and is passed to the property manager when
		// properties are fetched.
		_evaluateSpecOnly = flag; 
	}
	
	/**
	 * Determine if numeric subtype analysis will be required (eg. when determining if a numeric is a measure or
	 * a calculation). This can be avoided if the goal is only to report on numerics versus non-numerics but if we're going to need
	 * to upgrade items in either case we want to instruct the code to evaluate that level of detail as it will be 
	 * useful during the upgrade operation.
	 * 
	 * @param flag
	 */
	public void setNumericSubtypesRequired(boolean flag) {
		__numericSubtypesRequired = flag; 
	}

	/**
	 * The code can use either the getParameters method or the GetReport method to create numeric filter items.
	 * 
	 * @param flag
	 */
	public void setUseGetParamReqForFiltItem(boolean flag) {
		// Consulted only while numeric subtypes are required; otherwise GetParameters is always
		// used.
		_useGetParamRequest_adv = flag;	
	}

	
	/**
	 * This evaluates the item type from the spec unless the item type has already been evaluated.
	 * 
	 * @return
	 */
	public ItemType getItemType() {
		// Only an unknown type is re-evaluated, so a type set by setItemType or an earlier
		// evaluation is kept. The properties can fill in only numeric or dateTime.
		if ( _itemType == ItemType.unknown ) {
			// Always evaluate the spec for performance reasons and in the
			// event that the spec has been editing manually prior to initial use.
			evaluateHighLevelSpecTypes();
			
			// If the item type is still unknown, we have not yet confirmed the literal
			// type, but we can still fill in the blanks based on what properties tell us...
			if ( _QueryItemProperties != null ) {
				if ( _QueryItemProperties.isConfirmedNumeric() ) {
					_itemType = ItemType.numeric;
				}
				else if ( _QueryItemProperties.isConfirmedDateTime() ) {
					_itemType = ItemType.dateTime;
				}
			}
		}			
		return _itemType;
	}

	
	/**
	 * Translate an ItemType into a 'numeric' flag value.
	 * 
	 * @param itemType
	 * @return
	 */
	public static String itemTypeToNumericFlagValue(ItemType itemType) {
		
		// A null itemType throws. dateTime, memberOrSingleMemberSet and unknown all give
		// "unknown".
		switch ( itemType ) {
		case numeric:
			return "true";
		case string: 
		case member:
		case set:
			return "false"; 
			
		default: // we don't know in all other cases...
			return "unknown"; // deliberately ambiguous (as an attribute value)
		}
		
	}
	
	/**
	 * If the specified item type is a member, return true. This is equally true for a 'hinted' value.
	 * 
	 * @param itemType
	 * @return
	 */
	public static String IsSingleMember(ItemType itemType) {
		
		// Only numeric and member are definitive. A set, string or memberOrSingleMemberSet gives
		// "unknown".
		switch ( itemType ) {
		case numeric:
			return "false";
		case member: 
			return "true";			
		default: // we don't know in all other cases...
			return "unknown"; // deliberately ambiguous (as an attribute value)
		}
		
	}
	
	public NumericSubType getNumericSubType() {
		// getItemType may itself re-evaluate the spec. The usage fallback below checks data, then
		// fact, then calculation or aggregate.
		if ( ( getItemType() == ItemType.unknown ) || ( _numericSubType == NumericSubType.unknown ) ) {
			// Always evaluate the spec for performance reasons and in the
			// event that the spec has been editing manually prior to initial use.
			evaluateHighLevelSpecTypes();
		}
		
		// If we still don't have a numeric subtype, infer it from the usage property.
		if ( ( _numericSubType == NumericSubType.unknown ) && ( getProperties() != null ) &&
			 ( getProperties().getUsage() != null ) ) {
			if ( getProperties().isUsageData() ) {
				_numericSubType = NumericSubType.dataValues; // even if it used to be just a data item, by the time
			}                                                // we've gotten here, we've changed it.
			else if ( getProperties().isUsageFact() ) {
				_numericSubType = NumericSubType.measure;
			}
			else if ( getProperties().isUsageCalculationOrAggregate() ) {
				_numericSubType = NumericSubType.calculationOrAggregate;
			}
		}
		
		// _numericSubType may have been filled in above, but a non-numeric item still reports
		// unknown.
		if ( getItemType() != ItemType.numeric ) {
			return NumericSubType.unknown; // if the item is not numeric, by definition, it does not have a numeric subtype (currently).
		}
		
		return _numericSubType;
	}
		
	/**
	 * Returns the live element, which the upgrade methods change in place.
	 */
	public Element getDOM() {
		return _dataItemOrSubType;
	}
	
	public QueryItemProperties.Dimensionality getDimensionality() {
		if (_QueryItemProperties != null )
			return _QueryItemProperties.getDimensionality(); 
		
		return QueryItemProperties.Dimensionality.unknown;  
	}
	
	public ActionEnv getEnv() {
		return _env;
	}
	

	/**
	 * This returns the reference to the query containing this item
	 * in order to allow the caller to do things like update or lookup
	 * additional items in the query.
	 * 
	 * @return
	 */
	public V5Query getQuery() {
		return _v5Query;
	}
	
	
			
	/**
	 * This determines if the query item is numeric
	 * (measure or calculation) versus non-numeric.
	 * 
	 * @return
	 * @throws ActionException 
	 */
	public boolean confirmIsNumeric() throws ActionException {
		// Start out by attempting to confirm this at a high level. For the most part, this will be reliable...
		if ( evaluateHighLevelSpecTypes() ) {
			return getItemType() == ItemType.numeric; // this will be true if it was determined to be numeric.
		}
		
		else {
			boolean queryItemProperties = loadQueryItemProperties();
			if ( queryItemProperties ) {
				if ( _QueryItemProperties.isConfirmedNumeric() ) {
					// With a known usage, or with subtypes not required, no request is needed.
					// Otherwise the request is made to obtain the subtype.
					if ( (this._QueryItemProperties.hasUsage()) || (__numericSubtypesRequired == false) ) {
						// there is nothing more to do. It is already numeric. Note that if we can throw out all of the numeric subtypes then
						// no further distinction among types is required (so it is equivalent to be confirmed numeric).
						return true;
					}
					// else we do request the numeric type in order to get the subtype value on the query item
				}
				else if ( _QueryItemProperties.isConfirmedNonNumeric() ) {
					return false;
				}
			}
			// if none of these conditions apply we'll just make the request
			return requestIsNumeric();			
		}
	}
	
	
	/**
	 * This requests from the server whether the query item is numeric
	 * (measure or calculation) and upgrades it if so.
	 * 
	 * @return
	 * @throws ActionException 
	 */
	public boolean requestIsNumeric() throws ActionException {
		// If the nature of this item should not be changed in any way, then this method should return false.
		if ( _evaluateSpecOnly == false ) {
			// False here means "not confirmed numeric". It is also returned when spec-only
			// evaluation is set or there is no server; _itemType changes only on success.
			if ( getEnv().hasNorbeviaServiceInterface() ) {
				V5ItemUpgrader upgrader = new V5ItemUpgrader(this);
				// When subtypes are not required, the GetParameters method is always used and
				// _useGetParamRequest_adv is ignored. When the flag is set and that method fails,
				// the report method is not tried.
				if ( this.__numericSubtypesRequired ) {
					if ( _useGetParamRequest_adv ) {
						if ( upgrader.createNumeric_GetParametersMethod(getEnv(), _QueryItemProperties) ) {
							_itemType = ItemType.numeric;
							return true;
						}					
					}
					else if ( upgrader.createNumeric_ReportMethod(getEnv(), _QueryItemProperties) ) {
						_itemType = ItemType.numeric;					
						return true;
					}
				}
				else {
					if ( upgrader.createNumeric_GetParametersMethod(getEnv(), _QueryItemProperties) ) {
						_itemType = ItemType.numeric;					
						return true;
					}					
				}
			}												
		}
		return false;			
		
	}

	/**
	 * This determines if the query item is a set level item
	 * (most often this implies multi-member) versus non-set (which
	 * may be a single member).
	 * 
	 * @return
	 * @throws ActionException 
	 */
	public boolean confirmIsSet() throws ActionException {
		// Always evaluate the spec for performance reasons and in the
		// event that the spec has been editing manually prior to initial use.
		if ( evaluateHighLevelSpecTypes() ) {
			return getItemType() == ItemType.set; // this will be true if it was determined to be a set.
		}
		
		else if ( isKnownAggregateForm() ) { // aggregates within a set should be caught here
			return false;
		}

		boolean queryItemProperties = loadQueryItemProperties();
		if ( queryItemProperties ) {
			// A confirmed numeric, basic value or date/time is never a set, so no request is made.
			if ( _QueryItemProperties.isConfirmedNumeric() || _QueryItemProperties.isConfirmedBasicValue() || _QueryItemProperties.isConfirmedDateTime() ) {
				return false;
			}
		}
		// if none of these conditions apply we'll just make the request
		return requestIsSet();
	}

	/**
	 * This determines if this query item is a set or member (an mdx dimension function) versus a non-member
	 * (string or numeric).
	 * 
	 * @return
	 * @throws ActionException
	 */
	public boolean confirmIsSetOrMember() throws ActionException {
		if ( confirmIsSet() ) {
			return true;
		}
		else {
			// we want to return member if the item type came back as either
			return ( _itemType == ItemType.member ) || ( _itemType == ItemType.memberOrSingleMemberSet ); 
		}
		
	}
	
	public boolean requestIsSet() throws ActionException {
		// The upgrader also runs when the properties already confirm a set. In that case it runs
		// even with evaluateSpecOnly set or without a server connection.
		if ( ( ( _evaluateSpecOnly == false ) && ( getEnv().hasNorbeviaServiceInterface() ) ) || // In this condition we do the manual check even if we don't necessarily have the current version of the properties
			 ( ( _QueryItemProperties != null ) && ( _QueryItemProperties.isConfirmedSet() ) // if we already know we have a set item, we can just construct directly from the properties
			 ) ) {
			V5ItemUpgrader upgrader = new V5ItemUpgrader(this);
			if ( upgrader.createSet(getEnv(), _QueryItemProperties) ) {
				_itemType = ItemType.set;					
				return true;
			}			
		}
		return false;			
		
	}

	
	/**
	 * Load the query item properties from the optional metadata
	 * in the spec, fetching them from the server first if necessary.
	 * 
	 * @return True if the properties could be loaded (note that not all items have them).
	 * @throws ActionException 
	 */
	private boolean loadQueryItemProperties() throws ActionException {
		
		// The properties attribute is tried first. Only if it is absent is the server asked to
		// annotate the whole query, after which the attribute is read again. Without a service
		// interface this returns false.
		boolean queryItemPropertiesLoaded = _QueryItemProperties.loadJSONXMLAttribute(_dataItemOrSubType);
		if ( queryItemPropertiesLoaded == false ) {
			if ( getEnv().hasNorbeviaServiceInterface() ) { 
			// if we don't have a norbevia service then there is no point... we'll just go with the default non-numeric assumption.
				QueryItemPropertyManager queryItemPropertyManager = new QueryItemPropertyManager(getEnv(), getQuery());			
				queryItemPropertyManager.apply(_evaluateSpecOnly); // this will go and fetch some properties from the server
				queryItemPropertiesLoaded = _QueryItemProperties.loadJSONXMLAttribute(_dataItemOrSubType);
			}
		}	
		return queryItemPropertiesLoaded;
	}


	/**
	 * This allows the ItemType to be explicitly overridden.
	 * 
	 * @param itemType
	 */
	public void setItemType(ItemType itemType) {
		_itemType = itemType;
	}


	/**
	 * This method determines the item type (using high level properties and any available true metadata).
	 * If the item cannot be determined locally then it will be evaluated remotely.
	 *  
	 * @return The item type (which is also stored locally for future reference).
	 * @throws ActionException 
	 */
	public ItemType evaluate() throws ActionException {
		
		// Start out by attempting to confirm this at a high level. For the most part, this will be reliable...
		if ( evaluateHighLevelSpecTypes() ) {
			return getItemType();
		}
		else if ( _queryItemExpression != null ) {
			
			// Marked locally as an aggregate first. Without a server this local guess is the
			// result; with one, the requests below may refine it.
			if ( isKnownAggregateForm() ) {
				_itemType = ItemType.numeric;
				_numericSubType = NumericSubType.aggregate;
			}
			
			if ( getEnv().hasNorbeviaServiceInterface() ) {
				if ( confirmIsNumeric() == false ) {
					confirmIsSet();
				}
				// else the type will have been evaluated as part of the standard request
			}				
			return _itemType;
		}
		// No expression text at all leaves the type unknown and makes no request.
		return ItemType.unknown; // if there is a totally missing expression node -- we don't know anything about the item type.
	}
	
	/**
	 * List of element names that should be identified as set types when the element node name is known directly and
	 * encapsulated directly by a query item.
	 */
	private static HashSet<String> _queryItemSetTypes = new HashSet<String>();
	
	static {
		_queryItemSetTypes = new HashSet<String>();
		_queryItemSetTypes.add("dataItemSet");
		_queryItemSetTypes.add("dataItemSetExpression");
		_queryItemSetTypes.add("dataItemSetExpression");
		_queryItemSetTypes.add("dataItemChildrenSet");
		_queryItemSetTypes.add("dataItemLevelSet");
		_queryItemSetTypes.add("dataItemHierarchySet");
		_queryItemSetTypes.add("dataItemNamedSet");
		_queryItemSetTypes.add("dataItemMemberSet");
	}
	
	/**
	 * Do we know that this item, based on a high level inspection of its element name, is a set?
	 * 
	 * @param item	Item to be examined.
	 * @return	True if the element name of this item is one of the known set types.
	 */
	public static boolean isHighLevelSetType(Element item) {
		// Null-safe; the match is on the exact element name.
		return ( item != null ) && _queryItemSetTypes.contains(item.getName());
	}
	
	/**
	 * Is this a measure object, based on its element name?
	 * 
	 * @param queryItem Query item element to examine.
	 * @return
	 */
	public static boolean isHighLevelMeasure(Element queryItem) {
		// The element must not be null, unlike in isHighLevelSetType.
		return "dataItemMeasure".equals(queryItem.getName()) || 
			   "dataItemCalculatedMeasure".equals(queryItem.getName()); 
	}
	
	/**
	 * Unlike isHighLevelMeasure, this also accepts calculated members and dimensional edge
	 * summaries.
	 */
	public static boolean isHighLevelSortReferenceItemType(Element basedOnQueryItem) {
		return ( basedOnQueryItem != null ) &&
			   ( "dataItemMeasure".equals(basedOnQueryItem.getName()) ||
				 "dataItemDimensionalEdgeSummary".equals(basedOnQueryItem.getName() ) ||
			     "dataItemCalculatedMember".equals(basedOnQueryItem.getName()) ||
			     "dataItemCalculatedMeasure".equals(basedOnQueryItem.getName() )
			   );			
	}
	
	/**
	 * This (local) method evaluates the item type from the element name of the query item alone.
	 * 
	 * @return  True if the element name identifies the item type. False if the element is a generic item
	 *         whose type cannot be determined from the spec alone.
	 */
	public boolean evaluateHighLevelSpecTypes() {
		// The order of checks matters only among names listed here; each branch initializes the
		// properties from the spec. An unrecognized name leaves _itemType and _numericSubType
		// untouched, so earlier values survive repeated calls.
		if ( isHighLevelMeasure(this._dataItemOrSubType) ) {
			_itemType = ItemType.numeric;
			_numericSubType = NumericSubType.measure;
			_QueryItemProperties.initialize(_dataItemOrSubType); // initializes memberUniqueName and usage if that is present in the spec
			return true;
		}
		else if ( "dataItemMember".equals(this._dataItemOrSubType.getName()) ) {
			_itemType = ItemType.member;
			_QueryItemProperties.initialize(_dataItemOrSubType); // initializes memberUniqueName and usage if that is present in the spec
			return true;
		}
		else if ( isHighLevelSetType(this._dataItemOrSubType)) {
			_itemType = ItemType.set;
			_QueryItemProperties.initialize(_dataItemOrSubType); // initializes memberUniqueName and usage if that is present in the spec
			return true;
		}
		else if ( "dataItemCalculatedMember".equals(this._dataItemOrSubType.getName()) ) {
			_itemType = ItemType.numeric;
			_QueryItemProperties.initialize(_dataItemOrSubType); // initializes memberUniqueName and usage if that is present in the spec
			
			// If we have a string expression written as an aggregate within a set then we know
			// that this is a calculated aggregate.
			if ( isKnownAggregateForm() ) {
				_numericSubType = NumericSubType.aggregate;
			}
			else {
				// It may still be used as an aggregate, so leave both possibilities open.
				_numericSubType = NumericSubType.calculationOrAggregate;
			}
			return true;
		}
		else if ( ( "dataItemEdgeSummary".equals(this._dataItemOrSubType.getName()) ) ||
			      ( "dataItemListSummary".equals(this._dataItemOrSubType.getName()) )
		    ) {
			_itemType = ItemType.numeric;
			_numericSubType = NumericSubType.aggregate;
			_QueryItemProperties.initialize(_dataItemOrSubType); // initializes memberUniqueName and usage if that is present in the spec
			return true;
		}
		else if ( "dataItemDimensionalEdgeSummary".equals(this._dataItemOrSubType.getName()) ) {
			_itemType = ItemType.numeric;
			_numericSubType = NumericSubType.aggregate;
			_QueryItemProperties.initialize(_dataItemOrSubType); // initializes memberUniqueName and usage if that is present in the spec
			return true;
		}
		else { // NOTE: The code does not know what this _dataItemOrSubType is and thus cannot offer parameters for _itemType or _numericSubType
		   return false;
		}
	}

	
	public QueryItemProperties getProperties() {
		return _QueryItemProperties;
	}
	

	public String getQueryItemExpression() {
		return _queryItemExpression;
	}
	
	private static boolean isKnownAggregateForm(Element queryItem) {
		if (queryItem != null ) {
			String expression = queryItem.elementText("expression");
			// Note: This lets you use mixed syntax like [set] within detail CurrentMeasure.
			if ( ( expression != null ) && (expression.toUpperCase(Locale.ROOT).matches("^\\s*.*(CURRENTMEASURE|\\[.*\\])\\s*WITHIN\\s*(SET|DETAIL)\\s*\\[.*$")) ) { // measure within set [blah]
				return true;
			}			
		}
		return false;
	}
	
	
	public boolean isKnownAggregateForm() {		
		return isKnownAggregateForm(_dataItemOrSubType);		
	}

	
	/**
	 * If the selected cell is a measure with a dimension, convert the dataItem to a calculated measure.
	 * 
	 * @param dataItem
	 * @param selectedCell
	 */
	public static boolean upgradeIfDataItemCalculatedMeasure(Element dataItem, SelectedCell selectedCell) {
		if ( ( "measure".equals(selectedCell.nodeUsage) ) && 
			 ( selectedCell.nodeDimensionUniqueName != null ) ) {
			
			// The element is renamed in place with its namespace kept, so later calls to
			// evaluateHighLevelSpecTypes see a measure. Each call appends another dmDimension, so
			// this is meant to run once per item.
			dataItem.setQName(DocumentHelper.createQName("dataItemCalculatedMeasure", dataItem.getNamespace()));
			Attribute aggregateAttr = dataItem.attribute("aggregate");
			if ( aggregateAttr != null ) {
				dataItem.remove(aggregateAttr);
			}			
			Attribute rollupAggregateAttr = dataItem.attribute("rollupAggregate"); // ah yes, there's that too...
			if ( rollupAggregateAttr != null ) {
				dataItem.remove(rollupAggregateAttr);
			}			
			Element dmDimension = dataItem.addElement("dmDimension");
			Element dun = dmDimension.addElement("DUN");
			dun.setText(selectedCell.nodeDimensionUniqueName);
			dmDimension.addElement("itemCaption"); // the caption is optional and left empty
			return true;
		}
		return false;
	}
	
	public boolean isKnownAggregateForm(String itemName) {
		if (_queryItemExpression != null) {
			String expression = _queryItemExpression.toUpperCase(Locale.ROOT);
			// Checks for an aggregate within a set that names the given item.
			if ( expression.matches("^\\s*.*(CURRENTMEASURE|\\[.*\\])\\s*WITHIN\\s*(SET|DETAIL)\\s*\\[" + Pattern.quote(itemName.toUpperCase(Locale.ROOT)) + "\\].*$") ) { // [search.product line] within set [blah]
				return true;
			}			
		}
		return false;		
	}


	public static boolean upgradeIfKnownAggregateItem(Element dataItem, SelectedCell selectedCell) {
		// Measures are handled by upgradeIfDataItemCalculatedMeasure instead; only non-measure
		// cells are considered here.
		if ( ( "measure".equals(selectedCell.nodeUsage) == false ) ) {
			return upgradeIfKnownAggregateItem(dataItem, selectedCell.nodeHierarchyUniqueName, selectedCell.nodeDimensionUniqueName);
		}
		return false;
	}

	public static boolean upgradeIfKnownAggregateItem(Element dataItem, String hierarchyUniqueName, String dimensionUniqueName) {
		// Only a plain dataItem is upgraded, and both unique names are required.
		if ( ( "dataItem".equals(dataItem.getName()) ) && ( dimensionUniqueName != null ) &&
			 ( hierarchyUniqueName != null ) ) {
			// Both the referenced item and the aggregate type are read from the expression. They
			// must be taken before the rename and before the expression is detached below.
			String knownAggregateItem = getKnownAggregateRDI(dataItem);
			if ( knownAggregateItem != null ) {
				String aggregateType = getKnownAggregateType(dataItem);
				if ( aggregateType != null ) {
					dataItem.setQName(DocumentHelper.createQName("dataItemDimensionalEdgeSummary", dataItem.getNamespace()));
					dataItem.addAttribute("refDataItem", knownAggregateItem);
					dataItem.addAttribute("aggregateMethod", aggregateType);
					Element dmDimension = dataItem.addElement("dmDimension");
					// dmDimension is added before dmHierarchy, so the children are appended in
					// that order.
					Element dmHierarchy = dataItem.addElement("dmHierarchy");
					Element hun = dmHierarchy.addElement("HUN");
					hun.setText(hierarchyUniqueName);
					Element dun = dmDimension.addElement("DUN");
					dun.setText(dimensionUniqueName);
					// Don't forget the optional item captions (which are not guaranteed to be useful)
					dmDimension.addElement("itemCaption");
					dmHierarchy.addElement("itemCaption");
					// The expression is replaced by the summary attributes above.
					dataItem.element("expression").detach();
					return true;
				}
			}			
		}
		return false;
	}
	/**
	 * Upgrade a dataItem aggregate using the hierarchy and dimension of the item it aggregates.
	 * @param dataItem
	 * @param query
	 * @return
	 */
	public static boolean upgradeIfKnownAggregateItem(Element dataItem, V5Query query) {
		if ( ( "dataItem".equals(dataItem.getName()) ) ) {
			String aggregateOfRDI = getKnownAggregateRDI(dataItem);
			if ( aggregateOfRDI != null ) {
				Element aggregateOfItem = query.findItem(aggregateOfRDI);
				// HUN and DUN come from the aggregated item, not from the aggregate itself.
				Element hun = (Element) V5X.selectSingleNode(aggregateOfItem,"//V5X//CHILD","dmHierarchy","HUN");
				Element dun = (Element) V5X.selectSingleNode(aggregateOfItem,"//V5X//CHILD","dmDimension","DUN");
				if ( ( hun != null ) && ( dun != null ) ) {
					return upgradeIfKnownAggregateItem(dataItem, hun.getText(), dun.getText());
				}
			}
		}
		return false;
	}

	public static String getKnownAggregateRDI(Element dataItem) {		
		String expression = dataItem.elementText("expression");
		if ( expression != null ) {
			String aggregateType = getKnownAggregateType(dataItem);
			if ( aggregateType != null ) {
				String pattern1Str = "^\\s*.*(CURRENTMEASURE|\\[.*\\])\\s*WITHIN\\s*(SET|DETAIL)\\s*\\[";
				Pattern pattern1 = Pattern.compile(pattern1Str, Pattern.CASE_INSENSITIVE);		
				Matcher cmwdMatcher = pattern1.matcher(expression);
				if (cmwdMatcher.find()) { // check for a match with our pattern
					int endOfPattern = cmwdMatcher.end();						
					// The match is made case-insensitively on the original expression, so the
					// offset applies to it directly. Greedy ".*" makes the match end at the last "WITHIN SET [" or
					// "WITHIN DETAIL [" in the expression.
					expression = expression.substring(endOfPattern);
					int lastRBrac = expression.lastIndexOf("]");
					if ( lastRBrac > 1 ) {
						Element querySelection= (Element)dataItem.getParent();
						// For "total([Revenue] within set [Product line])" the remainder is
						// "Product line])". Its last ']' is at index 12, so rdiName is "Product
						// line". Requiring lastRBrac > 1 rejects names shorter than two
						// characters.
						String rdiName = expression.substring(0, lastRBrac);
						// The name is returned only if an item with that name exists under the
						// parent element. A well-formed expression that names a missing item still
						// yields null.
						Element rdiItem = (Element)V5X.selectSingleNode(querySelection, "//V5X//CHILD", "//V5X//CHILDATTR", "name", rdiName);
						if ( rdiItem != null ) {
							return rdiName;
						}
					}
				}
			}
		}
		return null;
	}

	public static String getKnownAggregateType(Element dataItem) {
		if ( isKnownAggregateForm(dataItem) ) {
			String origExpression = dataItem.elementText("expression");
			if ( origExpression != null) {
				// Only these aggregate function names are recognized.
				String pattern1Str = "^\\s*(total|aggregate|summary|minimum|maximum|average)";
				Pattern pattern1 = Pattern.compile(pattern1Str);
				String expression = origExpression.toLowerCase(Locale.ROOT);
				Matcher cmwdMatcher = pattern1.matcher(expression);
				if (cmwdMatcher.find() && ( cmwdMatcher.start() == 0 ) ) { // check for a match with our pattern (and look for the match at the beginning of the string leaving whitespace only)
					int endOfPattern = cmwdMatcher.end();						
					return expression.substring(0, endOfPattern).trim();
				}
			}
		}
		return null;
		
	}

	
	/**
	 * Test to see if the value of the expression is a fully qualified model space item (like
	 *   [namespace].[dimension] -> [namespace].[dimension] );
	 * 
	 * @param expression
	 * @return
	 */
	public static boolean isKnownMunForm(String expression) {
		if ( expression != null ) {
			// Exactly one "->" is allowed, and whitespace around it is not trimmed. For example,
			// "[ns].[dim].[hier]->:[ns].[hier]" passes, but "[ns].[dim].[hier] -> [ns].[hier]"
			// fails because the left side ends in a space.
			String[] munSide = expression.split("->");
			if (( munSide.length == 2) ) {
				if ( munSide[1].startsWith(":") ) {
					// Strip a leading ':' from the right hand side (as in mun:[namespace].[hierarchy])
					// before making our final check.
					munSide[1] = munSide[1].substring(1);
				}
									
				if ( isModelItemForm(munSide[0]) && // [namespace].[dimension].[hierarchy]
					 (munSide[1].length() > 1) )  { // more than just a : sign
					
					// The right side needs only one bracketed part once the colon is stripped.
					return isModelItemForm(munSide[1], 1); // [namespace]:[hierarchy]
				}				
			}
		}
		return false;
	}
	
	public boolean isKnownMunForm() {
		return isKnownMunForm(_queryItemExpression);
	}

	public static boolean canExpand(ItemType itemType) {
		// Only members and sets can be expanded.
		return ( itemType == ItemType.member ) || (itemType == ItemType.set)	;
	}

	/**
	 * Get the HUN from a dataItem.
	 * This one gets the HUN according the <dmHierarchy> element and
	 * falls back to the RAP_HUN attribute.
	 * 
	 * @param dataItem
	 * @return
	 */
	public static String getHun(Element dataItem) {
		// <dmHierarchy><HUN>
		String sHUN = null;
		Element hun = (Element) V5X.selectSingleNode(dataItem,"//V5X//CHILD","dmHierarchy","HUN");  
		if (hun != null ) {
			sHUN = hun.getText();
		}
		else {
			// Unlike getDun, a missing dmHierarchy falls back to the RAP_HUN attribute.
			sHUN = V5SpecHelper.getXMLAttribute(dataItem,"RAP_HUN");
		}
		return sHUN;
	}

	/**
	 * Get the DUN from a dataItem.
	 * 
	 */
	public static String getDun(Element dataItem) {
		// <dmDimension><DUN>
		String sDUN = null;
		Element dun = (Element) V5X.selectSingleNode(dataItem,"//V5X//CHILD","dmDimension","DUN");
		if (dun != null ) {
			sDUN = dun.getText();
		}
		return sDUN;
	}

	/**
	 * Determine the dimension name from the DUN
	 * in a dataItem or extendedDataItem.
	 * 
	 */
	public static String getDimensionName(Element extendedDataItem) {
		// In <DmDimension>
		
		String sDUN = null;
		Element dun = (Element) V5X.selectSingleNode(extendedDataItem,"//V5X//CHILD","dmDimension","DUN");		
		if (dun != null ) {
			sDUN = dun.getText();
			// "[Sales].[Products]" splits into "[Sales" and "Products]", so the dimension is
			// "Products" and the namespace below is "Sales". A DUN with more or fewer than two
			// parts, including empty text, gives null.
			String[] parts = sDUN.split("\\]\\.\\[");
			if ( parts.length == 2 ) // only sensible values...
				return parts[1].substring(0, parts[1].length()-1);
		}
		return null;
	}

	/**
	 * Determine the namespace name from the DUN
	 * in a dataItem or extendedDataItem.
	 * 
	 */
	public static String getNameSpace(Element dataItem) {
		// In <DmDimension>
		String sDUN = null;
		Element dun = (Element) V5X.selectSingleNode(dataItem,"//V5X//CHILD","dmDimension","DUN");		
		if (dun != null ) {
			sDUN = dun.getText();
			String[] parts = sDUN.split("\\]\\.\\[");
			if ( parts.length == 2 ) // only sensible values...
				return parts[0].substring(1);
		}

		return null;
	}




	/**
	 * Determine if the expression is simply a model path item or whether it is some
	 * expression that references a model path item somewhere within.
	 * 
	 * @param dataItemExpression
	 * @return
	 */
	public static boolean isModelItemForm(String dataItemExpression) {
		// A naive string-based check; at least a namespace, dimension and hierarchy are required.
		return isModelItemForm(dataItemExpression, 3);		
	}

	/**
	 * Determine if the dataItemExpression matches the format of model path item.
	 * 
	 * @param dataItemExpression Expression that is attributed to be contained within the query item.
	 * @param minParts Count of elements required in the split collection. This is generally 1 for the namespace then an
	 *        additional 1 for a dimension (only) and an additional 1 for a hierarchy(3)
	 * 
	 * @return
	 */
	private static boolean isModelItemForm(String dataItemExpression, int minParts) {
		if ( ( dataItemExpression != null ) && // we found an expression...
		     ( dataItemExpression.startsWith("[") && dataItemExpression.endsWith("]"))  ) { // that obeys basic format rules
			String[] parts = 
				dataItemExpression.substring(0, dataItemExpression.length()-1).split("\\]\\.\\[");
			if ( parts.length >= minParts ) {
				// look farther in to see if a part contains an unescaped right bracket.
				for (int i=0;i<parts.length;i++) {
					// Escaped "]]" pairs are removed first. Any ']' still left means a part
					// boundary was not "].[", so the expression is not a plain model path.
					String thisPart = parts[i].replaceAll("\\]\\]", "");
					if ( thisPart.contains("]") ) { 
						return false;
					}
				}
				return true;
			}			
		}
		return false;
	}
	
	/**
	 * Determine if the name can be changed dynamically. This will be true if the item is a
	 * set, measure or member, or a regular dataItem whose expression is a model item or MUN.
	 * 
	 * @param item
	 * @return
	 */
	public static boolean isNameLocalizable (Element item ) {
		// The item must not be null, because isHighLevelMeasure reads its name.
		if ( ( isHighLevelSetType(item ) ) ||
			 ( isHighLevelMeasure(item ) ) ||
			 ( "dataItemMember".equals(item.getName()) ) ) {
			return true;
		}
		else {
			// additionally, if it is a dataItem, it could still be an MUN or MDX expression
			if ( "dataItem".equals(item.getName()) ) {
				String expressionText = item.elementText("expression");
				// The expression is trimmed here, so surrounding whitespace does not defeat the
				// bracket checks.
				String dataItemExpression = expressionText != null ? expressionText.trim() : null;
				if ( dataItemExpression != null && // we found an expression...
					 dataItemExpression.startsWith("[") && dataItemExpression.endsWith("]") ) { // that obeys basic format rules
					if ( isModelItemForm(dataItemExpression, 3) ) {
						return true;
					}
					else if ( isKnownMunForm(dataItemExpression) ) {
						return true;
					}
						
				}								
			}
		}

		return false;
	}

}
