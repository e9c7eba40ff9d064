/*
 * Typesafe enum of three shared toolbar item states, each wrapping the string getValue returns.
 * Rules hand back these instances, so callers can compare by identity; the protected constructor
 * still lets subclasses and the package create further instances.
 */
package com.norbevia.viewer.toolbar;

public class ToolbarItemStateEnum {
    public static final String _itemEnabled = "enabled";
    public static final String _itemDisabled = "disabled";
    public static final String _itemHidden = "hidden";

    private String m_sValue = null;
    
    protected ToolbarItemStateEnum(String sValue){
        m_sValue = sValue;
    }

    public String getValue(){
        return m_sValue;
    }

    public static final ToolbarItemStateEnum itemEnabled = new ToolbarItemStateEnum(_itemEnabled);
    public static final ToolbarItemStateEnum itemDisabled = new ToolbarItemStateEnum(_itemDisabled);
    public static final ToolbarItemStateEnum itemHidden = new ToolbarItemStateEnum(_itemHidden);
}
