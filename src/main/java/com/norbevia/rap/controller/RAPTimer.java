/*
 * Collects an ordered list of timestamped events. Each event is a JSON object holding the current
 * time in milliseconds since the epoch, the event text and, in one overload, a level.
 */
package com.norbevia.rap.controller;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.Date;

public class RAPTimer {
	private JSONArray _eventTimings = new JSONArray();
	
	public void addEventTiming(String event, String level)
	{
		if (_eventTimings != null)
		{
			JSONObject eventObj = new JSONObject();
			eventObj.put("time", new Date().getTime());
			eventObj.put("event", event);
			eventObj.put("level", level);
			
			_eventTimings.add(eventObj);
		}
	}
	
	public void addEventTiming(String event)
	{
		if (_eventTimings != null)
		{
			JSONObject eventObj = new JSONObject();
			eventObj.put("time", new Date().getTime());
			eventObj.put("event", event);
			_eventTimings.add(eventObj);
		}
	}
	
	/**
	 * Returns the live array, so events added later show up in it.
	 */
	public JSONArray asJSONArray()
	{
		return _eventTimings;
	}
	
}
