package com.norbevia.rap.actions.v5spechelpers;

import com.norbevia.rap.actions.ActionEnv;
import com.norbevia.rap.actions.mahelpers.MAMemberChildInfoRequest;
import com.norbevia.rap.actions.mahelpers.MAMemberParentInfoRequest;
import com.norbevia.rap.actions.v5requestcreators.V5LevelDepthRequest;
import com.norbevia.rap.actions.v5requestcreators.V5MemberInfoRequest;
import com.norbevia.rap.controller.NorbeviaServiceOptions;
import com.norbevia.rap.controller.NorbeviaServiceResponse;
import com.norbevia.rap.controller.IReportActionController;
import com.norbevia.rap.controller.ReportActionState;
import com.norbevia.rap.exceptions.ActionException;
import com.norbevia.rap.exceptions.NorbeviaServiceRequestException;
import com.norbevia.rap.utility.XMLUtility;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Runs report, get-parameters and metadata specifications through the controller's
 * NorbeviaServiceInterface, and builds member, ancestor, child and level-depth lookups on top of
 * them, consulting ReportActionState caches where the method does.
 */
public class RapServiceRequestManager
{
	private IReportActionController rapController = null;
	private ActionEnv actionEnv = null;
	public ActionEnv getActionEnv(){return this.actionEnv;}
	/**
	 * Filled on the first getListSeparator call and then reused for every later spec this instance
	 * builds, whichever document those specs come from.
	 */
	private String _cachedListSeparator = null;
	private JSONObject actionOptions = null;
	
	public RapServiceRequestManager(IReportActionController controller)
	{
		this.rapController = controller;
	}
	
	public RapServiceRequestManager(IReportActionController controller, ActionEnv actionEnv)
	{
		this.rapController = controller;
		this.actionEnv = actionEnv;
	}

	public RapServiceRequestManager(IReportActionController controller, ActionEnv actionEnv, JSONObject actionOptions)
	{
		this(controller, actionEnv);
		this.actionOptions = actionOptions;
	}

	private String getListSeparator(Element anyReportElement)
	{
		if (_cachedListSeparator == null)
		{
			_cachedListSeparator = V5SpecHelper.getListSeparator(anyReportElement.getDocument());
			// Falls back to a comma when the spec yields no separator, so generated expressions
			// always have one.
			_cachedListSeparator = (_cachedListSeparator != null) ? _cachedListSeparator : ",";
		}
		return _cachedListSeparator;
	}
	
	/**
	 * Execute the dm query represented by the v5 spec provided in the Element object
	 * @param reportSpec
	 * @return
	 * @throws NorbeviaServiceRequestException
	 */
	public Element executeQuery(Element reportSpec, NorbeviaServiceOptions options) 
			throws NorbeviaServiceRequestException
	{
		return executeQuery(reportSpec.asXML(), options);
	}

	/**
	 * Execute the dm query represented by the v5 spec provided in the Document object
	 * @param reportSpec
	 * @return
	 * @throws NorbeviaServiceRequestException
	 */
	public Element executeQuery(Document reportSpec, NorbeviaServiceOptions options) throws NorbeviaServiceRequestException
	{
		return executeQuery(reportSpec.getRootElement(),options);
	}

	/**
	 * Execute the dm query represented by the v5 spec provided in the Element object
	 * @param reportSpec
	 * @return
	 * @throws NorbeviaServiceRequestException
	 */
	public Element executeQuery(Element reportSpec) throws NorbeviaServiceRequestException
	{
		return executeQuery(reportSpec, null);
	}

	/**
	 * Execute the dm query represented by the v5 spec provided in the Document object
	 * @param reportSpec
	 * @return
	 * @throws NorbeviaServiceRequestException
	 */
	public Element executeQuery(Document reportSpec) throws NorbeviaServiceRequestException
	{
		return executeQuery(reportSpec, null);
	}
	
	/**
	 * Shared by both metadata entry points; fails with NorbeviaServiceRequestException when there is
	 * no controller or it has no service interface.
	 */
	private NorbeviaServiceResponse _executeMAQuery(String metadataSpec, NorbeviaServiceOptions options) throws NorbeviaServiceRequestException
	{
		if (this.rapController == null || this.rapController.getNorbeviaServiceInterface() == null)
			throw new NorbeviaServiceRequestException("Could not find an object implementing NorbeviaServiceInterface set on the controller");

		NorbeviaServiceResponse response = this.rapController.getNorbeviaServiceInterface()
							.runMetadataSpecification(metadataSpec, options);
		return response; 		
	}
	
	/**
	 * Get a metadataAuthoring node
	 * @param metadataSpec
	 * @param options
	 * @return
	 * @throws NorbeviaServiceRequestException
	 */
	public Element executeMAQuery(String metadataSpec, NorbeviaServiceOptions options) throws NorbeviaServiceRequestException
	{
		NorbeviaServiceResponse response = _executeMAQuery(metadataSpec, options);
		return response.getDOMValue(); 		
	}
	
	/**
     * Get a set of metadataAuthoring nodes
	 * @param metadataSpec
	 * @param options
	 * @return
	 * @throws NorbeviaServiceRequestException
	 */
	public ArrayList<Element> executeMAQuerySet(String metadataSpec, NorbeviaServiceOptions options) throws NorbeviaServiceRequestException
	{
		NorbeviaServiceResponse response = _executeMAQuery(metadataSpec, options);
		return response.getDOMValues(); 		
	}
	
	/**
	 * Execute the dm query represented by the spec provided in a string
	 * @param reportSpec
	 * @return
	 * @throws NorbeviaServiceRequestException
	 */
	public Element executeQuery(String reportSpec, NorbeviaServiceOptions options) throws NorbeviaServiceRequestException
	{
		if (this.rapController == null || this.rapController.getNorbeviaServiceInterface() == null)
			throw new NorbeviaServiceRequestException("Could not find an object implementing NorbeviaServiceInterface set on the controller");

		NorbeviaServiceResponse response = this.rapController.getNorbeviaServiceInterface()
				.runReportSpecification(reportSpec, options);
		// A null service response becomes a null Element rather than an exception.
		return (response!=null)?response.getDOMValue(): null; 		
	}
	
	/**
	 * Runs a report spec and returns the whole service response, similar to the ExecuteQuery above
	 * @param reportSpec
	 * @return
	 * @throws NorbeviaServiceRequestException
	 */
	public NorbeviaServiceResponse runReportSpecification(String reportSpec, NorbeviaServiceOptions options) throws NorbeviaServiceRequestException
	{
		if (this.rapController == null || this.rapController.getNorbeviaServiceInterface() == null)
			throw new NorbeviaServiceRequestException("Could not find an object implementing NorbeviaServiceInterface set on the controller");

		NorbeviaServiceResponse response = this.rapController.getNorbeviaServiceInterface()
												.runReportSpecification(reportSpec, options);
		return response;
	}

	/**
	 * Runs a get-parameters spec and returns the whole service response
	 * @param reportSpec
	 * @return
	 * @throws NorbeviaServiceRequestException
	 */
	public NorbeviaServiceResponse runGetParametersSpecification(String reportSpec, NorbeviaServiceOptions options) throws NorbeviaServiceRequestException
	{
		if (this.rapController == null || this.rapController.getNorbeviaServiceInterface() == null)
			throw new NorbeviaServiceRequestException("Could not find an object implementing NorbeviaServiceInterface set on the controller");

		NorbeviaServiceResponse response = this.rapController.getNorbeviaServiceInterface()
												.runGetParametersSpecification(reportSpec, options);
		return response;
	}
	
	/**
	 * Execute the dm query represented by the spec provided in a string
	 * @param reportSpec
	 * @return
	 * @throws NorbeviaServiceRequestException
	 */
	public Element executeQuery(String reportSpec) throws NorbeviaServiceRequestException
	{
		return executeQuery(reportSpec, null);		
	}
	
	// Helper methods for some dimensional expression
	/**
	 * Generate and execute an ancestor request for the given levelDepth relative to the mun reference
	 * @param originalQuery
	 * @param mun
	 * @param levelDepth
	 * @return
	 * @throws NorbeviaServiceRequestException
	 * @throws ActionException
	 */
	public MemberInfo getAncestorInfo(V5Query originalQuery, String mun, int levelDepth) 
			throws NorbeviaServiceRequestException, ActionException
	{
		V5Query query = createQueryWithoutFilters(originalQuery);
		String listSeparator = getListSeparator(originalQuery.getQueryElement());

		// A children(...) set is narrowed to its first member, e.g. "children(m)" becomes
		// "item(children(m),0)" with a comma separator, so the state cache and the ancestor
		// expression see a single member.
		if (mun.startsWith("children("))
			mun = "item(" + mun + listSeparator + "0)";
		
		MemberInfo memberInfo = null;
		
		// The state cache is keyed by the narrowed mun and levelDepth and is checked before any
		// service call.
		memberInfo = this.rapController.getReportActionState()
				.getAncestorInfoFromState(mun, levelDepth);

		if (memberInfo == null)
		{
			if (this.rapController.getNorbeviaServiceInterface() == null)
				throw new NorbeviaServiceRequestException("Could not find an object implementing NorbeviaServiceInterface set on the controller");
			
			String maGetParent = "false";
			
			if (actionOptions != null)
				maGetParent = (String)actionOptions.get("useMAGetParentRequest");
			
			if ("true".equals(maGetParent))
			{
				memberInfo = executeMAParentInfoRequest(levelDepth, mun);
			}
			else
			{			
				memberInfo = executeMemberInfoRequest(query, V5LevelDepthRequest.getAncestorExpression(mun, levelDepth, listSeparator));
			}
	
			// Whatever came back is cached, including the empty MemberInfo the v5 path returns
			// when no row is found, so a miss is not retried for this mun and depth.
			this.rapController.getReportActionState()
					.addAncestorInfoToState(mun, levelDepth, memberInfo);
		}
		return memberInfo;
	}

	/**
	 * Generate and execute an ancestors request for noOfLevels levels, starting at startDepthLevel relative to the mun reference
	 * @param originalQuery
	 * @param mun
	 * @param startDepthLevel
	 * @param noOfLevels
	 * @return
	 * @throws NorbeviaServiceRequestException
	 * @throws ActionException
	 */
	public List<MemberInfo> getAncestorsInfo(V5Query originalQuery, String mun, int startDepthLevel, int noOfLevels) 
			throws NorbeviaServiceRequestException, ActionException
	{
		V5Query query = createQueryWithoutFilters(originalQuery);
		String listSeparator = getListSeparator(originalQuery.getQueryElement());

		if (mun.startsWith("children("))
			mun = "item(" + mun + listSeparator + "0)";
		
		// Unlike getAncestorInfo, this method neither reads nor fills the state cache.
		if (this.rapController.getNorbeviaServiceInterface() == null)
			throw new NorbeviaServiceRequestException("Could not find an object implementing NorbeviaServiceInterface set on the controller");
		
		// Builds one set of ancestor expressions. With startDepthLevel 1 and noOfLevels 3 it asks
		// for depths 1, 2 and 3: "set(a1,a2,a3)" with a comma separator.
		String expression = "set(";
		for(int i= 0; i<noOfLevels; i++)
		{
			if (i != 0 ) expression += listSeparator;
			expression += V5LevelDepthRequest.getAncestorExpression(mun, i+startDepthLevel, listSeparator);
		}
		expression += ")";
			
		List<MemberInfo> memberInfos = executeMemberInfosRequest(query, expression);
		if(memberInfos == null)
			return null;
		
		int noOfMemberInfos = memberInfos.size();
		// Short results are padded with copies of the last member. If 3 levels are requested and 2
		// come back, the second is copied once, giving a list of size 3.
		if (noOfMemberInfos < noOfLevels)
		{
			// pad the missing levels with the last returned (root) member
			for(int ancestorLevel= 0; ancestorLevel< noOfLevels-noOfMemberInfos; ancestorLevel++)
			{
				MemberInfo rootMemberInfo = memberInfos.get(noOfMemberInfos-1);
				MemberInfo memberInfo = new MemberInfo(rootMemberInfo.getMUN(),rootMemberInfo.getMemberCaption() );;
				memberInfos.add(memberInfo);
			}
		}
		return memberInfos;
	}

	private V5Query createQueryWithoutFilters(V5Query originalQuery)
	{
		// The whole document is cloned so that detaching filters below never changes the caller's
		// spec.
		V5Query query = new V5Query( (Element)((Document)(originalQuery.getQueryElement().getDocument().clone())).getRootElement(), originalQuery.getQueryName());

		// Filters are removed so that ancestor and child members are not dropped by the report's
		// own filtering.
		Element detailFilters = query.getQueryElement().element("detailFilters");
		if (detailFilters != null) detailFilters.detach();
		Element summaryFilters = query.getQueryElement().element("summaryFilters");
		if (summaryFilters != null) summaryFilters.detach();
		return query;
	}

	/**
	 * Generate and execute a v5 query to retrieve the first child of the given member reference
	 * @param query
	 * @param mun member reference
	 * @return
	 * @throws NorbeviaServiceRequestException
	 * @throws ActionException
	 */
	public MemberInfo getChildInfo(V5Query query, String mun) throws NorbeviaServiceRequestException, ActionException
	{
		// select the first child of the member
		String expression = "item(children(" + mun + ")" + getListSeparator(query.getQueryElement()) + "0)";		
		// As in getAncestorInfo, only the string "true" selects the metadata request. A missing
		// key keeps the first-child expression.
		String maGetChild = "false";
		
		if (actionOptions != null)
			maGetChild = (String)actionOptions.get("useMAGetChildRequest");
		
		if ("true".equals(maGetChild))
		{
			return executeMAChildInfoRequest(mun);
		}
		else
		{
			return executeMemberInfoRequest(query, expression);
		}
	}

	/**
	 * Generate and execute a v5 query to retrieve the mun and memCaption of the given member reference
	 * @param query
	 * @param mun member reference
	 * @return
	 * @throws NorbeviaServiceRequestException
	 * @throws ActionException
	 */
	public MemberInfo getMemberInfo(V5Query query, String mun) throws NorbeviaServiceRequestException, ActionException
	{
		String expression = "item(" + mun + getListSeparator(query.getQueryElement()) + "0)";		
		return executeMemberInfoRequest(query, expression);
	}

	/**
	 * Query if there are children of the given member reference, check ReportActionState's child info cache first
	 * @param query
	 * @param mun member reference
	 * @return
	 * @throws NorbeviaServiceRequestException
	 * @throws ActionException
	 */
	public boolean ifHasChild(V5Query query, String mun) throws NorbeviaServiceRequestException, ActionException
	{
		ReportActionState reportActionState = this.rapController.getReportActionState();
		Element cachedChild = reportActionState.getChildInfoFromCache(mun);
		// On a cache miss the child lookup runs once and its result is stored. A cached entry
		// without a hasChild attribute parses as false.
		if (cachedChild == null)
		{
			MemberInfo memberInfo = getChildInfo(query, mun);
			reportActionState.addChildInfoToState(mun, memberInfo);
			return memberInfo.isValid();
		}
		else
		{
			return Boolean.parseBoolean(cachedChild.attributeValue("hasChild"));
		}		
	}
	
	/**
	 * For the use of getLevelDepth method. Each level depth request counts up to this many ancestors;
	 * if the count reaches it, getLevelDepth iterates with one more query from the ancestor found.
	 */
	public static int BUCKET_SIZE = 5; 
	
	/**
	 * For each mun, calculate the level depth.
	 * @param query
	 * @param mun
	 * @return
	 * @throws NorbeviaServiceRequestException
	 * @throws ActionException
	 */
	public int getLevelDepth(V5Query query, String mun) throws NorbeviaServiceRequestException, ActionException
	{
		// Counting starts from the first member of the given reference (index 0).
		String queryExpression = "item(" + mun + getListSeparator(query.getQueryElement()) + " 0)";
		int depth = 0;
		int nodesInOneLevel = 0;
		do 
		{
			V5LevelDepthRequest depthRequest = new V5LevelDepthRequest(query, queryExpression, BUCKET_SIZE);
			depthRequest.create();
			Element result = executeQuery(depthRequest.getDocument(), null);
			if (result == null) return depth;
			Element rowElement = (Element)result.selectSingleNode(".//*[local-name()='row']");
			
			// A response with no row ends the count with the depth accumulated so far.
			if (rowElement == null) return depth;
			// sum the counts in the row to see if they reach BUCKET_SIZE
			List<Element> values = rowElement.elements();
			nodesInOneLevel = 0;
			
			for (Element value : values)
			{
				// Each cell is expected to hold an integer count; other text throws
				// NumberFormatException.
				nodesInOneLevel += Integer.parseInt(value.getText()); 
			}
			
			depth += nodesInOneLevel;
			
			// A round that counts exactly BUCKET_SIZE restarts from the ancestor BUCKET_SIZE
			// levels up. With rounds counting 5, 5 and 3, the depth is 13 after three queries.
			if (nodesInOneLevel == BUCKET_SIZE)
			{
				// get the ancestor BUCKET_SIZE levels up to continue counting from there
				MemberInfo memberInfo = getAncestorInfo(query, queryExpression, BUCKET_SIZE);
				// If that ancestor cannot be resolved, the depth counted so far is returned.
				if (memberInfo == null || !memberInfo.isValid())
					return depth;
				else
				{
					queryExpression = memberInfo.getMUN();
				}
			}
								
			// if this round reached BUCKET_SIZE, iterate again; otherwise stop
		} while (nodesInOneLevel >= BUCKET_SIZE);
		
		return depth;															
	}
	
	/**
	 * Submit a Member info request and parse the first returned row
	 * @param query
	 * @param expression
	 * @return
	 * @throws NorbeviaServiceRequestException
	 * @throws ActionException
	 */
	protected MemberInfo executeMemberInfoRequest(V5Query query,
			String expression) throws NorbeviaServiceRequestException,
			ActionException {
		
		// The timing label carries the full expression so that individual member lookups can be
		// told apart.
		if (actionEnv != null)
			actionEnv.addEventTiming("executeMemberInfoRequest: " + expression, "2");
		
		V5MemberInfoRequest memberInfoRequest = new V5MemberInfoRequest(
				query, expression);
		memberInfoRequest.create();
		
		Element result = executeQuery(memberInfoRequest.getDocument(), null);		
		
		// Never returns null; an empty or missing result becomes an empty MemberInfo.
		return parseMemberInfoRequestResponse(result);
	}
	
	protected MemberInfo executeMAChildInfoRequest(String mun) throws NorbeviaServiceRequestException, ActionException
	{
		MAMemberChildInfoRequest maMemberInfoRequest = new MAMemberChildInfoRequest(this, mun);
		return maMemberInfoRequest.requestMemberInfo();
	}
	
	protected MemberInfo executeMAParentInfoRequest(int level, String mun) throws NorbeviaServiceRequestException, ActionException
	{
		MAMemberParentInfoRequest maMemberInfoRequest = new MAMemberParentInfoRequest(this, level, mun);
		return maMemberInfoRequest.requestMemberInfo();
	}
	
	protected List<MemberInfo> executeMemberInfosRequest(V5Query query,
			String expression) throws NorbeviaServiceRequestException,
			ActionException {
		
		V5MemberInfoRequest memberInfoRequest = new V5MemberInfoRequest(
				query, expression);
		memberInfoRequest.create();
			
		Element result = executeQuery(memberInfoRequest.getDocument(), null);		
		
		if (result == null)
			return null;
		
		// Unlike the single-member variant, a missing result or no rows gives null. Otherwise
		// there is one MemberInfo per row, in row order.
		List<Element> rowElements = XMLUtility.selectNodes(result, ".//*[local-name()='row']");
		
		if (rowElements == null || rowElements.size() == 0)
			return null;
		
		List<MemberInfo> memberInfos = new ArrayList<MemberInfo>();
		
		for(Element rowElement: rowElements)
		{
			List valueList = rowElement.elements();
			MemberInfo memberInfo = new MemberInfo(((Element)valueList.get(0)).getText(),
					((Element)valueList.get(1)).getText());
			memberInfos.add(memberInfo);
		}
		
		return memberInfos;
	}
	
	private MemberInfo parseMemberInfoRequestResponse(Element result)
	{
		// An empty MemberInfo("", "") stands for "no member" so that callers can test isValid
		// instead of null.
		if (result == null)
			return new MemberInfo("", "");
		
		// select the row node anywhere below the returned node
		Element rowElement = (Element)result.selectSingleNode(".//*[local-name()='row']");	
		
		if (rowElement == null)
			return new MemberInfo("", "");
		
		List valueList = rowElement.elements();
		// Only the first row is read. Its first child element is taken as the MUN and its second
		// as the caption, so each row needs at least two children.
		MemberInfo memberInfo = new MemberInfo(((Element)valueList.get(0)).getText(), ((Element)valueList.get(1)).getText());
		return memberInfo;
	}
}
