/*
 * Holds the caption, key and mun of one value in a discrete set and turns them into a JSON object
 * on request; only the key can change after construction.
 */
package com.norbevia.rap.actions;

import com.ibm.json.java.JSONObject;

/**
 * DiscreteValue 
 * ============================================================================== 
 * Represents an object that contains the info for one value of a discrete set
 */
public class DiscreteValue
{
	private String _caption=null;
	private String _key=null;
	private String _mun=null;

	public DiscreteValue(String caption, String key, String mun)
	{
		_caption=caption;
		_key=key;
		_mun=mun;
	}
	
	public String getCaption() {
		return _caption;
	}
	
	public String getKey() {
		return _key;
	}
	
	public void setKey(String keyvalue) {
		_key=keyvalue;
	}
	
	public String getMun() {
		return _mun;
	}
	
   /**
    * Key names that createJSON writes.
    */
   public static class ReportInfoJSON {
      public static final String caption= "caption";
      public static final String key="key";	
	  public static final String mun="mun";  
   }
   
   /**
    * Null fields are left out rather than written as null, so caption East with a null key and mun
    * gives {"caption":"East"}.
    */
   public JSONObject createJSON()
   {
      JSONObject valueJSON = new JSONObject();
      if (_caption != null) 
      {
    	 valueJSON.put(ReportInfoJSON.caption, _caption);
      }
      if (_key != null) 
      {
    	 valueJSON.put(ReportInfoJSON.key, _key);
      }
      if (_mun != null) 
      {
    	 valueJSON.put(ReportInfoJSON.mun, _mun);
      }      
      
      return valueJSON;
   }   

}
