/*
 * Runs a content manager "query" described by an XML document in the CMRequest form field.
 * prepareRequest parses that document into m_arguments: a search path, a property array and, when
 * a sortBy element exists, a sort array. executeRequest sends whatever m_arguments holds. When
 * CMRequest is null or empty, prepareRequest leaves m_arguments untouched.
 */
package com.norbevia.viewer.action;

import com.norbevia.developer.schemas.bibus._3.OrderEnum;
import com.norbevia.developer.schemas.bibus._3.PropEnum;
import com.norbevia.developer.schemas.bibus._3.SearchPathMultipleObject;
import com.norbevia.developer.schemas.bibus._3.Sort;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.NorbeviaViewerServiceFactory;
import com.norbevia.viewer.model.INorbeviaViewerRequest;
import com.norbevia.viewer.model.SOAPResponse;
import com.norbevia.viewer.model.marshallers.IArgumentMarshaller;
import com.norbevia.viewer.model.marshallers.PropEnumMarshaller;
import com.norbevia.viewer.model.marshallers.SearchPathMultipleObjectMarshaller;
import com.norbevia.viewer.model.marshallers.SortMarshaller;
import com.norbevia.viewer.utility.XMLUtility;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

public class CMRequestAction extends NorbeviaViewerAction{
	
	
	public CMRequestAction(){
		
	}

	public void prepareRequest() throws NorbeviaViewerException {
		
		
		
		if(m_state.getFormFieldAsString("CMRequest") != null 
				&& m_state.getFormFieldAsString("CMRequest").length()>0){

			m_arguments = null;
			try{			
				Document document = XMLUtility.createXMLDocument(m_state.getFormFieldAsString("CMRequest"));
				Element sortBy = (Element)document.selectSingleNode("CMRequest/sortBy");
				if(sortBy != null){
					// The array gets a third slot only when sortBy is present; otherwise it holds
					// just the search path and the properties.
					m_arguments = new IArgumentMarshaller[3];
				}else{
					m_arguments = new IArgumentMarshaller[2];
				}
				
				Element searchPath = (Element)document.selectSingleNode("CMRequest/searchPath");
				// If the searchPath element is absent, searchPath is null and the resulting
				// exception goes through the catch below as a NorbeviaViewerException.
				m_arguments[0] = new SearchPathMultipleObjectMarshaller (new SearchPathMultipleObject(searchPath.getText()));
				
				List propertyList = document.selectNodes("CMRequest/properties/property");
				// The array is sized to the number of property elements in the document order, so
				// two property elements give a two-entry array.
				PropEnum[] properties = new PropEnum[propertyList.size()];
				
				for(int iIndex = 0 ;iIndex<propertyList.size();iIndex++){
					Element property = (Element)propertyList.get(iIndex);
					properties[iIndex] = PropEnum.fromValue(property.getText());
				}
				m_arguments[1] = new PropEnumMarshaller(properties);

				if(sortBy != null){			
					List sortItems = sortBy.selectNodes("./sortItem");				
					// A sortBy element with no sortItem children leaves m_arguments[2] null even
					// though the array has three slots.
					if(sortItems.size()>0){
						Sort[] sortByArray = new Sort[sortItems.size()];
						for(int sortIndex=0;sortIndex<sortItems.size();sortIndex++){
							Element sortElement = (Element)sortItems.get(sortIndex);
							Element sortOrder = (Element)sortElement.selectSingleNode("order");
							Element sortProp = (Element)sortElement.selectSingleNode("property");
							// A sortItem missing either its order or its property element leaves a
							// null entry at that index of sortByArray.
							if(sortOrder != null && sortProp != null){
								Sort sort = new Sort();
								sort.setOrder(OrderEnum.fromString(sortOrder.getText()));
								sort.setPropName(PropEnum.fromString(sortProp.getText()));
								sortByArray[sortIndex] = sort;
							}					
						}
						m_arguments[2] = new SortMarshaller(sortByArray);
					}						
				}
			}catch(Exception e){
				// Any failure while reading the XML is logged and thrown, so executeRequest
				// does not run with incomplete arguments.
				m_state.getIPFLogger().error(e.getMessage(),e,getClass().getName());
				throw new NorbeviaViewerException(m_state.getBusEnvelope(), e.getMessage(), e);
			}
		}	
	}
	
	
	protected SOAPResponse executeRequest() throws NorbeviaViewerException {
		INorbeviaViewerRequest cmRequest =  m_serviceFactory.getService(NorbeviaViewerServiceFactory.CMSERVICEREQUEST);	
		SOAPResponse cmResponse = cmRequest.executeRequest("query", m_state, m_arguments, "");			
		return cmResponse;
	}
}
