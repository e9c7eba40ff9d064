/*
 * Builds and runs a report request that fetches localized captions for data items and for MUN or
 * HUN values, then writes them back into the report spec as label_<locale> attributes. Callers may
 * first call initReferencedItems to limit which item names count and loadExisting to load stored
 * value translations, then call addToTranslationSet for each query; the inner TranslationSet
 * gathers items per query and per name, plus values that still lack a translation. execute calls
 * initializeRequest, which calls create to clone the queries and add crosstabs or singletons, then
 * sends the document with raw XML output, and processResponse fills _results.
 * applyResponseToReportSpec then labels the matching items and saves the translations.
 */
package com.norbevia.rap.actions.v5requestcreators;

import com.norbevia.rap.actions.ActionEnv;
import com.norbevia.rap.actions.v5spechelpers.RapServiceRequestManager;
import com.norbevia.rap.actions.v5spechelpers.V5Query;
import com.norbevia.rap.actions.v5spechelpers.V5QueryFilters;
import com.norbevia.rap.actions.v5spechelpers.V5QueryItem;
import com.norbevia.rap.actions.v5spechelpers.V5SpecHelper;
import com.norbevia.rap.actions.v5spechelpers.V5Translations;
import com.norbevia.rap.actions.v5spechelpers.V5X;
import com.norbevia.rap.controller.NorbeviaServiceOptions;
import com.norbevia.rap.controller.NorbeviaServiceResponse;
import com.norbevia.rap.exceptions.ActionException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class V5LocalizeItemLabelsRequest extends V5ReportRequest
{
	//-----------------------------------------------------------------------------------------

	public V5LocalizeItemLabelsRequest( ActionEnv env, String expressionLocale )
	{
		super();
		_env = env;
		_expressionLocaleOfReport = expressionLocale;
		// Used as the crosstab name for item requests, and with the suffix _values as the name of
		// the value crosstab.
		_createdReportId = "LocalizedNames";		
	    // Value translations are held for the run locale; loadExisting fills this object and
	    // processResponse adds to it.
	    _translatedValues = new V5Translations( env.getLocale() );
	}
		
	//-----------------------------------------------------------------------------------------

	private String							_expressionLocaleOfReport = null;
	ActionEnv								_env = null;
	NorbeviaServiceOptions					_requestOptions = new NorbeviaServiceOptions();
	// There may be requests for names that we won't get back.
	// Use this set to record the item names requested so this discrepancy can be marked in the report specification.
	private HashSet<String>					_requestedDataItems = new HashSet<String>();
	/**
	 * Maps a requested item name, or a MUN/HUN value text, to the caption read from the response
	 * row's RawXML attribute.
	 */
	private HashMap<String,String>			_results = new HashMap<String,String>();	
    private V5Translations					_translatedValues = null;

	//-----------------------------------------------------------------------------------------
	// Names of the items referenced in the original report spec, so only those are translated.

	private HashSet<String> _referencedItems = null;

	//-----------------------------------------------------------------------------------------
	
	public void initReferencedItems( Document report )
	{
		// Once non-null, addToTranslationSet only considers items whose names are in this set; if
		// this method is never called, every localizable item is considered.
		_referencedItems = new HashSet<String>();

		// Every refDataItem attribute in the report, that is, the items that some element of the
		// spec points at.
		List<Element> allSpecReferences = V5X.selectNodes( report, "//V5X//ANYCHILD","//V5X//ATTR_DEFINED","refDataItem" );
		if( allSpecReferences.size() > 0 )
		{
			for( Element specRef : allSpecReferences )
	        {
	            _referencedItems.add( specRef.attributeValue("refDataItem") );
	        }
		}

	    // Items of the business insight query also count as referenced, even when no other element
	    // refers to them.
	    V5Query businessInsightQuery = V5Query.findBusinessInsightQuery( report, _env.getLocale() );
	    if( businessInsightQuery != null )
	    {
	    	Collection<Element> dataItemElements = businessInsightQuery.getItemList().getDataItemElements();
	    	if( dataItemElements.size() > 0 )
	    	{
				for( Element dataItem : dataItemElements )
		        {
					_referencedItems.add( dataItem.attributeValue("name" ) );
		        }
	    	}
	    }
	}
	
	//-----------------------------------------------------------------------------------------
	// This class is used internally to collect data item elements, e.g. those belonging to the same query
	
	class DataItems
	{
		public void addDataItem( Element dataItem ) { _dataItems.add( dataItem ); }
		public ArrayList<Element> getDataItems() { return _dataItems; }
		
		private ArrayList<Element> _dataItems = new ArrayList<Element>();
	}

	//-----------------------------------------------------------------------------------------
	// This class is used to track which data items within the same query have the same name but unique labels.
	
	class TranslationSet
	{
		/**
		 * Queues a data item unless it already has a label for the run locale, or has a custom
		 * label whose expression locale matches the run locale; in both cases the label it has
		 * already suits this locale.
		 */
		public void addItem( ActionEnv env, V5Query v5Query, Element dataItem )
		{
			if( _document == null )
			{
				// The first item added fixes the document that create clones the queries from.
				_document = dataItem.getDocument();
			}
	    	
	    	String labelProp = "label_" + env.getLocale();
	    	if( V5SpecHelper.getXMLAttribute( dataItem, labelProp ) == null )
	    	{
	    		String customLabel = dataItem.attributeValue("label");
	    		if( customLabel == null || !V5SpecHelper.compareLocales( env.getLocale(), V5SpecHelper.getExpressionLocale( dataItem), true ) )
	    		{
	    			addToQueryItemList( v5Query, dataItem );
	    			addToNameList( dataItem );
	    		}
	    	}	
		}

		public boolean hasItems() { return _dataItemsForName.size() > 0; }

		public Document getDocument() { return _document; }
		
		/**
		 * Only the first item seen with a given name goes into the query list, across all queries,
		 * because _dataItemsForName is checked before addToNameList records the item; later items
		 * with that name are still recorded by name, and markMatchingItems later labels every item
		 * with that name.
		 */
		private void addToQueryItemList( V5Query v5Query, Element dataItem )
	    {
			// don't add more than one item per name
	    	if( _dataItemsForName.get( dataItem.attributeValue("name") ) != null )
	    	{
	    		return;
	    	}
	    	
	    	DataItems dataItemsForQuery = _dataItemsForQuery.get( v5Query );
	    	if( dataItemsForQuery == null )
	    	{
	    		dataItemsForQuery = new DataItems();
	    		_dataItemsForQuery.put( v5Query, dataItemsForQuery );
	    	}
	    	dataItemsForQuery.addDataItem(dataItem);
	    }

	    private void addToNameList( Element dataItem )
	    {
	    	// Track all dataitems with the same name
	    	String dataItemName = dataItem.attributeValue("name");
	    	DataItems dataItemsForName = _dataItemsForName.get( dataItemName );
	    	if( dataItemsForName == null )
	    	{
	    		dataItemsForName = new DataItems();
	    		_dataItemsForName.put( dataItemName, dataItemsForName );
	    	}
	    	dataItemsForName.addDataItem(dataItem);
	    }

	    private Document _document = null;
		
		// Items with unique references but same name (names become key)
		protected HashMap<String,DataItems> _dataItemsForName = new HashMap<String,DataItems>();
		/**
		 * Per source query, the items to fetch from that query; create walks this map to build the
		 * request.
		 */
		protected HashMap<V5Query,DataItems> _dataItemsForQuery = new HashMap<V5Query,DataItems>();
		// MUN or HUN values that need to be translated, mapped to the expression used to fetch them
		protected HashMap<String,String> _valuesToBeTranslated = new HashMap<String,String>();
	}

	//-----------------------------------------------------------------------------------------

	private TranslationSet _translationSet = new TranslationSet();
		
	//-----------------------------------------------------------------------------------------
	
	public boolean hasItems()
	{
		return _translationSet.hasItems();
	}
	
	//-----------------------------------------------------------------------------------------

	public boolean hasValuesToBeTranslated()
	{
		return _translationSet._valuesToBeTranslated.size() > 0;
	}
	
	//-----------------------------------------------------------------------------------------
	
	public boolean translationRequired()
	{
		// Values alone are enough to need a request, even when no data item qualified.
		return _translationSet.hasItems() || hasValuesToBeTranslated();
	}
	
	//-----------------------------------------------------------------------------------------
	
	public void loadExisting( Document report )
	{
		// Values already translated here are skipped by addValuesToTranslationSet, so this must
		// run before addToTranslationSet for those values to be left out of the request.
		_translatedValues.loadTranslations( report );
	}

	//-----------------------------------------------------------------------------------------

	public void addToTranslationSet( V5Query v5Query )
	{
		// if the report is being run in the same locale as the locale used to specify the report
		// the localized names aren't needed unless the report is marked with non-native locale edits
		if( V5SpecHelper.compareLocales( _env.getLocale(), _expressionLocaleOfReport, true )
		&&  (V5SpecHelper.getXMLAttribute(v5Query.getQueryElement().getDocument(), "RAP_NonNativeLocaleEdits") == null) ) 
		{
			return;
		}
		
		Collection<Element> elementsToTranslate = v5Query.getItemList().getDataItemElements();

  		for( Element item : elementsToTranslate )
		{
  			// A null set means initReferencedItems was not called, so no name filter applies.
  			if(_referencedItems == null|| _referencedItems.contains( item.attributeValue("name")) )
  			{
				if( V5QueryItem.isNameLocalizable(item) )
				{
					_translationSet.addItem(_env, v5Query, item );
				}
  			}
		}
  		
  		// add values that need to be translated
  		addValuesToTranslationSet( v5Query, "MUN" );
  		addValuesToTranslationSet( v5Query, "HUN" );		
	}

	//-----------------------------------------------------------------------------------------

	private void addValuesToTranslationSet( V5Query v5Query, String valueType )
	{
  		// Collects the MUN or HUN elements found under the query's contextSlice or setSorting
  		// elements.
  		List<Element> munvalues = V5X.selectNodes( v5Query.getQueryElement(), "contextSlice", "//V5X//OR", "setSorting", valueType );
  		if( munvalues != null )
  		{
  			for( Element value : munvalues )
  			{
  				String valueStr = value.getText();
				// A MUN is fetched as itself; a HUN is fetched as the root members of its
				// hierarchy, so a HUN with text X gives the expression rootMembers(X).
				String expressionStr = "MUN".equals(valueType) ? valueStr : "rootMembers(" + valueStr + ")";
				// Values already translated, whether from loadExisting or an earlier response, are
				// not requested again; a repeated value collapses into one map entry.
				if( ! _translatedValues.hasTranslation(valueStr) )
				{
					// Sets the document here too, so create has one to clone even when only values
					// were queued.
					if( _translationSet._document == null )
					{
						_translationSet._document = v5Query.getQueryElement().getDocument();
					}
  					_translationSet._valuesToBeTranslated.put( valueStr, expressionStr );
  				}
  			}
  		}
	}

	//-----------------------------------------------------------------------------------------

	public HashMap<String,String> getResults()
	{
		return _results;
	}
	
	//-----------------------------------------------------------------------------------------

	public void disableFilters()
	{
		V5QueryFilters.disableFilters( getDocument().getRootElement() );
	}

	//-----------------------------------------------------------------------------------------

	@Override
	public void create() throws ActionException
	{
		// With nothing queued there is no request to build, and possibly no document to clone.
		if( !translationRequired() )
		{
			return;
		}

		Element targetReport = cloneReportQueries( _translationSet.getDocument() );
		Element targetPageBodyContents = createBasicReportPageContents( "LocalizedItemsRequestPage" );
		
		// Dynamic data filters are stripped from the cloned queries and filters are disabled on
		// the whole request document before any output is added.
		V5SpecHelper.removeAllDynamicDataFilters( targetReport.getDocument().getRootElement() );
		
		disableFilters();
		
		// Set sorting elements in each cloned query's selection are detached before any crosstab
		// is built.
		List<Element> setSortingElements = V5X.selectNodes( targetReport, "//V5X//CHILD", "queries","query","selection","//V5X//ANY","setSorting");
		if( setSortingElements != null )
		{
			for( Element setSortingElement : setSortingElements )
			{
				setSortingElement.detach();
			}
		}
		

		// handle values first, in their own query and crosstab
		if( _translationSet._valuesToBeTranslated.size() > 0 )
		{
			V5Query v5ValuesQuery = new V5Query();
	    	// If the values query cannot be created, the values are skipped without an error.
	    	if( v5ValuesQuery.createNew( targetReport, "valuesQuery" ) )
	    	{
	    		Element newCrosstab = targetPageBodyContents.addElement( "crosstab" );
				newCrosstab.addAttribute( "name", _createdReportId + "_values" );
				newCrosstab.addAttribute( "refQuery", v5ValuesQuery.getQueryName() );
				Element crosstabAxis = newCrosstab.addElement( "crosstabRows" );
				for( Map.Entry<String, String> valueEntry : _translationSet._valuesToBeTranslated.entrySet() )
		        {
					// Each value text doubles as the data item name, so the response's refItem for
					// a value is the value itself; this is how processResponse can store it as a
					// value translation.
					String value = valueEntry.getKey();
		            String expression = valueEntry.getValue();
		            
		            // Add an item reference to the new query.
		    		v5ValuesQuery.getItemList().addDataItem( value, expression );
		    
					// Add a corresponding item to the crosstab axis
					Element newCrosstabNode = crosstabAxis.addElement( "crosstabNode" );
					Element newNodeMember = DocumentHelper.makeElement( newCrosstabNode, V5X.getMakeElementPath( "crosstabNodeMembers", "crosstabNodeMember" ) );
					newNodeMember.addAttribute( "refDataItem", value );
					// memberCaption makes the cell show the member's caption, which is the text
					// processResponse reads back.
					DocumentHelper.makeElement( newNodeMember, V5X.getMakeElementPath( "contents", "textItem", "dataSource", "memberCaption" ) );
		        }
	    	}
		}

		for( Map.Entry<V5Query, DataItems> DataItemsForQuery : _translationSet._dataItemsForQuery.entrySet() )
        {
			V5Query sourceV5Query = DataItemsForQuery.getKey();
			DataItems dataItemsForQuery = DataItemsForQuery.getValue();
			
			// Looks up the same-named query in the cloned report, so the edits below change the
			// request and not the source report.
			V5Query targetQuery = new V5Query( _env, targetReport, sourceV5Query.getQueryName() );
			
	    	for( Element item : dataItemsForQuery.getDataItems() )
	    	{
				String name = item.attributeValue("name");
				// Items missing from the cloned query are neither requested nor later marked as
				// missing.
				Element targetQueryItem = targetQuery.findItem( name );
				if( targetQueryItem != null )
				{
					// Recorded so applyResponseToReportSpec can give an empty label to items that
					// the response leaves out.
					_requestedDataItems.add( name );
					
					// Members, and high-level sets other than level sets, each get a crosstab of
					// their own that shows a member caption; every other item goes through
					// addSingleton.
					if( "dataItemMember".equals( item.getName() )
					|| ( V5QueryItem.isHighLevelSetType( item ) && !"dataItemLevelSet".equals( item.getName() ) ) )
					{
			    		Element newCrosstab = targetPageBodyContents.addElement( "crosstab" );
						newCrosstab.addAttribute( "name", _createdReportId );
						newCrosstab.addAttribute( "refQuery", sourceV5Query.getQueryName() );
						
						Element crosstabAxis = newCrosstab.addElement( "crosstabRows" );
						Element newCrosstabNode = crosstabAxis.addElement( "crosstabNode" );
						Element newNodeMember = DocumentHelper.makeElement( newCrosstabNode, V5X.getMakeElementPath( "crosstabNodeMembers", "crosstabNodeMember" ) );
						newNodeMember.addAttribute( "refDataItem", name );

						// In the case of an MUN or HUN, direct our query to focus on that instead of the root.
						Element munNode = V5X.selectSingleNode( item, "//V5X//CHILD", "dmMember", "MUN");
						Element hunNode = V5X.selectSingleNode( item, "//V5X//CHILD", "dmHierarchy", "HUN");
						if( !"dataItemMember".equals( item.getName() ) && (munNode != null || hunNode != null) )
						{
							// replace the existing item with one that only retrieves the specific MUN or the root members of the hierarchy
							targetQuery.getItemList().removeDataItem( targetQueryItem );
							// A member item keeps its expression; for a set, the MUN is preferred
							// when both a MUN and a HUN are present.
							targetQuery.getItemList().addDataItem( name, munNode == null ? "rootMembers(" + hunNode.getText() + ")" : munNode.getText() );
						}
						
						DocumentHelper.makeElement( newNodeMember, V5X.getMakeElementPath( "contents", "textItem", "dataSource", "memberCaption" ) );
					}
					else
					{
						addSingleton( targetPageBodyContents, _createdReportId, sourceV5Query.getQueryName(), name );
					}
				}
	    	}			
        }	
	}
	
	//-----------------------------------------------------------------------------------------
	
	public Document initializeRequest() throws ActionException
	{
		if( !translationRequired() )
		{
			return null;
		}
		
		create();
		
		// Raw XML output is what processResponse parses, as OTI rows carrying refItem and RawXML
		// attributes.
		_requestOptions.addOption( "run.outputFormat", "rawXML" );
		_requestOptions.addOption( "run.verticalElements", "0" );
		_requestOptions.addOption( "run.selectionBasedFeatures", "false" );
		
		return getDocument();
	}
	
	//-----------------------------------------------------------------------------------------

	public boolean execute( RapServiceRequestManager rapServiceRequestMgr ) throws ActionException
	{
		// Returns false when there is no manager, when no translation is needed, or when the
		// response or its DOM value is null.
		if( rapServiceRequestMgr != null )
		{
			Document requestDoc = initializeRequest();
			if( requestDoc != null )
			{
				return processResponse( rapServiceRequestMgr.runReportSpecification( requestDoc.asXML(), _requestOptions ) );
			}
		}
		return false;
	}
	
	//-----------------------------------------------------------------------------------------

	public boolean processResponse( NorbeviaServiceResponse response )
	{
		if( response == null || response.getDOMValue() == null )
		{
			return false;
		}

		// Reads every OTI row under the output's OTD and LIST elements; rows without a refItem
		// attribute are ignored.
		List<Element> outputRows = V5X.selectNodes( response.getDOMValue(), "OTD", "//V5X//OR", "LIST", "OTI" );
		for( Element row : outputRows )
       	{
			String nonLocalizedName = row.attributeValue( "refItem" );
			if( nonLocalizedName != null )
			{
				String localizedName = row.attributeValue( "RawXML" );
				_results.put( nonLocalizedName, localizedName );
				// Also stored as a translation, so a later request skips the same value and
				// saveTranslations writes it out.
				_translatedValues.put( nonLocalizedName, localizedName );
			}
       	}

		return true;
	}
	
	//-----------------------------------------------------------------------------------------
	
	public void applyResponseToReportSpec( Document report )
	{
		// Requested items absent from the response get an empty label for the run locale, which
		// marks them as asked for but not returned.
		for( String requestedItem : _requestedDataItems )
		{
			if( _results.get(requestedItem) == null )
			{
				markMatchingItems( report, requestedItem, "" );
			}
		}
		
		for( Map.Entry<String, String> resultsEntry : _results.entrySet() )
		{
			markMatchingItems( report, resultsEntry.getKey(), resultsEntry.getValue() );
		}
		
		// Writes the value translations, including those added by processResponse, into the
		// report.
		_translatedValues.saveTranslations( report );
	}
	
	//-----------------------------------------------------------------------------------------
	
	private void markMatchingItems( Document report, String name, String translatedLabel )
	{
    	String labelProp = "label_" + _env.getLocale();
		// Matches every element in any query's selection whose name attribute equals the given
		// name, so all same-named items across queries get the same label.
		List<Element> matches = V5X.selectNodes( report.getRootElement(), "//V5X//CHILD","queries","query","selection","//V5X//ANYCHILD","//V5X//ATTR","name",name );
		if( matches.size() > 0 )
		{
			for( Element item : matches )
			{
				V5SpecHelper.setXMLAttribute( item, labelProp, translatedLabel, "no" );
			}
		}
	}
	
	//-----------------------------------------------------------------------------------------

}
