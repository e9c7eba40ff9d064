/*
 * Looks up the first child of a member through a metadata (MA) query and returns its unique name
 * and caption. requestMemberInfo logs a timing event, checks that every needed input is present,
 * builds the request with the inherited builder from the xml-encoded report model path and start
 * member, runs it through the service request manager and parses the XML reply. A missing input, a
 * null reply or a reply without a nested member gives a MemberInfo of two empty strings, never
 * null.
 */
package com.norbevia.rap.actions.mahelpers;

import com.norbevia.rap.actions.v5spechelpers.MemberInfo;
import com.norbevia.rap.actions.v5spechelpers.RapServiceRequestManager;
import com.norbevia.rap.exceptions.NorbeviaServiceRequestException;
import com.norbevia.rap.utility.XMLUtility;

import org.dom4j.Element;

public class MAMemberChildInfoRequest extends MetaDataRequestBuilder {

	/**
	 * Unique name of the member whose children are wanted; it goes into both the request and the
	 * timing label.
	 */
	private String startAt;
	private RapServiceRequestManager rapServiceRequestManager;

    public MAMemberChildInfoRequest (RapServiceRequestManager inRapServiceRequestManager, String inStartAt) {
    	startAt =inStartAt;
    	rapServiceRequestManager=inRapServiceRequestManager;
    }

    private MemberInfo parseMemberInfoRequestResponse (Element result) {
    	if (result == null) {
    		return new MemberInfo("",""); }

    	// Pick the first child member if there are multiple...
    	Element rowElement = (Element) result.selectSingleNode(".//*[local-name()='member']//*[local-name()='member']");
    	// The XPath matches a member inside another member, so only child rows count, and
    	// selectSingleNode keeps just the first in document order.
    	if (rowElement == null) {
    		return new MemberInfo("",""); }

    	// If the attribute is absent, dom4j returns null, so the MemberInfo can hold null fields.
    	String mun = rowElement.attributeValue("memberUniqueName");
    	String memberCaption = rowElement.attributeValue("memberCaption");
    	MemberInfo memberInfo = new MemberInfo(mun,memberCaption);
    	return memberInfo;
    }

    public MemberInfo requestMemberInfo() throws NorbeviaServiceRequestException {

    	// log events for actual MA requests
    	if (rapServiceRequestManager != null && rapServiceRequestManager.getActionEnv()!= null) {
    		// This runs before the parameter check, so a request that is later skipped is still
    		// timed.
    		rapServiceRequestManager.getActionEnv().addEventTiming("MAMemberChildInfoRequest: " + startAt , "2");
    	}

    	// check for empty parameters
    	if (isParametersNull()) {
    		return new MemberInfo("","");
    	}

    	String modelPath= rapServiceRequestManager.getActionEnv().getRAPReport().getModelPath();
    	String locale = rapServiceRequestManager.getActionEnv().getLocale();
   	    String mun = startAt;

   	    // Retrieve the children of the member...
   	    String request = buildMetaDataRequestWithPath(XMLUtility.xmlencode(modelPath),
						   	   						  XMLUtility.xmlencode(mun),
						   	   						  2,
						   	   						  locale,
						   	   						  1,
						   	   						  MetaDataRequestBuilder.getPropertyMemberchildrenSimple());
   	    Element result = rapServiceRequestManager.executeMAQuery(request,null);
   	    return parseMemberInfoRequestResponse(result);
    }

    /**
     * Check that locale, modelPath, startAt are not empty
     * @return true if any of them is missing
     */
    private boolean isParametersNull() {
    	// The checks run in this order so that each getter is called only on a non-null receiver;
    	// only null counts as missing, so an empty startAt still passes.
    	if ( rapServiceRequestManager==null
    			|| rapServiceRequestManager.getActionEnv()==null
    			|| rapServiceRequestManager.getActionEnv().getLocale()==null
    			|| rapServiceRequestManager.getActionEnv().getRAPReport()==null
    			|| rapServiceRequestManager.getActionEnv().getRAPReport().getModelPath()==null
    			|| startAt==null) {return true;}
    	else {
    		return false;
    	}
    }

}
