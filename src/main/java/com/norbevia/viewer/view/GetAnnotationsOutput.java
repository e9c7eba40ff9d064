/*
 * Turns a two-part server response into JSON annotation info. The first query result supplies the
 * allowAnnotations flag and the permissions. The second supplies annotations, each wrapped in an
 * AnnotationInfo built with the user's content locale and time zone. generateText must call the
 * steps in order (flag, annotations, sort, toJSON), because toJSON reads the two fields the
 * earlier steps set on each call.
 */
package com.norbevia.viewer.view;

import com.norbevia.viewer.action.INorbeviaViewerActionResponse;
import com.norbevia.viewer.model.CMServerResponse;
import com.norbevia.viewer.model.MultipleServerResponse;
import com.norbevia.viewer.utility.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

import org.dom4j.Element;

public class GetAnnotationsOutput extends JSONOutput 
{	
	/**
	 * Reset to false by every getAllowAnnotations call, so no value carries over between requests.
	 */
	private boolean allowAnnotations;
	
	// list of annotations 
	private List annotations = null;	

	public void generateText(INorbeviaViewerActionResponse actionResponse, StringBuilder sbOutput) 
	{
		
		// The cast assumes the action produced a MultipleServerResponse; any other type throws
		// ClassCastException.
		MultipleServerResponse response = (MultipleServerResponse) actionResponse;
		
		String locale = actionResponse.getInitialBusEnvelope().getUserPreferenceValue("contentLocale");
		String timezone = actionResponse.getInitialBusEnvelope().getUserPreferenceValue("timeZoneID");

		// get the allow anotations flag
		getAllowAnnotations(response);

		// get annotation data from service
		getAnnotationsInfo(response, locale, timezone);

		// sort annotations timestamp ascending
		Collections.sort(this.annotations);
		
		sbOutput.append("{ \"annotationInfo\" : {  ");
		
		//we should not reference the sbOutput when JSONObject was used.
		StringBuilder sbAnnotationInfo = new StringBuilder(512);
		// Annotation info is built in its own buffer and appended afterwards, giving {
		// "annotationInfo" : { ... } }.
		JSONObject jsonObject = new JSONObject(sbAnnotationInfo);
		
		//put whole annotation info into a JSONObject
		toJSON(jsonObject, response);
		
		//append it to sboutput
		sbOutput.append(sbAnnotationInfo);
		sbOutput.append("} }");
	}
	
	private void getAllowAnnotations(MultipleServerResponse response){
	
		List outputList = response.getSoapResponse(0).getNodes(
				"*[local-name()='queryResponse']/returns/item/" +
				"queryResult/item[./objectClass/value='output']"); 
		
		// The flag stays false unless exactly one output item is found and its text parses as
		// true; Boolean.valueOf ignores case. Zero or several outputs leave it false.
		this.allowAnnotations=false;
		if (outputList != null && outputList.size()==1){
			Element output = (Element) outputList.get(0);
			Element allowAnnotationsElement = (Element)output.selectSingleNode(
					"./parent/value/item/allowAnnotations/value");
			if (allowAnnotationsElement != null){
				String allowAnnotationsText = allowAnnotationsElement.getText();
				if (allowAnnotationsText != null && allowAnnotationsText.length() > 0){
					this.allowAnnotations = Boolean.valueOf(allowAnnotationsText).booleanValue();
				}
			}
		}
	}
	
	private void getAnnotationsInfo(MultipleServerResponse response, String locale, String timezone){
		// parse xml annotation nodes into internal list of annotations
		this.annotations = new ArrayList();
		
		// A missing second response leaves the list empty, so the JSON gets an empty annotations
		// array.
		if (response.getSoapResponse(1) != null)
		{
			List annotationList = response.getSoapResponse(1).getNodes(
					"*[local-name()='queryResponse']/returns/item/" + 
					"queryResult/item[./objectClass/value='annotation']");

			ListIterator iterator = annotationList.listIterator();
			while (iterator.hasNext())
			{
				Element annotationElement = (Element)iterator.next();
				AnnotationInfo annotationInfo = new AnnotationInfo(annotationElement, timezone, locale);
				this.annotations.add(annotationInfo);
			}
		}	
	}
	
	private void toJSON(JSONObject jsonObject,MultipleServerResponse response){
		
		jsonObject.addMember("allowAnnotations", this.allowAnnotations, true);	    		
		
		//try to add permissions
		Element permissions = ((CMServerResponse)response.getSoapResponse(0)).getComplexProperty("permissions", 1);
		if (permissions != null)
		{
			Element read = (Element)permissions.selectSingleNode("value/item[text()='read']");
			
			if (read != null && "read".equals(read.getText())){
	    		jsonObject.addNotNullMember("read", "true", false, false);
	    	}
	    	
			Element write = (Element)permissions.selectSingleNode("value/item[text()='write']");
			if (write != null && "write".equals(write.getText())){
	    		jsonObject.addNotNullMember("write", "true", false, false);
	    	}
	    	
			Element traverse = (Element)permissions.selectSingleNode("value/item[text()='traverse']");
			if (traverse != null && "traverse".equals(traverse.getText())){
	    		jsonObject.addNotNullMember("traverse", "true", false, false);
	    	}		
		}
		
		// The array is opened before the loop and closed by endArray after it, so every annotation
		// becomes one element.
		jsonObject.addArrayMember("annotations", false);    	

		ListIterator iterator = this.annotations.listIterator();
		while (iterator.hasNext())
		{
			AnnotationInfo annInfo = (AnnotationInfo)iterator.next();
			
			jsonObject.addArrayObject(annInfo);
		}

		jsonObject.endArray();
		
	}
}
