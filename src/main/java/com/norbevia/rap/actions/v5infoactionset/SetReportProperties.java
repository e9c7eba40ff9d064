/*
 * Runs the base action, sets the drill up/down flag on the report DOM, then switches the root
 * element's useStyleVersion attribute according to the useReportAuthoredStyles action argument.
 * When authored styles are not requested, the current value is saved in
 * RAP_originalUseStyleVersion (an empty string if the attribute was absent) and the attribute is
 * forced to "10". When they are requested, the value is restored from that backup and the backup
 * attribute is removed.
 */
package com.norbevia.rap.actions.v5infoactionset;

import com.norbevia.rap.actions.BaseAction;
import com.norbevia.rap.actions.v5spechelpers.V5SpecHelper;
import com.norbevia.rap.exceptions.ActionException;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;

public class SetReportProperties extends BaseAction 
{
	
	@Override
	public void apply(Document reportDoc, Element actionArgs) throws ActionException 
	{
		super.apply(reportDoc, actionArgs);
		
		
		V5SpecHelper.setDrillUpDownFlag(getRAPReport().getDOM());	
		
		processUseStyleVersion();
	}

	@Override
	public boolean doQueryForListSeparator()
	{
		return false;
	}
	
	private void processUseStyleVersion()
	{
		Element reportNode = this.getRAPReport().getDOM().getRootElement();
		
		Attribute useStyleVersionAttribute=reportNode.attribute("useStyleVersion");

		if (!this.ifUseReportAuthoredStyles()){
			 //This will create a backup for the original value of useStyleVersion
			 String sOriginalUseStyleVersion = V5SpecHelper.getXMLAttribute(reportNode, "RAP_originalUseStyleVersion");
			 // The backup is written only when none exists yet, so running this again keeps the
			 // first original value instead of recording the "10" set below.
			 if(sOriginalUseStyleVersion == null){

				 String useStyleVersionAttributeValue="";
			     if(useStyleVersionAttribute!=null)
			    	 useStyleVersionAttributeValue=useStyleVersionAttribute.getValue();
					 V5SpecHelper.setXMLAttribute(reportNode,"RAP_originalUseStyleVersion", useStyleVersionAttributeValue, "no");
				 }
				// Despite the indentation, this runs whenever authored styles are off, whether or
				// not a backup was just made.
				reportNode.addAttribute("useStyleVersion", "10");
		 }
		 else{
			 	String sOriginalUseStyleVersion = V5SpecHelper.getXMLAttribute(reportNode, "RAP_originalUseStyleVersion");
			 if (sOriginalUseStyleVersion != null){
				 // An empty backup means the report had no useStyleVersion attribute, so the
				 // attribute is removed rather than set to an empty value.
				 if (sOriginalUseStyleVersion.equals("")){
					 reportNode.remove(useStyleVersionAttribute);
				 }else{
						reportNode.addAttribute("useStyleVersion", sOriginalUseStyleVersion);
				 }
				 V5SpecHelper.removeXMLAttribute(reportNode,"RAP_originalUseStyleVersion");
			 }
		}
		
		
	}
	/**
	 * Relies on the "useReportAuthoredStyles" action argument.
	 * @return useAuthoredStyles.
	 */
	private boolean ifUseReportAuthoredStyles(){
		String booleanValue = getEnv().getActionArguments().getArgument("useReportAuthoredStyles");
		// Boolean.valueOf yields true only for "true" in any letter case, so a missing argument or
		// any other value counts as false.
		return 	Boolean.valueOf(booleanValue);
	}
}
