/*
 * Holds the comments attached to one cell, identified by a query and its context values, and turns
 * them into JSON. Comments are added one at a time through addComment. toJSON and toString build a
 * new object on each call, with query, contextValues and comments entries.
 */
package com.norbevia.viewer.model;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;

public class CellAnnotation
{
    private String m_query;
    private ArrayList m_contextValues;
    /**
     * Starts empty; getComments returns this same list, so changes made by callers show up in
     * later JSON.
     */
    private ArrayList m_comments = new ArrayList();
    
    public CellAnnotation(String query, ArrayList contextValues)
    {
        m_query = query;
        // Kept as given; toJSON needs it non-null and holding only ContextItem objects.
        m_contextValues = contextValues;
    }

    public String getQuery()
    {
        return m_query;
    }

    public ArrayList getContextValues()
    {
        return m_contextValues;
    }

    public ArrayList getComments()
    {
        return m_comments;
    }
    
    public void addComment(String description, String author, String timeStamp, String parameterValues, String filterDescription, String sliderDescription)
    {
        Comment comment = new Comment(description, author, timeStamp, parameterValues, filterDescription, sliderDescription);
        m_comments.add(comment);
    }
    
    @Override
    public String toString() 
	{
		JSONObject jsonCellAnnotation = toJSON();
		
		return jsonCellAnnotation.toString();
	}
	
	public JSONObject toJSON()
	{
		JSONObject jsonCellAnnotation = new JSONObject();
		
		jsonCellAnnotation.put("query", getQuery());
		
		JSONArray jsonContextValues = new JSONArray();
		// The array itself is stored before being filled, so the entries added in the loop below
		// still appear in the result.
		jsonCellAnnotation.put("contextValues", jsonContextValues);
		
		ArrayList contextValues = getContextValues();
		
		int numberOfContextValues = contextValues.size();
		
		int contextIndex;
		for(contextIndex = 0; contextIndex < numberOfContextValues; contextIndex++)
		{
			ContextItem contextItem = (ContextItem)contextValues.get(contextIndex);
			
			jsonContextValues.add(contextItem.toJSON());
		}
		
		ArrayList comments = getComments();
		
		int numberOfComments = comments.size();
		
		JSONArray jsonComments = new JSONArray();
		
		int commentIndex;
		for(commentIndex = 0; commentIndex < numberOfComments; commentIndex++)
		{
			// Each comment becomes its own JSON object, in the order it was added.
			Comment comment = (Comment)comments.get(commentIndex);
			
			jsonComments.add(comment.toJSON());
		}
		
		jsonCellAnnotation.put("comments", jsonComments);
		
		return jsonCellAnnotation;
	}
}
