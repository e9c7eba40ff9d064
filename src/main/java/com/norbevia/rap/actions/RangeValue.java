/*
 * Mutable holder for a range's bounds, their display texts and number formatting, filled through
 * setters and turned into a JSONObject by createJSON. The display getters fall back to the raw
 * bound when no display text was set. The JSON key names come from the nested ReportInfoJSON
 * constants.
 */
package com.norbevia.rap.actions;

import com.ibm.json.java.JSONObject;

public class RangeValue 
{
	private String _min = null;
	private String _minDisplay = null;
	private String _max = null;
	private String _maxDisplay = null;
	private String _valueType = null;
	private String _numberFormat = null;
	private String _scale = null;
	/**
	 * Can only be switched on through setPercentage; nothing clears it.
	 */
	private boolean _percentage = false;
	
	static public final String _minRangePrefix = "Min_";
	static public final String _maxRangePrefix = "Max_";

    /**
     * Key names written by createJSON, kept as constants so the writer and any reader use the same
     * spelling.
     */
    public static class ReportInfoJSON
    {
        public static final String min						= "min";
        public static final String max						= "max";
        public static final String use						= "use";
        public static final String display					= "display";
        public static final String minDisplay				= "minDisplay";
        public static final String maxDisplay				= "maxDisplay";
        public static final String format					= "format";
        public static final String percentage				= "percentage";
        public static final String scale					= "scale";
    }

	
	public RangeValue(){}
	
	public void setMin(String min){_min = min;}
	public void setMinDisplay(String minDisplay){_minDisplay = minDisplay;}
	public void setMax(String max){_max = max;}
	public void setMaxDisplay(String maxDisplay){_maxDisplay = maxDisplay;}
	public void setNumberFormat (String numberFormat){_numberFormat = numberFormat;}
	public void setScale (String scale){_scale = scale;}
	public void setPercentage(){_percentage = true;}
	public void setValueType(String valueType){_valueType = valueType;}
	
	public String getMin(){return _min;}
	public String getMax(){return _max;}
	/**
	 * With min "0.5" and no minDisplay this returns "0.5".
	 */
	public String getMinDisplay(){return _minDisplay != null ? _minDisplay : _min;}
	public String getMaxDisplay(){return _maxDisplay != null ? _maxDisplay : _max;}
	/**
	 * The value type is exposed here but not written by createJSON.
	 */
	public String getValueType(){return _valueType;}
	
	public JSONObject createJSON()
	{
	    JSONObject jsonRange = new JSONObject();
      
        // min and max are put without a null check, while every optional key below is omitted when
        // null.
        jsonRange.put(ReportInfoJSON.min, _min);
		if (_minDisplay != null)
			jsonRange.put(ReportInfoJSON.minDisplay, _minDisplay);
		
        jsonRange.put(ReportInfoJSON.max, _max);
		if (_maxDisplay != null)
			jsonRange.put(ReportInfoJSON.maxDisplay, _maxDisplay);
		
        if (_numberFormat != null)
        	jsonRange.put(ReportInfoJSON.format, _numberFormat);
        
        // percentage appears only as true; a missing key means false.
        if (_percentage)
        	jsonRange.put(ReportInfoJSON.percentage, Boolean.TRUE);

        if (_scale != null)
        	jsonRange.put(ReportInfoJSON.scale, _scale);
        
        return jsonRange;
	}
}
