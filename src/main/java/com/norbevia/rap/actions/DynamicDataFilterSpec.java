/*
 * Constant key and value names for filter JSON definitions: name, control type, value type, range
 * bounds with their display forms, and value lists. The range filter reads its min, max and values
 * keys from here.
 */
package com.norbevia.rap.actions;

public abstract class DynamicDataFilterSpec 
{
	public static final String name = "name";
	public static final String controlType = "controlType"; 	
	public static final String clientId = "clientId";
	public static final String valuetype = "valuetype"; 		
	public static final String DISCRETE = "DISCRETE"; 
	public static final String datetime = "datetime";
	public static final String slider = "slider";
	public static final String checkbox = "checkbox";
	public static final String facet = "facet";
	public static final String min = "min";
	public static final String minDisplay = "minDisplay";
	public static final String max = "max";
	public static final String maxDisplay = "maxDisplay";	
	/**
	 * Value type under which the range filter treats bounds as numeric, and its default when none
	 * is given.
	 */
	public static final String number = "number";
	public static final String values = "values";
	public static final String modelInfo = "modelInfo";
	public static final String caption = "caption";
	public static final String key = "key";
	public static final String mun = "mun";
	public static final String path = "path";	
	public static final String keyCol = "keyCol";	
	
	
}
