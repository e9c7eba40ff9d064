/*
 * String constants for visualization coaching. They cover the advanced property that enables it
 * and its values, keys for templates, variations, groups and fields, the pieces of an XPath that
 * finds chart palettes, smart metadata property names, argument names and container type names.
 * Several constants in different groups share the same text.
 */
package com.norbevia.rap.utility;

public class VisCoachStrings {
	
	public static final String ADVANCED_PROPERTY_VISCOACH_ENABLED = "enableVisCoach";
	/**
	 * The setting values are strings: "0" to "3" select disabled or a version, and separate "true"
	 * and "false" values are also defined.
	 */
	public static final String ADVANCED_PROPERTY_VISCOACH_VALUE_DISABLED = "0";
	public static final String ADVANCED_PROPERTY_VISCOACH_VALUE_V1 = "1";
	public static final String ADVANCED_PROPERTY_VISCOACH_VALUE_V2 = "2";
	public static final String ADVANCED_PROPERTY_VISCOACH_VALUE_V3 = "3";
	public static final String ADVANCED_PROPERTY_VISCOACH_VALUE_TRUE = "true";
	public static final String ADVANCED_PROPERTY_VISCOACH_VALUE_FALSE = "false";
	public static final String SCORE =  "score";
	public static final String DESCRIPTION =  "description";
	public static final String DESCRIPTIONS =  "descriptions";
	public static final String VALUE = "value";
	public static final String VARIATION_ID = "variationId";
	public static final String ICON = "icon";
	public static final String FIELDVALUES = "fieldValues";
	public static final String VARIATIONS = "variations";
	public static final String FIELDS = "fields";
	/**
	 * Same text as SMD_PROPNAME_LABEL.
	 */
	public static final String LABEL = "label";
	public static final String VARIATION_GROUPS = "variationGroups";
	public static final String ICON_CLASS = "iconClass";
	/**
	 * Same text as ARGUMENT_TEMPLATE_ID; VARIATION_ID and ARGUMENT_VARIATION_ID also match each
	 * other.
	 */
	public static final String TEMPLATE_ID = "templateId";
	public static final String GROUP_ID = "groupId";
	public static final String VISUALIZATION = "visualization";
	public static final String VISTYPE = "vistype";
	public static final String DEFAULT = "default";
	public static final String GROUPS = "groups";
	public static final String GROUP = "group";
	public static final String TITLE = "title";
	public static final String NAME = "name";
    public static final String UNDEFINED = "undefined";
    
    // Visualization Information
    public final static String V5PALETTE = "V5palette";
    public static final String PALETTE_TYPE_NAME = "paletteTypeName"; 
    public static final String V5CONTAINER = "V5Container";
    public static final String V5ELEMENTS = "V5Elements"; 
    public static final String V5_DATAITEMCALCULATEDMEMBER = "dataItemCalculatedMember";
    
    public static final String V5PALETTEQUERY_PREFIX = "xmlFragment/chartTemplate[@name = '";
    public static final String V5PALETTEQUERY_SUFFIX = "']/*/descendant::*[name() = 'v2_solidPalette' or name() = 'v2_linePalette' or name() = 'v2_pointPalette' or name() = 'chartPalette']";
    
    // Smart meta data properties names
    public static final String SMD_PROPNAME_NUMCATEGORIES = "numCategories";
    public static final String SMD_PROPNAME_ISSUMMARY = "isSummary";
    /**
     * Capitalised text that is separate from the isSummary property name above.
     */
    public static final String SMD_SUMMARY = "Summary";
    public static final String SMD_PROPNAME_QUERYNAME = "queryName";
    public static final String SMD_CIDENTIFIER = "cIdentifier";
    public static final String SMD_CALCULATION_REFERENCE = "calcRef";
    public static final String SMD_PROPNAME_LABEL = "label";
    public static final String SMD_PROPNAME_CAPTION = "caption";
    public static final String SMD_PROPNAME_HASMEASURE = "hasMeasure";
    public static final String SMD_PROPNAME_ISMEASURE = "isMeasure";
    public static final String SMD_PROPNAME_ISEDGE = "isEdge";
    public static final String SMD_PROPNAME_CONDITIONAL_ELEMENT_STR = "conditionalElementStr";
    // Argument names
    public static final String ARGUMENT_DATAITEM_INFO = "di";
    
    //Visualization type argument names
    public static final String ARGUMENT_TEMPLATE_ID = "templateId";
    public static final String ARGUMENT_VARIATION_ID = "variationId";
    public static final String ARGUMENT_BEST_VISUALIZATION = "bestVisualization";
    
    
    // Container types
    public static final String CONTAINER_TYPE_CROSSTAB ="crosstab";
    /**
     * Capitalised as "Chart", unlike "crosstab" above and the lowercase types below, so any
     * exact-case comparison must use this spelling.
     */
    public static final String CONTAINER_TYPE_CHART = "Chart";
    public static final String CONTAINER_TYPE_SCATTER = "scatter";
    public static final String CONTAINER_TYPE_BUBBLE = "bubble";

}
