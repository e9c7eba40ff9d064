/*
 * Builds a request over one source query that lists, for each chosen item name, a static cell with
 * the name, a cell with the item's label and an empty cell, runs it with XML output, and maps each
 * name to its localized label. addItem must be called before execute, because create reads the
 * name list, and processResponse then walks the returned captions in that three-part order.
 */
package com.norbevia.rap.actions.v5requestcreators;

import com.norbevia.rap.actions.ActionEnv;
import com.norbevia.rap.actions.v5spechelpers.RapServiceRequestManager;
import com.norbevia.rap.actions.v5spechelpers.V5Query;
import com.norbevia.rap.actions.v5spechelpers.V5QueryFilters;
import com.norbevia.rap.actions.v5spechelpers.V5QueryItem;
import com.norbevia.rap.actions.v5spechelpers.V5SpecHelper;
import com.norbevia.rap.actions.v5spechelpers.V5X;
import com.norbevia.rap.controller.NorbeviaServiceOptions;
import com.norbevia.rap.controller.NorbeviaServiceResponse;
import com.norbevia.rap.exceptions.ActionException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class V5LocalizedNamesRequest extends V5ReportRequest
{
	
	//-----------------------------------------------------------------------------------------

	public V5LocalizedNamesRequest( ActionEnv env, V5Query v5Query )
	{
		super();
		_env = env;
		_sourceV5Query = v5Query;
		_createdReportId = "LocalizedNames";		
	}
	
	//-----------------------------------------------------------------------------------------
	
	ActionEnv								_env = null;
	/**
	 * Its document is cloned by create, and addItem checks names against its items.
	 */
	V5Query									_sourceV5Query = null;
	NorbeviaServiceOptions					_requestOptions = new NorbeviaServiceOptions(); 
	private List<String>					_itemNameList = new ArrayList<String>();
	private HashMap<String,String>			_results = new HashMap<String,String>();	

	//-----------------------------------------------------------------------------------------

	public void addItem( String name )
	{
		// only localizable names are fair game
		Element itemElement = _sourceV5Query.findItem( name );
		// Names that the query lacks, or that are not localizable, are dropped without an error;
		// duplicates are kept and produce duplicate rows.
		if( itemElement != null && V5QueryItem.isNameLocalizable( itemElement ) )
		{
			_itemNameList.add( name );
		}
	}

	//-----------------------------------------------------------------------------------------

	public boolean hasItems()
	{
		return _itemNameList.size() > 0;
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

		// Builds the request from the source query's whole document, then strips dynamic data
		// filters and disables filters before adding the crosstab.
		Element targetReport = cloneReportQueries( _sourceV5Query.getQueryElement().getDocument() );
		Element targetPageBodyContents = createBasicReportPageContents( "LocalizedItemsRequestPage" );

		V5SpecHelper.removeAllDynamicDataFilters( targetReport.getDocument().getRootElement() );

		disableFilters();
		
		Element newCrosstab = targetPageBodyContents.addElement( "crosstab" );
		newCrosstab.addAttribute( "name", _createdReportId );
		newCrosstab.addAttribute( "refQuery", _sourceV5Query.getQueryName() );
		
		// add row items
		Element crosstabAxis = newCrosstab.addElement( "crosstabRows" );
		// Each name yields three row nodes: a spacer showing the name, a member node showing the
		// item's label, and an empty spacer; processResponse relies on this order to pair names
		// with labels.
		for( String name : _itemNameList )
		{
			Element newNameNode = crosstabAxis.addElement( "crosstabNode" );
			Element newName = DocumentHelper.makeElement( newNameNode, V5X.getMakeElementPath( "crosstabNodeMembers", "crosstabSpacer", "contents", "textItem", "dataSource", "staticValue"));
			newName.setText( name );
			
			Element newCrosstabNode = crosstabAxis.addElement( "crosstabNode" );
			Element newNodeMember = DocumentHelper.makeElement( newCrosstabNode, V5X.getMakeElementPath( "crosstabNodeMembers", "crosstabNodeMember" ) );
			newNodeMember.addAttribute( "refDataItem", name );

			Element dataItemLabel = DocumentHelper.makeElement( newNodeMember, V5X.getMakeElementPath( "contents", "textItem", "dataSource", "dataItemLabel" ) );
			dataItemLabel.addAttribute( "refDataItem", name );
			
			Element newSpacerNode = crosstabAxis.addElement( "crosstabNode" );
			// The empty static value is the separator that tells processResponse a group has
			// ended.
			DocumentHelper.makeElement( newSpacerNode, V5X.getMakeElementPath( "crosstabNodeMembers", "crosstabSpacer", "contents", "textItem", "dataSource", "staticValue"));
		}
	}
	
	
	//-----------------------------------------------------------------------------------------
	
	public Document initializeRequest() throws ActionException
	{
		// Builds even when no name was added, which gives a crosstab with no rows.
		create();		
		_requestOptions.addOption( "run.outputFormat", "XML" );
		_requestOptions.addOption( "run.verticalElements", "0" );
		_requestOptions.addOption( "run.selectionBasedFeatures", "false" );
		_requestOptions.addOption( "asynch.primaryWaitThreshold", "0" );
		_requestOptions.addOption( "asynch.secondaryWaitThreshold", "0" );
		return getDocument();
	}
	
	//-----------------------------------------------------------------------------------------

	public boolean execute( RapServiceRequestManager rapServiceRequestMgr ) throws ActionException
	{
		// Returns false when the manager is null or when the response or its DOM value is null.
		if( rapServiceRequestMgr != null )
		{
			Document responseDoc = initializeRequest();
			if( responseDoc != null )
			{
				return processResponse( rapServiceRequestMgr.runReportSpecification( responseDoc.asXML(), _requestOptions ) );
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

		// Reads the caption elements under rows in document order.
		List<Element> outputRows = V5X.selectNodes( response.getDOMValue(), "rows", "caption" );
		String nonLocalizedName = null;
		String localizedName = null;
		for( Element row : outputRows )
       	{
			// The first caption of a group is taken as the name, later non-empty captions replace
			// the label so the last one wins, and an empty caption closes the group; for example,
			// captions Sales, Ventas and an empty one give Sales mapped to Ventas, while Sales
			// followed directly by an empty caption records nothing.
			if( nonLocalizedName == null )
			{
				nonLocalizedName = row.getText();
			}
			else if( "".equals(row.getText()) )
			{
				if( localizedName != null )
				{
					_results.put( nonLocalizedName, localizedName );					
				}
				localizedName = null;
				nonLocalizedName = null;
			}
			else
			{
				localizedName = row.getText();
			}
       	}

		// A trailing group with no closing empty caption is not recorded, yet the method still
		// reports success.
		return true;
	}
	
	//-----------------------------------------------------------------------------------------

}
