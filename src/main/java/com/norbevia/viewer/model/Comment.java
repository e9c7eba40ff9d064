/*
 * Holds one comment's description, author and timestamp, plus optional prompt values and an
 * optional report-info object. The report-info object is built in the constructor from JSON filter
 * and slider array strings. toJSON and toString serialize all of this into a single JSON object.
 */
package com.norbevia.viewer.model;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;

/**
 * This is the representation of a single comment.
 * 
 */
public class Comment {
    
    private String m_description;
    private String m_author;
    private String m_timeStamp;
	private String m_parameterValues;
	/**
	 * Stays null unless a filter or slider string parsed; otherwise it holds a "filter" key, a
	 * "sliders" key or both.
	 */
	private JSONObject m_reportInfoFilter;

    public Comment(String description, String author, String timeStamp, String parameterValues, String filterDescription, String sliderDescription)
    {        
        m_description = description;
        m_author = author;
        m_timeStamp = timeStamp;
        m_parameterValues = parameterValues;
        
        // Create the filter object for the comment
        if (filterDescription != null && filterDescription.length() > 0)
        {
            JSONArray filters = null;
            try
            {
                // A parse IOException is swallowed, which leaves filters null, so no "filter" key
                // is added and construction still succeeds.
                filters = (JSONArray)JSONArray.parse(filterDescription);
            }catch (IOException e){}

            if (filters != null)
            {
                m_reportInfoFilter = new JSONObject();
                m_reportInfoFilter.put("filter", filters);
            }
        }

        // Add the sliders information to the filter context
        if (sliderDescription != null && sliderDescription.length() > 0)
        {            
            JSONArray buxSliders = null;
            try
            {
                buxSliders = (JSONArray)JSONArray.parse(sliderDescription);
            }catch (IOException e){}

            if (buxSliders != null)
            {
                // Created here only when no filter array was stored, so a comment with both
                // strings keeps both arrays in one object.
                if (m_reportInfoFilter == null)
                {
                    m_reportInfoFilter= new JSONObject();
                }
                // Sliders are added independently of filters, so a comment can carry sliders
                // without any filter.
                m_reportInfoFilter.put("sliders", buxSliders);
            }
        }        
    }    

    public String getDescription() {
        return m_description;
    } 

    
    public String getAuthor() {
        return m_author;
    }
    
    public String getTimeStamp() {
        return m_timeStamp;
    }
    
    
    public String toString() {        
        return toJSON().toString();
    }
    
    
    public JSONObject toJSON() {
        JSONObject jsonComment = new JSONObject();
        jsonComment.put("author", getAuthor());
        jsonComment.put("description", getDescription());
        jsonComment.put("timestamp", getTimeStamp());
		// Null or empty prompt values are left out of the JSON rather than written as an empty
		// string.
		if (m_parameterValues != null && m_parameterValues.length() > 0){
			jsonComment.put("parameterValues", m_parameterValues);
		}
        // "reportInfo" appears only when at least one of the filter or slider strings parsed.
        if (m_reportInfoFilter != null)
        {
            jsonComment.put("reportInfo", m_reportInfoFilter);
        }
        return jsonComment;
    }
    
 
}
