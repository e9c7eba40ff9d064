package com.norbevia.viewer.action;

import com.norbevia.developer.schemas.bibus._3.ParameterValue;
import com.norbevia.developer.schemas.bibus._3.ParmValueItem;
import com.norbevia.rap.actions.ReportInfo;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.NorbeviaViewerRequest;
import com.norbevia.viewer.model.NorbeviaViewerServiceFactory;
import com.norbevia.viewer.model.INorbeviaViewerRequest;
import com.norbevia.viewer.model.INorbeviaViewerState;
import com.norbevia.viewer.model.ParameterValueManager;
import com.norbevia.viewer.model.SOAPResponse;
import com.norbevia.viewer.model.marshallers.IArgumentMarshaller;
import com.norbevia.viewer.utility.IPFLogger;
import com.norbevia.viewer.utility.Protect;
import com.norbevia.viewer.view.GetTransientsOutput;
import com.norbevia.xts.ext.XTSExt;
import com.ibm.json.java.JSONObject;

import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class BuxGetParametersSubAction extends BuxSubAction
{
	/**
	 * A match under this path lets getParameterValueManagerForWidget go three levels up, to the
	 * widget, and look for the widget's parameterValues.
	 */
	public static String WIDGET_GLOBAL_PROMPT_XPATH = "widget/NorbeviaViewerTransientSpecification/reportParameters/reportParameter";
	/**
	 * Keyed by the widget's unique path, so each widget's parameter values are parsed at most once
	 * per instance.
	 */
	private HashMap<String,ParameterValueManager> m_parameterValueManagers = new HashMap<String,ParameterValueManager>();
	private JSONObject m_reportInfoProperties = null;
	private boolean m_bCanHandleWorkingResponse = true;

	public BuxGetParametersSubAction(INorbeviaViewerState state, NorbeviaViewerServiceFactory serviceFactory){
		initialize(state, serviceFactory);
	}

	@Override
	public SOAPResponse executeRequest() throws NorbeviaViewerException
	{
		// use the specification when there is one, unless the report is a prompt widget
		boolean useSpec = (m_state.getSpecification() != null);
		
		try
		{
			String rapReportInfo = m_state.getFormFieldAsString("rap.reportInfo");
			JSONObject reportInfoProperties = ReportInfo.getReportLevelProperties(rapReportInfo);
			
			// Prompt widgets use getParameters instead of the specification. They keep their
			// report info so that only their own parameters are built later.
			if (reportInfoProperties != null && ReportInfo.isPromptWidget(reportInfoProperties) )
			{
				m_reportInfoProperties = reportInfoProperties;
				useSpec = false;
			}
		}
		catch (Exception e)
		{
            // A failure while reading rap.reportInfo is rethrown with the original exception as
            // cause.
            throw new NorbeviaViewerException(m_state.getBusEnvelope(), e.getMessage(), e);
		}
		
		SOAPResponse result = null;
		INorbeviaViewerRequest rsRequest = m_serviceFactory.getService(NorbeviaViewerServiceFactory.REPORTSERVICEREQUEST);
		IArgumentMarshaller arguments[] = getGetParameterArguments(useSpec, m_bCanHandleWorkingResponse);
		
		if( useSpec )
		{
		    NorbeviaViewerRequest request = new NorbeviaViewerRequest("getParametersSpecification", m_state, arguments, "high", m_state.isBUX());
			result = rsRequest.executeRequest(request);
		}
		else
		{
			result = rsRequest.executeRequest("getParameters", m_state, arguments, "high");
		}
		return result;
	}
	
	@Override
	public void handleResponse() throws NorbeviaViewerException 
	{
		Element soapBody = soapResponse.getBusEnvelope().getBody();
		Element reportPrompts = null;
		
		//only build the report prompts when the response contains parameters
		if ( soapBody.selectSingleNode("./*/*[local-name()='result']/*[local-name()='details']/*[local-name()='item'][@xsi:type='bus:asynchDetailParameters']/*[local-name()='parameters']/item") != null ) 
		{
			// Reached only when the response carries parameters. Otherwise reportPrompts is left
			// unset, but the retrieved flag below is still set.
			GetTransientsOutput transientsOutput = new GetTransientsOutput();
			transientsOutput.parseReportSecification(soapResponse);
			if(m_reportInfoProperties != null)
			{
				Set includeParameters = ReportInfo.getPromptWidgetParameters(m_reportInfoProperties);
				reportPrompts = transientsOutput.generateTransientSpec(soapResponse, includeParameters);
			}
			else
			{
				reportPrompts = transientsOutput.generateTransientSpec(soapResponse);
			}
			//we will get parameter values from the global prompt
			if (getParameterValuesFromGlobalPrompts(reportPrompts))
			{
				// Once any parameter takes a global prompt value, prompting is switched off for
				// the run.
				m_state.getOptionManager().addOption("run.prompt", "false");
			}
			
	    	m_state.setFormFieldFromString("reportPrompts", reportPrompts.asXML());
		}
		
		// flag that the prompt parameters have been retrieved
		m_state.setFormFieldFromString("widget.promptParametersRetrievedOnDrop", "true");		
	}
	
	public void setReportInfoProperties(JSONObject reportInfoProperties){
		m_reportInfoProperties = reportInfoProperties;
	}
	
	/*
	 * Copies the values of matching global prompts into the state's parameter values.
	 * Return true if the prompt value is matched in a global promp box
	 */
	public boolean getParameterValuesFromGlobalPrompts(Element reportPrompts)
	{
		boolean matchFound = false;
		Element matched = null;
		String sWidgetGlobalPrompts = m_state.getFormFieldAsString("widget.globalPromptInfo");
		// An empty widget.globalPromptInfo returns false without changing the state.
		if (sWidgetGlobalPrompts.length() == 0) return false;
		
		Element widgetGlobalPromptsRoot = null;
		try
		{
			SAXReader reader = new SAXReader();
			// Input that declares a DOCTYPE fails to parse, and the method then returns false.
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			widgetGlobalPromptsRoot = reader.read(new StringReader(sWidgetGlobalPrompts)).getRootElement();
		}
		catch( DocumentException e)
		{
			IPFLogger.getInstance().error("Could no parse the gloabl prompt information", this.getClass().getName());
			return false;
		}
		catch( SAXException e)
		{
			IPFLogger.getInstance().error("Could no parse the gloabl prompt information", this.getClass().getName());
			return false;
		}
		
		List reportParameters = reportPrompts.selectNodes("reportParameters/reportParameter");
		if (reportParameters != null)
		{
			for (int index = 0; index < reportParameters.size(); index++)
			{
				Element reportPromptsParameter = (Element)reportParameters.get(index);
				String parameterName = reportPromptsParameter.attributeValue("parameterName");
				String modelItem = reportPromptsParameter.attributeValue("modelItem");
				// A parameter name match wins, and the model item is tried only when the name
				// finds nothing.
				matched =  findMatchFromParameterName(parameterName, widgetGlobalPromptsRoot);
				//only use model item if the parameter name fails
				if (matched == null)
					matched = findMatchFromModelItem(modelItem, widgetGlobalPromptsRoot);

				if (matched != null)
				{
					//mathced prompt parameter name may be different than the report prompts
					String matchedParameterName = matched.attributeValue("parameterName");
					ParameterValueManager parameterValueManager = getParameterValueManagerForWidget(matched);
					if(parameterValueManager != null)
					{					
						// The value is looked up by the global prompt's name, then renamed to the
						// report's name. For a single-valued parameter, only the first value is
						// kept; for example, three values become one.
						ParameterValue parameterValue = parameterValueManager.getParameterValue(matchedParameterName);			
						if(parameterValue != null)
						{
							//rename parameter value name to match one from reportprompt
							parameterValue.setName(parameterName);
							//multi_valued attribute in the prompt definition may be diffent than the prompt multi_valued attribute for the widget
							//If it is supposed to be not multi_valued, keep only the first value
							if(!"true".equals(reportPromptsParameter.attributeValue("multivalued")) && parameterValue.getValue().length > 1)
								parameterValue.setValue(new ParmValueItem[]{parameterValue.getValue()[0]});
							
							// Removing before adding leaves one value per name, replacing any
							// value already on the state.
							m_state.getParameterValueManager().removeParameterValue(parameterName);
							m_state.getParameterValueManager().addParameterValue(parameterValue);
							matchFound = true;
						}
					}
				}
			}//for

		}//if
		return matchFound;
	}

	public ParameterValueManager getParameterValueManagerForWidget(Element matched)
	{
		// parameter value managers are cached per widget
		Element parameterValues = (Element)matched.selectSingleNode("../../../parameterValues");
		if (parameterValues != null)
		{
			// The key is the widget element's path, which is the parent of parameterValues.
			String uniquePath = parameterValues.getParent().getUniquePath();
			if(m_parameterValueManagers.get(uniquePath) != null)
				return m_parameterValueManagers.get(uniquePath);
						
			ParameterValueManager parameters = new ParameterValueManager();	
			String sParameterValues = parameterValues.getText();
			try
			{
				parameters.addParameterValues(sParameterValues);
				// If the first parse yields no values, text not starting with "<" is unwrapped and
				// decoded, and then parsed again. Text starting with "<" is simply parsed a second
				// time.
				if(parameters.toArray().length == 0)
				{
					//parameter values may have been wrapped. If so, unwrap them before adding them to the parameter value manager.
					if(!sParameterValues.startsWith("<"))
					{
						sParameterValues = XTSExt.web64decode(Protect.cafaction("sign_unwrap",sParameterValues), true);
					}
					parameters.addParameterValues(sParameterValues);
				}

				// Cached even when still empty, so the widget is not parsed again.
				m_parameterValueManagers.put(uniquePath, parameters);		
				return parameters;
			}
			catch(NorbeviaViewerException e)
			{
				// Failures are not cached, so a later match on the same widget retries the parse.
				IPFLogger.getInstance().error("Could no parse the gloabl prompt information", this.getClass().getName());
				return null;

			}
		}
		
		return null;
	}
	/*** Look for a match from the parameter name and return the matched element.
	 * Returns null for a null or empty parameterName or when nothing matches.
	 */
	public Element findMatchFromParameterName(String parameterName, Element widgetGlobalPromptsRoot)
	{
		if(parameterName == null || parameterName.length() == 0)
			return null;
		// The quote is chosen to differ from the single quotes in the name. For example, Year's
		// becomes [@parameterName="Year's"].
		String delimiter = parameterName.indexOf("'") == -1 ? "'" : "\"";
		Element match = (Element)widgetGlobalPromptsRoot.selectSingleNode(WIDGET_GLOBAL_PROMPT_XPATH + "[@parameterName=" + delimiter + parameterName + delimiter + "]");
		if(match != null)
			return match;
		
		return null;
	}
	
	/*** Look for a match from the model item and return the matched element.
	 * Returns null for a null or empty modelItem or when nothing matches.
	 */
	public Element findMatchFromModelItem(String modelItem, Element widgetGlobalPromptsRoot)
	{
		if(modelItem == null || modelItem.length() == 0)
			return null;
		String delimiter = modelItem.indexOf("'") == -1 ? "'" : "\"";
		Element match = (Element)widgetGlobalPromptsRoot.selectSingleNode( WIDGET_GLOBAL_PROMPT_XPATH + "[@modelItem=" + delimiter + modelItem + delimiter + "]");
		if(match != null)
			return match;
		return null;
	}
	
	/**
	 * Must be set before executeRequest, which passes it into the request arguments.
	 */
	public void setCanHandleWorkingResponse(boolean flag){
		m_bCanHandleWorkingResponse = flag;
	}
}
