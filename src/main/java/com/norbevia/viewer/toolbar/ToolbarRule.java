package com.norbevia.viewer.toolbar;

import com.norbevia.viewer.action.INorbeviaViewerActionResponse;
import com.norbevia.viewer.configuration.NorbeviaViewerBlacklist;
import com.norbevia.viewer.utility.IPFLogger;

import java.lang.reflect.Method;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * The default rule runs generic XML checks on an item. It then reflectively calls a public method
 * named name + ruleSuffix + "Rule" on the concrete class.
 */
public abstract class ToolbarRule{

    /* This method is intended to be overridden by a sub-class */
    public ToolbarItemStateEnum getState(INorbeviaViewerActionResponse actionResponse, Element toolbarItem){
        // Assume the toolbar item should be "enabled" unless a rule is found to prevent this.
        // In order to avoid using this method, subclasses override this method.    

        /*
         * This method goes through the checks/rules to disable/hide toolbar items.
         * The order of the rules in this method does matter.
         * If a toolbar item attribute hasStateRule="no" is specified, the state rule method is not invoked.
         * 
         */
    	if (toolbarItem != null ){
    		
    		/*
    		 * Check the capability attribute of the item in the toolbar XML. The item is hidden
    		 * unless the user has at least one of the listed capabilities.
    		 * 
    		 */

    		if (toolbarItem.attribute("capability") != null){
                // capability is a space-separated list, and a match on any one entry keeps the
                // item.
                boolean capabilityMatch = false;
                String capabilityAtt = toolbarItem.attribute("capability").getStringValue();
                String[] capabilities = capabilityAtt.split(" ");
                for (int i = 0; i < capabilities.length; i++){
                	if (actionResponse.getCapabilities().hasCapability(capabilities[i])){
                		capabilityMatch = true;
                		break;
                	}
                }
                if (!capabilityMatch)
            		return ToolbarItemStateEnum.itemHidden;
            }
    		/*
    		 * If there is an exception, the only option is to show the items on the viewer toolbar that are marked with 
    		 * showOnFault = yes.
    		 * 
    		 * This test must be the first one after we know the user is allowed to see something in the toolbar,
    		 * because if there is an exception, we have to exit the test chain and eliminate everything we don't need
    		 * to show.
    		 * 
    		 */
            if (("true").equalsIgnoreCase((String)actionResponse.getObject("enableToolbarOnFault"))){
                    // When the fault flag is "true", the result is decided here. Blacklist checks
                    // and rule methods never run.
                    Attribute showOnFaultAttr = toolbarItem.attribute("showOnFault");
                    if ((null != showOnFaultAttr) && ((String)showOnFaultAttr.getStringValue()).equalsIgnoreCase("yes")){
                        return ToolbarItemStateEnum.itemEnabled;
                    }else{
                        return ToolbarItemStateEnum.itemHidden;
                    }
            }
            
            /*
             * If the attribute "systemCondition" is found within the xml, we check if any of the
             *      conditions listed in "systemCondition" are blacklisted.
             * If any of the conditions are blacklisted (i.e. isBlacklisted() returns true), we hide the item
             */
            NorbeviaViewerBlacklist norbeviaViewerBlacklist = actionResponse.getUIBlacklist();
            
        	if (toolbarItem.attribute("systemCondition") != null ){
        		String sSystemCondition = toolbarItem.attribute("systemCondition").getStringValue();
                // A single blacklisted condition in the space-separated list is enough to hide the
                // item.
                String[] aSystemCondition = sSystemCondition.split(" ");
                for (int iIndex = 0; iIndex < aSystemCondition.length; iIndex++){
                    if (norbeviaViewerBlacklist.isBlacklisted(aSystemCondition[iIndex])){
                        return ToolbarItemStateEnum.itemHidden;                        
					}
                }
            }

        	/*
        	 * If the element "name" is found within the xml, we check to see if the name element is
        	 *      blacklisted for cwrole.
        	 * If it is blacklisted for CWRole, then we hide the item.
        	 */
        	if ((toolbarItem.element("name") != null)&&(norbeviaViewerBlacklist.isBlacklistedForCWRole(toolbarItem.element("name").getStringValue()))){
        			return ToolbarItemStateEnum.itemHidden;        		
        	}
			
			/*
			 * Optional suffix appended to the name of the rule method.
			 * 
			 */
    		String sRuleSuffix = "";
			// For example, name "drill" with ruleSuffix "Pp" calls drillPpRule.
			Attribute aRuleSuffix = toolbarItem.attribute("ruleSuffix");
            if( null != aRuleSuffix)
                sRuleSuffix = aRuleSuffix.getStringValue();
            
            /*
			 * Check to see if there is a rule to process on the particular item
			 * or if we don't care.
			 * 
			 */
            Attribute hasStateRuleAttr = toolbarItem.attribute("hasStateRule");
            // "no" enables the item only after the capability, fault and blacklist checks have
            // passed. It skips just the rule method.
            if ((null != hasStateRuleAttr) && ((String)hasStateRuleAttr.getStringValue()).equalsIgnoreCase("no")){
            	return ToolbarItemStateEnum.itemEnabled;
            }
            /*
             * Invoke the state rule 
             */
	    	if (toolbarItem.element("name")!=null){
	            Element nameNode = (Element) toolbarItem.element("name");
	            if (nameNode != null) {
	                try {
	                    String sMethod = nameNode.getText()+sRuleSuffix+"Rule";
	                    
	                    // The logOnOff item never gets a rule method call and falls through to
	                    // enabled.
	                    if (!("logOnOffRule".equals(sMethod))){
	                        // getMethod finds public methods only, inherited ones included. The
	                        // signature must be exactly one INorbeviaViewerActionResponse parameter.
	                        Method method = this.getClass().getMethod(sMethod, new Class[] {INorbeviaViewerActionResponse.class});
	                        Object[] objectParams = new Object[1];
	                        objectParams[0] = actionResponse;
	                        return (ToolbarItemStateEnum) method.invoke(this, objectParams);
	                    }             
	                } catch (Exception exception) {
	                    // A missing method, or an exception thrown inside one, is logged and the
	                    // item is enabled, not hidden.
	                    IPFLogger.getInstance().error(exception.toString(), exception, this.getClass().getName());
	                    return ToolbarItemStateEnum.itemEnabled;
	                }
	            }
	        }
    	}
        // A null item, an item without a name element and logOnOff all end here as enabled.
        return ToolbarItemStateEnum.itemEnabled;    
    }

    /* This method is intended to be overridden by a sub-class */
    public void processDynamicElement(INorbeviaViewerActionResponse actionResponse, Element toolbarItem){
        // Only run this method if the toolbar defines a dynamic command. In order to avoid using this
    	// method, subclasses override this method.
    	if (toolbarItem != null && toolbarItem.element("name")!=null){
            Element nameNode = (Element) toolbarItem.element("name");
            if (nameNode != null) {
                try {
                    // This calls a public name + "Dynamic" method taking the response and the item
                    // element. Items without such a method log an error on every call.
                    String sMethod = nameNode.getText()+"Dynamic";            
                    
                    Method method = this.getClass().getMethod(sMethod, new Class[] {INorbeviaViewerActionResponse.class, Element.class});
                    method.invoke(this, new Object[] {actionResponse, toolbarItem});
                    
                } catch (Exception exception) {
                    IPFLogger.getInstance().error(exception.toString(), exception, this.getClass().getName());
                }
            }
        }
    }

}
