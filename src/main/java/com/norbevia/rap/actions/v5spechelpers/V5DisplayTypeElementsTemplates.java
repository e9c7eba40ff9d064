/*
 * Holds report-schema XML fragments as string constants, used to supply chart elements that are
 * absent when a chart's display type changes. Each fragment declares the report namespace on its
 * own root. Parsing one on its own therefore yields elements in the same namespace as the report.
 * The class has only static constants and, being abstract, is not instantiated.
 */
package com.norbevia.rap.actions.v5spechelpers;

public abstract class V5DisplayTypeElementsTemplates 
{
	//Default templates for the elements that do not exist in
	//original chart when display type is changed
	public final static String legendTemplate	
	="<legend xmlns=\"http://developer.norbevia.com/schemas/report/7.0/\" separator=\" - \">"
	+"<legendPosition>"
	+"<relativePosition/>"
	+"</legendPosition>"
	+"<legendTitle refQuery=\"Query\">"
	+"<style>"
	+"<defaultStyles>"
	+"<defaultStyle refStyle=\"lx\"/>"
	+"</defaultStyles>"
	+"</style>"
	+"</legendTitle>"
	+"<style>"
	+"<defaultStyles>"
	+"<defaultStyle refStyle=\"lg\"/>"
	+"</defaultStyles>"
	+"</style>"
	+"</legend>";

	/**
	 * Carries the same title style as the `axisTitle` nested in the two axis templates below, and
	 * matches `atStyleTemplate`.
	 */
	public final static String axisTitleTemplate	
	="<axisTitle xmlns=\"http://developer.norbevia.com/schemas/report/7.0/\" refQuery=\"Query\">"
	+"<style>"
	+"<defaultStyles>"
	+"<defaultStyle refStyle=\"at\"/>"
	+"</defaultStyles>"
	+"</style>"
	+"</axisTitle>";

	/**
	 * Holds a title, an axis line and an outer style matching `alStyleTemplate`.
	 */
	public final static String ordinalAxisTemplate	
	="<ordinalAxis xmlns=\"http://developer.norbevia.com/schemas/report/7.0/\">"
	+"<axisTitle refQuery=\"Query\">"
	+"<style>"
	+"<defaultStyles>"
	+"<defaultStyle refStyle=\"at\"/>"
	+"</defaultStyles>"
	+"</style>"
	+"</axisTitle>"
	+"<axisLine/>"
	+"<style>"
	+"<defaultStyles>"
	+"<defaultStyle refStyle=\"al\"/>"
	+"</defaultStyles>"
	+"</style>"
	+"</ordinalAxis>";

	/**
	 * Same layout as `ordinalAxisTemplate`, with an added `gridlines` element between the title
	 * and the axis line.
	 */
	public final static String numericalAxisY1Template	
	="<numericalAxisY1 xmlns=\"http://developer.norbevia.com/schemas/report/7.0/\">"
	+"<axisTitle refQuery=\"Query\">"
	+"<style>"
	+"<defaultStyles>"
	+"<defaultStyle refStyle=\"at\"/>"
	+"</defaultStyles>"
	+"</style>"
	+"</axisTitle>"
	+"<gridlines color=\"#cccccc\"/>"
	+"<axisLine/>"
	+"<style>"
	+"<defaultStyles>"
	+"<defaultStyle refStyle=\"al\"/>"
	+"</defaultStyles>"
	+"</style>"
	+"</numericalAxisY1>";

	/**
	 * A single node member whose `refDataItem` attribute holds the literal text `refDataItem`. Its
	 * content is a text item showing the member caption.
	 */
	public final static String chartNodeTemplate	
	="<chartNode xmlns=\"http://developer.norbevia.com/schemas/report/7.0/\">"
	+"<chartNodeMembers>"
	+"<chartNodeMember refDataItem=\"refDataItem\">"
	+"<chartContents>"
	+"<chartTextItem>"
	+"<dataSource>"
	+"<memberCaption/>"
	+"</dataSource>"
	+"</chartTextItem>"
	+"</chartContents>"
	+"</chartNodeMember>"
	+"</chartNodeMembers>"
	+"</chartNode>"; 

	/**
	 * These three style fragments differ only in the `refStyle` value of their one default style.
	 */
	public final static String chStyleTemplate	
	="<style xmlns=\"http://developer.norbevia.com/schemas/report/7.0/\">"
	+"<defaultStyles>"
	+"<defaultStyle refStyle=\"ch\"/>"
	+"</defaultStyles>"
	+"</style>";	

	public final static String atStyleTemplate
	="<style xmlns=\"http://developer.norbevia.com/schemas/report/7.0/\">"
	+"<defaultStyles>"
	+"<defaultStyle refStyle=\"at\"/>"
	+"</defaultStyles>"
	+"</style>";

	public final static String alStyleTemplate
	="<style xmlns=\"http://developer.norbevia.com/schemas/report/7.0/\">"
	+"<defaultStyles>"
	+"<defaultStyle refStyle=\"al\"/>"
	+"</defaultStyles>"
	+"</style>";
	
	/**
	 * Wraps, under `chartNodes`, a `chartNode` with the same structure as `chartNodeTemplate`,
	 * including the literal `refDataItem` value.
	 */
	public final static String commonClustersTemplate
		="<commonClusters xmlns=\"http://developer.norbevia.com/schemas/report/7.0/\">"
	     +"<chartNodes>"
	     +"<chartNode>"
	     +"<chartNodeMembers>"
	     +"<chartNodeMember refDataItem=\"refDataItem\">"
	     +"<chartContents>"
	     +"<chartTextItem>"
	     +"<dataSource>"
	     +"<memberCaption/>"
	     +"</dataSource>"
	     +"</chartTextItem>"
	     +"</chartContents>"
	     +"</chartNodeMember>"
	     +"</chartNodeMembers>"
	     +"</chartNode>"
	     +"</chartNodes>"
	     +"</commonClusters>";
}
