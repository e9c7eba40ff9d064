/*
 * Stores a viewer request's output and form fields as a runTimeState object in the content
 * manager, and restores them later. save builds an XML document of param elements through
 * buildCachedState, wraps it in an item element through getAddObjects, and sends an add request.
 * load queries the object by session name and passes the response to processStoredState, which
 * parses that XML and copies each param back into the state's form fields. Both directions use the
 * content manager service from the shared service factory, so that factory must have a class
 * registered for CMSERVICEREQUEST.
 */
package com.norbevia.viewer.model;

import com.norbevia.developer.schemas.bibus._3.AddOptions;
import com.norbevia.developer.schemas.bibus._3.PropEnum;
import com.norbevia.developer.schemas.bibus._3.SearchPathMultipleObject;
import com.norbevia.developer.schemas.bibus._3.UpdateActionEnum;
import com.norbevia.viewer.action.INorbeviaViewerActionResponse;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.marshallers.AddRequestMarshaller;
import com.norbevia.viewer.model.marshallers.ElementMarshaller;
import com.norbevia.viewer.model.marshallers.IArgumentMarshaller;
import com.norbevia.viewer.model.marshallers.PropEnumMarshaller;
import com.norbevia.viewer.model.marshallers.SearchPathMultipleObjectMarshaller;
import com.norbevia.viewer.utility.EncodingUtility;
import com.norbevia.viewer.utility.XMLUtility;
import com.norbevia.viewer.view.CvOutput;
import com.norbevia.viewer.view.INorbeviaViewerOutputResponse;
import com.norbevia.viewer.view.OutputResponseHelper;
import com.norbevia.viewer.view.StringBufferedOutput;
import com.norbevia.xts.ext.XTSExt;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Norbevia Viewer Cached State
 */
public class NorbeviaViewerCachedState
{
	/**
	 * Supplies the content manager service for every load and save call; the constructor sets it.
	 */
	NorbeviaViewerServiceFactory	m_serviceFactory	= null;

	/**
	 * NorbeviaViewerCachedState
	 * 
	 * @param serviceFactory
	 */
	public NorbeviaViewerCachedState(NorbeviaViewerServiceFactory serviceFactory)
	{
		m_serviceFactory = serviceFactory;
	}

	/**
	 * getServiceFactory
	 * 
	 * @return NorbeviaViewerServiceFactory
	 */
	public NorbeviaViewerServiceFactory getServiceFactory()
	{
		return m_serviceFactory;
	}

	/**
	 * load
	 * 
	 * @param state
	 * @throws NorbeviaViewerException 
	 */
	public void load(INorbeviaViewerState state) throws NorbeviaViewerException
	{
		String sObjName			= "";
		
		// The session name comes from m_session when it is non-empty, otherwise from
		// m_sessionConv. processStoredState applies the same test to decide whether only the
		// conversation is restored.
		if (state.getFormFieldAsString("m_session").length() == 0)
		{
			sObjName			= state.getFormFieldAsString("m_sessionConv");
		}
		else
		{
			sObjName			= state.getFormFieldAsString("m_session");
		}
		
		// Finds the runTimeState object whose name equals the session name by search path and asks
		// only for its state property.
		IArgumentMarshaller[]	input					= 
		{
			new SearchPathMultipleObjectMarshaller(new SearchPathMultipleObject("~~/runTimeState[@name=" + quoteSearchPathLiteral(sObjName) + "]")),
			new PropEnumMarshaller(new PropEnum[] {PropEnum.state})
		};

		// Get the content manager service
		NorbeviaViewerServiceFactory		serviceFactory	= getServiceFactory();
		INorbeviaViewerRequest			cmRequest		= serviceFactory.getService(NorbeviaViewerServiceFactory.CMSERVICEREQUEST);		
		// The cast expects the content manager query to answer with a CMServerResponse;
		// processStoredState accepts a null response and then changes nothing.
		CMServerResponse				cmResponse		= (CMServerResponse)cmRequest.executeRequest("query", state, input, "");

		processStoredState(state, cmResponse);
	}

	/**
	 * quoteSearchPathLiteral
	 * 
	 * @param sValue
	 * @return the value as a quoted search path literal
	 * @throws NorbeviaViewerException
	 */
	private static String quoteSearchPathLiteral(String sValue) throws NorbeviaViewerException
	{
		// Quotes with whichever character the value lacks: abc becomes 'abc', and it's becomes
		// "it's". A value holding both kinds of quote cannot be written as a literal and is
		// refused.
		if (sValue.indexOf('\'') < 0)
		{
			return "'" + sValue + "'";
		}
		if (sValue.indexOf('"') < 0)
		{
			return "\"" + sValue + "\"";
		}
		// The IllegalArgumentException only carries the message and becomes the cause of the
		// thrown NorbeviaViewerException.
		IllegalArgumentException	illegalArgumentException	= new IllegalArgumentException("The session name cannot be used in a search path: " + sValue);
		throw new NorbeviaViewerException(null, illegalArgumentException.getMessage(), illegalArgumentException);
	}

	/**
	 * processStoredState
	 * 
	 * @param state
	 * @param responseEnvelope
	 * @throws NorbeviaViewerException 
	 */
	public void processStoredState(INorbeviaViewerState state, CMServerResponse responseEnvelope) throws NorbeviaViewerException
	{
		// Nothing is restored when the response is null or its state property is empty, so the
		// form fields stay as they were.
		if (responseEnvelope != null)
		{
			String	sStateXMLSpecifcation	= responseEnvelope.getProperty(PropEnum.state.getValue());
			
			if (sStateXMLSpecifcation.length() > 0)
			{
				try
				{
					Document				document	= XMLUtility.createXMLDocument(sStateXMLSpecifcation);
					Element					norbeviaViewerCachedState	= document.getRootElement();
					int						iIndex;
					int						iListSize;
					Element					parameter;
					String					sName;
					String					sValue;
					// True only for a conversation session, meaning m_sessionConv is set and
					// m_session is empty; this matches the name choice in load.
					boolean					loadConversation	= (state.getFormFieldAsString("m_sessionConv").length() > 0) 
																	&& (state.getFormFieldAsString("m_session").length() == 0);
					
					// Each param element holds a form field name in its name attribute and the
					// value as its text, as written by addFormFieldParameter.
					List					formFieldParameterList	= norbeviaViewerCachedState.elements("param");
					iListSize	= formFieldParameterList.size();
					for (iIndex = 0; iIndex < iListSize; iIndex++)
					{
						parameter	= (Element)formFieldParameterList.get(iIndex);
						sName		= parameter.attributeValue("name");
						sValue		= parameter.getText();
						
						// When loading a conversation only the conversation id is restored; otherwise everything but the conversation id is restored
						if ((loadConversation && "ui.conversation".equals(sName)) || (!loadConversation && !"ui.conversation".equals(sName)))
						{
							// With the params written by buildCachedState, a conversation load
							// sets only ui.conversation. A session load sets ui.action,
							// cv.responseFormat and generatedOutput.
							state.setFormFieldFromString(sName, sValue);
						}
					}	
				}
				catch (Exception exception)
				{
					// Any parse or field-setting failure is rethrown as a NorbeviaViewerException
					// with the original as its cause.
					NorbeviaViewerException norbeviaViewerException	= new NorbeviaViewerException(null, exception.getMessage(), exception);
					throw norbeviaViewerException;
				}
			}
		}
	}

	/**
	 * save
	 * 
	 * @param actionResponse
	 * @param outputResponse
	 * @throws NorbeviaViewerException
	 */
	public void save(INorbeviaViewerActionResponse actionResponse, INorbeviaViewerOutputResponse outputResponse) throws NorbeviaViewerException
	{						
		NorbeviaViewerServiceFactory  serviceFactory			= getServiceFactory();			
		String						sNorbeviaViewerCachedState	= null;
		StringBufferedOutput 		pageOutput					= null;
		
		// page and fragment responses already hold their output in outputResponse. Any other
		// format is rendered through CvOutput first, so the cached state always has string output
		// to store.
		if (("page".equals(actionResponse.getResponseFormat())) || ("fragment".equals(actionResponse.getResponseFormat())))
		{
			// The action response is passed as both action response and state, so its own
			// m_sessionConv field decides whether a conversation id is stored.
			sNorbeviaViewerCachedState	= buildCachedState(outputResponse, actionResponse, actionResponse);
		}
		else
		{
			pageOutput					= new CvOutput();
			sNorbeviaViewerCachedState	= buildCachedState(pageOutput.render(actionResponse), actionResponse, actionResponse);
		}

		// The object is named from m_session only, so it matches load's lookup only when m_session
		// was set.
		IArgumentMarshaller[] 		addObjectsMarshaller		= getAddObjects(actionResponse.getFormFieldAsString("m_session"), sNorbeviaViewerCachedState);
		
		AddOptions					addOptions					= new AddOptions();
		addOptions.setUpdateAction(UpdateActionEnum.update);
		
		// The add targets the ~~ search path with update as its update action and carries the
		// single item element from getAddObjects.
		IArgumentMarshaller[]	 	arguments					= {new AddRequestMarshaller("~~", addObjectsMarshaller, addOptions) };
		NorbeviaViewerRequest			request						= new NorbeviaViewerRequest("add", actionResponse, arguments, ""); 
		INorbeviaViewerRequest 		cmRequest					= serviceFactory.getService(NorbeviaViewerServiceFactory.CMSERVICEREQUEST);
		
		cmRequest.executeRequest(request);
	}
	
	/**
	 * @param objectName
	 * @param value
	 * @return IArgumentMarshaller[]
	 * @throws NorbeviaViewerException 
	 */
	public IArgumentMarshaller[] getAddObjects(String objectName, String value) throws NorbeviaViewerException
	{
		StringBuffer 	addObject				= new StringBuffer();
		Element 		object;
		
		// Builds a bus:runTimeState item whose defaultName is the object name and whose state is
		// the cached XML. Both values are XML-encoded, so the cached XML is stored as escaped text
		// inside bus:value and not as child elements.
		addObject.append("<item ");
		addObject.append("xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ");
		addObject.append("xmlns:bus=\"http://developer.norbevia.com/schemas/bibus/3/\" ");
		addObject.append("xsi:type=\"bus:runTimeState\">");			
		addObject.append("<bus:defaultName xsi:type=\"bus:tokenProp\">");
		addObject.append("<bus:value>");
		addObject.append(EncodingUtility.xmlencode(objectName));
		addObject.append("</bus:value>");
		addObject.append("</bus:defaultName>");
		addObject.append("<bus:state xsi:type=\"bus:anyTypeProp\">");
		addObject.append("<bus:value>");
		addObject.append(EncodingUtility.xmlencode(value));
		addObject.append("</bus:value>");
		addObject.append("</bus:state>");
		addObject.append("</item>");
		
		try
		{
			// Parsing the built text turns it into an element for ElementMarshaller. A failure is
			// rethrown as a NorbeviaViewerException.
			object = DocumentHelper.parseText(addObject.toString()).getRootElement();		
			IArgumentMarshaller[]				addRequestArgumentMarshaller	= {new ElementMarshaller(object)};		
			return addRequestArgumentMarshaller;
		}
		catch (DocumentException e)
		{
			NorbeviaViewerException norbeviaViewerException	= new NorbeviaViewerException(null, e.getMessage(), e);
			throw norbeviaViewerException;
		}
	}

	/**
	 * buildCachedState
	 * 
	 * @param outputResponse
	 * @param actionResponse
	 * @param state
	 * @return String
	 */
	public String buildCachedState(INorbeviaViewerOutputResponse outputResponse, INorbeviaViewerActionResponse actionResponse, INorbeviaViewerState state)
	{
		Element		norbeviaViewerCachedState;
		
		// Produces <NorbeviaViewerCachedState> with one <param name="..."> per form field. Reloading
		// it replays the request as action cachedOutput with responseFormat cached.
		norbeviaViewerCachedState	= DocumentHelper.createElement("NorbeviaViewerCachedState");
				
		addFormFieldParameter(norbeviaViewerCachedState, "ui.action", "cachedOutput");
		addFormFieldParameter(norbeviaViewerCachedState, "cv.responseFormat", "cached");
		addFormFieldParameter(norbeviaViewerCachedState, "generatedOutput", XTSExt.web64encode(outputResponse.getStringOutput(), true));

		// ui.conversation is written only when m_sessionConv is set, so only conversation sessions
		// can later restore a conversation id.
		if (state.getFormFieldAsString("m_sessionConv").length() > 0)
		{
			addFormFieldParameter(norbeviaViewerCachedState, "ui.conversation", OutputResponseHelper.getConversation(actionResponse));
		}
		
		return norbeviaViewerCachedState.asXML();
	}

	/**
	 * addFormFieldParameter
	 * 
	 * @param parentNode
	 * @param sName
	 * @param sValue
	 */
	public void addFormFieldParameter(Element parentNode, String sName, String sValue)
	{
		Element		param;
		
		// Each call appends a new param child without checking for an existing one, so calling
		// twice with the same name yields two params.
		param	= parentNode.addElement("param");
		param.addAttribute("name", sName);
		param.setText(sValue);
	}
}
