package com.norbevia.rap.actions.mahelpers;

import com.norbevia.rap.actions.v5spechelpers.MemberInfo;
import com.norbevia.rap.actions.v5spechelpers.RapServiceRequestManager;
import com.norbevia.rap.exceptions.NorbeviaServiceRequestException;
import com.norbevia.rap.utility.XMLUtility;

import org.dom4j.Element;

/**
 * Climbs level parents up from the member named by startAt and returns the unique name and caption
 * of that ancestor.
 */
public class MAMemberParentInfoRequest extends MetaDataRequestBuilder {

	private String startAt;
	private int level;
	private RapServiceRequestManager rapServiceRequestManager;

    public MAMemberParentInfoRequest (RapServiceRequestManager inRapServiceRequestManager, int inLevel, String inStartAt) {
    	startAt =inStartAt;
    	level = inLevel;
    	rapServiceRequestManager=inRapServiceRequestManager;
    }

    /**
     * If level is zero or less, the loop never runs and the result is startAt with an empty
     * caption. Otherwise it sends one parent query per level plus one caption query, so level 2
     * sends three queries.
     */
    public MemberInfo requestMemberInfo() throws NorbeviaServiceRequestException {

    	if (isParametersNull()) {
    		return new MemberInfo("","");
    	}

    	// What MM model?
    	String modelPath= rapServiceRequestManager.getActionEnv().getRAPReport().getModelPath();
    	String locale = rapServiceRequestManager.getActionEnv().getLocale();
    	String caption = "";
   	    String mun = startAt;

   	 // Walk up one parent per level, 1 based.
   	 for (int i = 1; i <= level; i++) {

   		 // get parentUniqueName
   		    String request = buildMetaDataRequestWithPath(XMLUtility.xmlencode(modelPath),
   				   	   		XMLUtility.xmlencode(mun),
   				   	   		1,
   				   			locale,
   				   			1,
   				   			MetaDataRequestBuilder.getPropertyMemberparentSimple());
		    // log events for actual MA requests
				if (rapServiceRequestManager.getActionEnv()!= null) {
					rapServiceRequestManager.getActionEnv().addEventTiming("MAMemberParentInfoRequest: level: " + i + startAt , "2");
				}

		    Element result = rapServiceRequestManager.executeMAQuery(request,null);
		    // A missing response or parentUniqueName gives an empty unique name and ends the walk.
		    // The caption query is only sent at the last level, so the caption stays "".
		    if (result==null) {
				   mun = "";
		    	   break;
		    }
		    mun = getParentPun(result);
		    if (mun==null) {
    		    mun = "";
    		    break;
		    }
	 	//   At the end, if we are there, retrieve the caption...
		   if (i==level) {
			   request = buildMetaDataRequestWithPath(XMLUtility.xmlencode(modelPath),
									   XMLUtility.xmlencode(mun), 
		   	   					1,
		   	   					locale,
		   	   					1,
		   	   					MetaDataRequestBuilder.getPropertyCaptionSimple());
			   // log events for actual MA requests
				if (rapServiceRequestManager.getActionEnv()!= null) {
					rapServiceRequestManager.getActionEnv().addEventTiming("MAMemberParentInfoRequest: Caption: level: " + i + startAt , "2");
				}
			   result = rapServiceRequestManager.executeMAQuery(request,null);
			   caption = getParentPunCaption(result);
			   // A missing caption clears the unique name. The caption itself stays null, not "".
			   if (caption==null) {
						mun = "";
			   }
		   }
	   }
	  MemberInfo memberInfo = new MemberInfo(mun,caption);
	  return memberInfo;
	}

	/**
	 * Return the parentUniqueName of the first member in the input metadata
	 * @param result
	 * @return the parent unique name, or null if there is none
	 */
	private String getParentPun(Element result) {
		if (result==null){
			return null;
		}
		// Takes the first member in document order. Returns null when there is none or it has no
		// parentUniqueName.
		Element rowElement = (Element) result.selectSingleNode(".//*[local-name()='member']");
		if (rowElement==null) {
			return null;
		}
		return rowElement.attributeValue("parentUniqueName");
	}

	/**
	 * Return the memberCaption of the first member in the input metadata
	 * @param result
	 * @return the member caption, or null if there is none
	 */
	private String getParentPunCaption(Element result) {

		if (result==null){
			return null;
		}
		Element rowElement = (Element) result.selectSingleNode(".//*[local-name()='member']");
		if (rowElement==null) {
			return null;
		}
		return rowElement.attributeValue("memberCaption");
	}

    /**
     * Check that locale, modelPath, startAt are not empty
     * @return true if any of them is missing
     */
    private boolean isParametersNull() {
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
