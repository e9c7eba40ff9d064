package com.norbevia.rap.controller;

import com.norbevia.rap.actions.v5spechelpers.V5X;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * NorbeviaServiceResponse represents a NorbeviaService response.  It can be
 * a 'simple' or 'complex' response.  A 'simple' response is just a String
 * value.  A 'complex' response is implemented as one or more DOM Element
 * objects.
 */
public class NorbeviaServiceResponse {

	/**
	 * Name and value start empty, but parse sets them to null when the JSON lacks those keys.
	 */
	private String _name = "";
	private String _value = "";
	private ArrayList<Element> _domValues = null;

	private static final String JSON_VALUE_NAME = "name";
	private static final String JSON_VALUE_VALUE = "value";
	private static final String JSON_VALUE_DOM_VALUES = "domValues";
	/**
	 * Returns the name of the NorbeviaServiceResponse
	 * 
	 * @return String representing name of NorbeviaServiceResponse
	 */
	public String getName() {
		return _name;
	}
	
	/** Sets the name of the NorbeviaServiceResponse
	 * 
	 * @param name String representing this NorbeviaServiceResponse's name
	 */
	public void setName(String name) {
		this._name = name;
	}
	
	/**
	 * Returns the Value of the NorbeviaServiceResponse
	 * 
	 * @return String representing the Value of the NorbeviaServiceResponse
	 */
	public String getValue() {
		return _value;
	}
	
	/** Sets the value of the NorbeviaServiceResponse
	 * 
	 * @param value String representing this NorbeviaServiceResponse's value
	 */
	public void setValue(String value) {
		this._value = value;
	}
	

	/**
	 * sets the DOM value of this NorbeviaServiceResponse object.
	 * 
	 * @param domValue DOM Element value to set into this NorbeviaServiceResponse instance
	 */
	public void setDOMValue(Element domValue)
	{	
		// Replaces any existing list with a new one that holds only this element.
		this._domValues = new ArrayList<Element>();
		this._domValues.add(domValue);
	}
	
	/**
	 * Returns the first DOM Element of this NorbeviaServiceResponse Object.
	 * 
	 * Returns NULL if the object does not have a DOMValue set, as this
	 * implies the object is a 'simple' NorbeviaServiceResponse object
	 * 
	 * @return Element object representing this NorbeviaServiceResponse object
	 */
	public Element getDOMValue()
	{
		if (_domValues == null || _domValues.size() == 0)
			return null;
		
		return _domValues.get(0);
	}
	/**
	 * Returns the NorbeviaServiceResponse object as a JSON string.
	 * Use this method if you wish to serialize the NorbeviaServiceResponse
	 * object to string format.
	 * 
	 * @return JSON string value of NorbeviaServiceResponse object.
	 */
	public String toJSONString()
	{
		JSONObject serializedObject = new JSONObject();
		
		// Null fields are left out of the JSON, so parse restores them as null rather than empty.
		if (_name != null)
			serializedObject.put(JSON_VALUE_NAME, _name);
		
		if (_value != null)
			serializedObject.put(JSON_VALUE_VALUE, _value);
		
		// An empty DOM list makes the helper return null, so after parse it comes back as null,
		// not as an empty list.
		if (_domValues != null)
			serializedObject.put(JSON_VALUE_DOM_VALUES, _saveDomValuesArrayAsJsonArray());
		
		return serializedObject.toString();
	}
	
	private JSONArray _saveDomValuesArrayAsJsonArray()
	{
		if (_domValues == null || _domValues.size() == 0)
			return null;
		
		JSONArray domValArray = new JSONArray();
		
		for (Element domVal : _domValues) {
			// Each element is stored as its XML text, and parse rebuilds it as the root of a new
			// document.
			domValArray.add(domVal.asXML());
		}
		
		return domValArray;
	}
	
	/**
	 * Every array entry must be a string of XML. A non-string entry fails the cast, and a parse
	 * error surfaces as DocumentException.
	 */
	private static ArrayList<Element> _loadDomValuesArrayFromJsonArray (JSONArray jsonDomValArray) throws DocumentException
	{
		if (jsonDomValArray == null)
			return null;
		
		ArrayList<Element> newDOMValArray = new ArrayList<Element>();
		
		// parser that does not resolve external entities or DTDs
		SAXReader reader = new SAXReader();
		// If the reader rejects any of these features, the whole load fails rather than parsing
		// with the feature still on.
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			throw new DocumentException(e);
		}
		
		for(int i = 0; i < jsonDomValArray.size(); i++)
		{
			String domString = (String) jsonDomValArray.get(i);
			
			Document newDocument = reader.read(new StringReader(domString));
			
			newDOMValArray.add(newDocument.getRootElement());	
		}
		
		return newDOMValArray;
	}
	
	/**
	 * Creates a new instance of NorbeviaServiceResponse,
	 * representing a NorbeviaService response message.
	 * Returns instance of new object.
	 * This method should be used when you need to recreate a 
	 * NorbeviaServiceResponse object from its previously serialized
	 * state.
	 * 
	 * @param jsonObjectString JSON string representing an object previously serialized from calling this objects toJSONString() method
	 * @return NorbeviaServiceResponse object instance
	 * @throws IOException
	 */
	public static	NorbeviaServiceResponse parse(String jsonObjectString)
			throws IOException, DocumentException
	{
		// The top-level JSON must be an object, or parse throws.
		JSONObject serializedObject =
				JSONObject.parse(jsonObjectString);
		
		NorbeviaServiceResponse newNorbeviaServiceResponse =
				new NorbeviaServiceResponse();
		
		newNorbeviaServiceResponse._domValues =
				NorbeviaServiceResponse._loadDomValuesArrayFromJsonArray((JSONArray)serializedObject.get(JSON_VALUE_DOM_VALUES));
		
		newNorbeviaServiceResponse._name = (String)serializedObject.get(JSON_VALUE_NAME);
		newNorbeviaServiceResponse._value = (String)serializedObject.get(JSON_VALUE_VALUE);
		
		return newNorbeviaServiceResponse;
	}

	/**
	 * Returns a JSON string metadata block extracted from
	 * this NorbeviaServiceResponse object's DOMValue member
	 * or its value
	 * 
	 * @return JSON string block of metadata
	 */
	public String getJSONMetaDataBlock()
	{
		return extractJSONContextDataBlock("META-DATA");
	}
	
	/**
	 * Returns JSON string context block extracted from
	 * this NorbeviaServiceResponse object's DOMValue member
	 * or its value
	 * 
	 * @return JSON string block of context data
	 */
	public String getJSONContextDataBlock() {
		return extractJSONContextDataBlock("CONTEXT-DATA");	
	}
	
	private String extractJSONContextDataBlock(String target)
	{
		return extractJSONContextDataBlock(target, 0);
	}
	
	private String extractJSONContextDataBlock(String target, int index)
	{
		if (_domValues != null && _domValues.size() > 0) {
			
			// Only the first DOM element is searched. A node found in the DOM wins, and the string
			// value is scanned only when the DOM yields none.
			Element domValue = this._domValues.get(index);
			
			Element node = (Element) V5X.selectSingleNode(domValue, target, "Block"); //$NON-NLS-1$

			if (node != null)
				return node.getText();
		}

		if (_value != null)
		{
			// The last occurrence of the target tag is used, so an earlier block of the same name
			// is ignored.
			int startPos = this._value.lastIndexOf("<"+target);
			
			if (startPos >= 0)
			{
				String valueBlock = this._value.substring(startPos);
				
				// Example: for "<META-DATA><Block>{a}</Block>", open is 11 and close is 20. open +
				// 7 is 18, the '{', and close + 1 keeps the '}', which gives "{a}".
				int open = valueBlock.indexOf("<Block>{");
				int close = valueBlock.indexOf("}</Block>");
				
				// the block starts at the '{' after "<Block>"
				if (open >= 0 && close >= 0)
					return valueBlock.substring(open + 7, close+1);
			}
		}
		
		return null;
	}
	
	/**
	 * Sets the DOM values of the response.
	 * @param domValues  List of DOM values
	 */
	public void setDOMValues(ArrayList<Element> domValues)
	{
		// Stores the caller's list itself, and getDOMValues returns that same list, so edits on
		// either side are shared.
		_domValues = domValues;
	}
	
	public ArrayList<Element> getDOMValues()
	{
		return _domValues;
	}

}
