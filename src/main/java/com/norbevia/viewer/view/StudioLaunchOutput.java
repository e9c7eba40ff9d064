package com.norbevia.viewer.view;

import com.norbevia.developer.schemas.bibus._3.ParameterValue;
import com.norbevia.developer.schemas.bibus._3.RunOptionBoolean;
import com.norbevia.developer.schemas.bibus._3.RunOptionLanguageArray;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.viewer.action.INorbeviaViewerActionResponse;
import com.norbevia.viewer.model.INorbeviaViewerState;
import com.norbevia.viewer.model.OptionManager;
import com.norbevia.viewer.model.marshallers.ParameterValuesMarshaller;
import com.norbevia.viewer.utility.IPFLogger;
import com.norbevia.xts.ext.XTSExt;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * This class provides a JavaScript launch function which when called
 * launches a Studio with information known from its current viewer
 * state.  The launch function is chosen from the object class
 * of the current object.
 */
public class StudioLaunchOutput extends HtmlOutput
{
	/**
	 * These names are emitted verbatim as JavaScript function calls, so they must match the
	 * functions that the included cognoslaunch.js provides.
	 */
	private static String NORBEVIA_LAUNCH_METHOD = "norbeviaLaunch";
	private static String NORBEVIA_LAUNCH_IN_WINDOW_METHOD = "norbeviaLaunchInWindow";

	/* Defines output method for the instance of this output
	 * class based on type of output (i.e. html)
	 */
	@Override
	public void generateHTML(INorbeviaViewerActionResponse actionResponse, StringBuilder sbOutput)
	{
		// The head must come before the body, because the body's onload calls launchStudio, which
		// is defined in the head.
		writeOpeningHTMLElement(sbOutput, actionResponse);
		writeHead(sbOutput, actionResponse);
		writeBody(sbOutput, actionResponse);
		sbOutput.append("</html>");
	}
	
	/**
	 * Write out the <head></head> section of the StudioLaunch page
	 * Includes the JavaScript libraries and defines the launching method.
	 * @param StringBuilder the output string buffer
	 * @param INorbeviaViewerActionResponse the action response
	 */
	public void writeHead(StringBuilder sbOutput, INorbeviaViewerActionResponse actionResponse)
	{
		sbOutput.append("<head>\n");
		addScriptLibraries(sbOutput, actionResponse);
		addLaunchMethod(sbOutput, actionResponse);
		sbOutput.append("</head>\n");
	}
	
	/**
	 * Adds a script inclusion tag for all the requited JavaScripts for the
	 * studio launch functionality.
	 * @param StringBuilder the output string buffer
	 * @param INorbeviaViewerActionResponse the action response
	 */
	public void addScriptLibraries(StringBuilder sbOutput, INorbeviaViewerActionResponse actionResponse)
	{
		String sWebContentRoot = actionResponse.getWebContentRoot();
		
		// Include the caf.js - This contains all the utilities for launching studio.
		sbOutput.append("<script language=\"javascript\" src=\""+sWebContentRoot+"/cr1/caf.js\"></script>\n");
		
		// Include the norbeviaLaunch.js - This contains the norbeviaLaunch function.
		sbOutput.append("<script language=\"javascript\" src=\""+sWebContentRoot+"/ps/../cognoslaunch.js\"></script>\n");
	}
	
	/**
	 * Adds a script tag to execute the correct method for launching studio.
	 * If there is a promptvalue given with the state, then it will be passed to the 
	 * launch function and added the the utf begin url data.
	 * If a locale is set in the state, then it will also be added to the url string.
	 * @param StringBuilder the output string buffer
	 * @param INorbeviaViewerActionResponse the action response
 	*/
	public void addLaunchMethod(StringBuilder sbOutput, INorbeviaViewerActionResponse actionResponse)
	{
		//  Add the JavaScript launch function
		sbOutput.append("<script language=\"JavaScript\">\n");
		
		sbOutput.append("function launchStudio()\n{\n");
		// Get the needed elements from the formfields and the state
		String sGateway = XTSExt.javascriptencode(actionResponse.getEnvironmentVariable("SCRIPT_NAME"));
		// Gateway, object path and locale are javascriptencoded because they are spliced into
		// single-quoted JavaScript string literals. The prompt value and the tool come from fixed
		// sets ("true", "false", "" and three studio names), and getParameterValues encodes its
		// own result.
		String sObjectPath = XTSExt.javascriptencode(actionResponse.getFormFieldAsString("ui.object"));
		OptionManager optionManager = actionResponse.getOptionManager();
		String sPromptValue = this.getPromptValueArgument(optionManager);
		String sLocaleValue = XTSExt.javascriptencode(getLocaleValueArgument(optionManager));
		String sParameterValues = this.getParameterValues(actionResponse);
		String sTool = this.getTool(actionResponse);
		String sLaunchMethod = this.getLaunchMethod(actionResponse);
		
		// Write out the launch method depending on the state.
		sbOutput.append(sLaunchMethod + "("
						+ "'_blank', "
						+ "'menubar=no,toolbar=no,status=yes,location=no,resizable=yes,width=650,height=480',"
						+ "'ui.gateway', '"+sGateway+"',"
						+ "'ui.tool', '"+sTool+"',"
						+ "'ui.backURL', '',"
						+ "'ui.object', '"+sObjectPath+"',"
						+ "'ui.drillThroughTargetParameterValues', '"+sParameterValues+"',"
						+ "'ui.action', 'edit',"
						+ "'run.prompt', '"+sPromptValue+"',"
						+ "'run.outputLocale', '"+sLocaleValue+"'"
						+");\n");
		
		// This is used only in the norbeviaLaunchInWindow JS function,
		// The viewer needs to close down it's window having launched
		// the external studio.
		if (sLaunchMethod.equals(NORBEVIA_LAUNCH_IN_WINDOW_METHOD))
		{
			// Any value that contains "1" anywhere, for example "1" or "10", takes the history
			// branch.
			if (actionResponse.getFormFieldAsString("dfemail").indexOf("1") >= 0)
				sbOutput.append("history.go(-(history.length));\n");
			else
			{
				// A window with an opener object is closed. One without an opener steps back a
				// single page instead.
				sbOutput.append("if(typeof window.opener == \"object\")\n{\n");
				sbOutput.append("window.close();\n}\n");
				sbOutput.append("else\n{\n");
				sbOutput.append("history.go(-1);\n}\n");
			}
		}

		sbOutput.append("}\n</script>\n");
	}
	
	/**
	 * Write out the <body></body> section of the StudioLaunch page
	 * Sets the background and calls the launch function
	 * on the load of the body.
	 * @param StringBuilder the output string buffer
	 * @param INorbeviaViewerActionResponse the action response
	 */
	public void writeBody(StringBuilder sbOutput, INorbeviaViewerActionResponse actionResponse)
	{
		sbOutput.append("<body style=\"background-color: #FFFFFF;\" onload=\"launchStudio();\"/>\n");
	}
	
	/**
	 * Gets the value for prompt from the RunOptionBoolean object,
	 * or an empty string when the option is not set.
	 * @param OptionManager the option manager for current state
	 * @return String representing the prompt value
	 */
	public String getPromptValueArgument(OptionManager optionManager)
	{
		// The option stored under "prompt" is cast to RunOptionBoolean. When the option is absent,
		// "" is passed, while isValue gives "true" or "false".
		RunOptionBoolean promptRunOption = (RunOptionBoolean) optionManager.getOption("prompt");
		String sPromptValue;
		if (promptRunOption != null )
		{
			sPromptValue = Boolean.toString(promptRunOption.isValue());
		}
		else
		{
			sPromptValue = "";
		}
		return sPromptValue;
	}
	
	/**
	 * Gets the correct value for the locale.
	 * @param OptionManager the option manager for current state
	 * @return String representing the locale, or an empty string
	 */
	public String getLocaleValueArgument(OptionManager optionManager)
	{
		RunOptionLanguageArray runOptionLanguageArray = (RunOptionLanguageArray) optionManager.getOption("outputLocale");
		String sLocaleValue;
		// A locale is passed only when exactly one is set. A missing option, an empty array or
		// several locales all give "".
		if (runOptionLanguageArray != null && runOptionLanguageArray.getValue().length == 1)
		{
			sLocaleValue = runOptionLanguageArray.getValue()[0];
		}
		else
		{
			sLocaleValue = "";
		}
		
		return sLocaleValue;
	}
	
	/**
	 * Gets the parameter values from the viewer state, marshalls them and 
	 * javascriptencodes them.
	 * @param INorbeviaViewerState the current state to get parameters from
	 * @return String representing the parameters with a safe value for these
	 */
	public String getParameterValues(INorbeviaViewerState state)
	{
		String sParameterValues = "";
		
		// Any exception is logged and "" is returned, so the launch still proceeds, only without
		// parameter values.
		try 
		{
			ParameterValue[] parameterValues = state.getParameterValueManager().toArray();
			// An empty parameter list returns "" without marshalling anything.
			if (parameterValues.length > 0)
			{
				// The marshaller writes a "parameters" element in the BUS namespace under a
				// throwaway root. Only that child element is serialized.
				Element rootNode = DocumentHelper.createElement("root");
				ParameterValuesMarshaller parameterValuesMarshaller = new ParameterValuesMarshaller(parameterValues, DocumentHelper.createQName(
						"parameters", BIBusEnvelope.NS_BUS));
				
				parameterValuesMarshaller.marshall(rootNode);
				sParameterValues = XTSExt.javascriptencode(rootNode.element("parameters").asXML());
			}
		} 
		catch (Exception exception)
		{
			(IPFLogger.getInstance()).error(exception.getMessage(), exception, StudioLaunchOutput.class.getName());
		}
		
		return sParameterValues;
	}
	
	/**
	 * Gets the name of the correct studio to use which will either be
	 * query, analysis or report studio.
	 * @param INorbeviaViewerState the current state to get information from
	 * @return the String representing the correct studio
	 */
	public String getTool(INorbeviaViewerState state)
	{
		String sTool;
		String sObjectClass = state.getFormFieldAsString("ui.objectClass");
		// Only "query" and "analysis" are mapped explicitly; anything else, including a missing
		// field, opens ReportStudio.
		if ("query".equals(sObjectClass)) 
		{
			sTool = "QueryStudio";
		} 
		else if ("analysis".equals(sObjectClass)) 
		{
			sTool = "AnalysisStudio";
		} 
		else 
		{
			sTool = "ReportStudio";
		}
		return sTool;
	}
	
	/**
	 * Gets the name of the correct method to use for launching studio.
	 * @param INorbeviaViewerState the current state to get information from
	 * @return the String representing the correct method
	 */
	public String getLaunchMethod(INorbeviaViewerState state)
	{
		String sObjectClass = state.getFormFieldAsString("ui.objectClass");
		
		String sLaunchMethod;
		// Only "query" uses norbeviaLaunch. Every other class launches in a window and therefore
		// also gets the window-closing script.
		if ("query".equals(sObjectClass))
		{
			sLaunchMethod = NORBEVIA_LAUNCH_METHOD;
		}
		else 
		{
			sLaunchMethod = NORBEVIA_LAUNCH_IN_WINDOW_METHOD;
		}
		return sLaunchMethod;
	}
}
