/*
 * Supplies PowerPlay-specific state methods for the prompts, drill and ppstudio toolbar items on
 * top of NorbeviaViewerRules, which getRuleObject treats as a ToolbarRule. ToolbarRule.getState
 * finds each method by reflection from the item name plus "Rule", so the names and the single
 * INorbeviaViewerActionResponse parameter must stay as they are.
 */
package com.norbevia.viewer.toolbar;

import com.norbevia.viewer.action.INorbeviaViewerActionResponse;

public class PowerPlayViewerExtendedRules extends NorbeviaViewerRules {

    public ToolbarItemStateEnum promptsRule(INorbeviaViewerActionResponse actionResponse){
        String objectClass = actionResponse.getFormFieldAsString("ui.objectClass");
        // Any non-empty value counts as allowed, even the text "false".
        boolean canPrompt = actionResponse.getFormFieldAsString("VIEWER_PROMPT").length()!=0?true:false;

        // All three must hold: for example action "run", class "report" and VIEWER_PROMPT "1"
        // gives enabled, while action "view" disables whatever the flag says.
        if (!actionResponse.getAction().equals("view") && !objectClass.equals("powerPlay8ReportView") && canPrompt)
            return ToolbarItemStateEnum.itemEnabled;
        else
            return ToolbarItemStateEnum.itemDisabled;
    }

    public ToolbarItemStateEnum drillRule(INorbeviaViewerActionResponse actionResponse){

        String objectClass = actionResponse.getFormFieldAsString("ui.objectClass");
        boolean canDrill = actionResponse.getFormFieldAsString("CAN_DRILL_THROUGH").length()!=0?true:false;

        // Same three-way test as promptsRule, driven by CAN_DRILL_THROUGH instead of
        // VIEWER_PROMPT.
        if (!actionResponse.getAction().equals("view") && !objectClass.equals("powerPlay8ReportView") && canDrill)
            return ToolbarItemStateEnum.itemEnabled;
        else
            return ToolbarItemStateEnum.itemDisabled;
    }

    public ToolbarItemStateEnum ppstudioRule(INorbeviaViewerActionResponse actionResponse){

        // hidden on the view action
        if (actionResponse.getCapabilities().hasCapability("canUsePowerPlay") && !actionResponse.getAction().equals("view"))
        {
            String canExplore = actionResponse.getFormFieldAsString("CAN_EXPLORE");
            // Only the literal "false", in any case, disables; an absent or empty CAN_EXPLORE
            // leaves the item enabled.
            if ((canExplore != null) && (canExplore.length() > 0) && (canExplore.equalsIgnoreCase("false")))
                return ToolbarItemStateEnum.itemDisabled;
            else
                return ToolbarItemStateEnum.itemEnabled;
        }
        
        else
            return ToolbarItemStateEnum.itemHidden;
    }
}
