/*
 * Builds an HTML page whose head holds script includes and an inline script that sets up the
 * viewer object, and stores a transient specification in a form field along the way. generateHTML
 * first parses the report spec from the "ui.spec" form field into m_reportSpecNode, and every
 * later spec lookup reads that field, so parsing must come first. The transient spec lists report
 * parameters taken from the SOAP response's asynch detail parameters and burst items taken from
 * the spec's burst groups. Each entry is paired with a model item expression looked up in the
 * spec's queries. updateFormFields writes the encoded spec into "cv.transientSpec" and empties
 * "ui.spec" before the script object is built.
 */
package com.norbevia.viewer.view;

import com.norbevia.rap.actions.v5spechelpers.V5X;
import com.norbevia.rap.utility.XMLUtility;
import com.norbevia.viewer.action.INorbeviaViewerActionResponse;
import com.norbevia.viewer.model.NorbeviaViewerDispatcherHandlerState;
import com.norbevia.viewer.model.SOAPResponse;
import com.norbevia.viewer.utility.DebugLogger;
import com.norbevia.viewer.utility.IPFLogger;
import com.norbevia.viewer.utility.Protect;
import com.norbevia.xts.ext.XTSExt;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class GetTransientsOutput extends HtmlOutput
{
	/**
	 * Root of the parsed report spec. It stays null when "ui.spec" is empty or fails to parse, and
	 * then every spec lookup yields an empty string.
	 */
	private Element m_reportSpecNode = null;

	public void generateHTML(
			INorbeviaViewerActionResponse actionResponse,
			StringBuilder sbOutput)
	{
		// Must run before the head is written, because updateFormFields reads m_reportSpecNode and
		// then empties "ui.spec"; the action response is also passed where the state is expected.
		parseReportSecification(actionResponse);
		writeOpeningHTMLElement(sbOutput, actionResponse);

		writeHead(sbOutput, actionResponse);

		// No body is written; the page ends right after the head.
		sbOutput.append("</html>");
	}
	
	public void writeHead(StringBuilder sbOutput, INorbeviaViewerActionResponse actionResponse)
	{
		sbOutput.append("<head>\n");
		sbOutput.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/>\n");
		
		writeJavaScriptIncludes(actionResponse, sbOutput);
		writeInlineScript(actionResponse, sbOutput);
		
		sbOutput.append("</head>\n");
	}
	
	private void writeJavaScriptIncludes(INorbeviaViewerActionResponse actionResponse, StringBuilder sbOutput)
	{
		String sWebContentRoot = actionResponse.getWebContentRoot();
		DebugLogger debugLogger = actionResponse.getDebugLogger();
		
		// In JS debug mode each viewer script is included as its own file; otherwise, including
		// when there is no logger, the XML parser and the combined standalone core are used, with
		// the debug logger added only when JSON logging is on.
		if (debugLogger != null && debugLogger.isJsDebugEnabled())
		{
			sbOutput.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot + "/rv/CNorbeviaViewerUtilities.js\"></script>\n");
			sbOutput.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot + "/rv/CNorbeviaViewer.js\"></script>\n");
			sbOutput.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot + "/rv/configuration/ViewerConfig.js\"></script>\n");
			sbOutput.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot + "/rv/configuration/ViewerUIConfig.js\"></script>\n");
			sbOutput.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot + "/rv/configuration/ViewerHttpRequestConfig.js\"></script>\n");
			sbOutput.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot + "/rv/configuration/ViewerEventsConfig.js\"></script>\n");
			sbOutput.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot + "/rv/state/ViewerState.js\"></script>\n");
			sbOutput.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot + "/rv/CViewerToolbar.js\"></script>\n");
			sbOutput.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot + "/rv/CNorbeviaViewerDebugLogger.js\"></script>\n");
			sbOutput.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot + "/rv/serverrequest/handlers/IRequestHandler.js\"></script>\n");
			sbOutput.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot + "/rv/serverrequest/handlers/BaseRequestHandler.js\"></script>\n");
			sbOutput.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot + "/rv/serverrequest/handlers/standalone/RequestHandler.js\"></script>\n");
			sbOutput.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot + "/rv/common.js\"></script>\n");
		}
		else
		{
			sbOutput.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot + "/common/framework/util/XMLParser.js\"></script>\n");
			if (debugLogger != null && debugLogger.isJsonLoggingOn())
			{
				sbOutput.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot + "/rv/CNorbeviaViewerDebugLogger.js\"></script>\n");
			}
			sbOutput.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot + "/rv/viewer.standalone.core.js\"></script>\n");
		}
	}

	public void writeInlineScript(INorbeviaViewerActionResponse actionResponse, StringBuilder sbOutput)
	{
		// Form fields are updated before the script object is built from the same action response.
		updateFormFields(actionResponse);
		
		ReportBodyGenerator.writeScriptOpeningTag(sbOutput, actionResponse);
		
		NorbeviaViewerJavaScriptObject norbeviaViewerJavaScriptObject = getNorbeviaViewerJavaScriptObject(actionResponse, sbOutput);

		// Construction comes first, then state, then environment variables with the product
		// locale.
		norbeviaViewerJavaScriptObject.constructObject();
		norbeviaViewerJavaScriptObject.setNorbeviaViewerState(actionResponse);
		norbeviaViewerJavaScriptObject.addEnvironmentVariables(actionResponse, NorbeviaViewerDispatcherHandlerState.getProductLocale(actionResponse));
		
		ReportBodyGenerator.writeScriptClosingTag(sbOutput, actionResponse);
	}


	public void updateFormFields(
			INorbeviaViewerActionResponse actionResponse)
	{
		Element transientSpec = generateTransientSpec(actionResponse);

		if (transientSpec != null)
		{
			// The spec element is serialized with asXML and web64-encoded before it is stored as a
			// string field.
			actionResponse.setFormFieldFromString("cv.transientSpec", XTSExt.web64encode(transientSpec.asXML(), true));
		}
		
		// Emptied once its contents have already been parsed into m_reportSpecNode by
		// parseReportSecification.
		actionResponse.setFormFieldFromString("ui.spec", "");
	}

	public Element generateTransientSpec(INorbeviaViewerActionResponse actionResponse)
	{
		return generateTransientSpec(actionResponse, null);
	}

	/**
	 * A null includeParameters keeps every named parameter; otherwise only names in the set are
	 * written. The result always has a reportParameters child and a burst/burstItems child, even
	 * when both are empty.
	 */
	public Element generateTransientSpec(INorbeviaViewerActionResponse actionResponse, Set includeParameters)
	{
		Element transientSpecNode = DocumentHelper.createElement("NorbeviaViewerTransientSpecification");
		writeReportParametersSpec(actionResponse, transientSpecNode, includeParameters);
		writeBurstSpec(actionResponse, transientSpecNode);
		return transientSpecNode;
	}

	
	private void writeReportParametersSpec(INorbeviaViewerActionResponse actionResponse, Element transientSpecNode, Set includeParameters)
	{
		Element reportParametersNode = transientSpecNode.addElement("reportParameters");
		
		// actionResponse must be a SOAPResponse or the cast fails. A null list leaves
		// reportParameters empty.
		List parametersList = ((SOAPResponse)actionResponse).getNodes("./*/*[local-name()='result']/*[local-name()='details']/*[local-name()='item'][@xsi:type='bus:asynchDetailParameters']/*[local-name()='parameters']/item"); //$NON-NLS-1$
		if (parametersList != null)
		{
			for (int index = 0; index < parametersList.size(); index++)
			{
				Element parameter = (Element)parametersList.get(index);

				Element name = (Element)parameter.selectSingleNode("./*[local-name()='name']");
				Element modelFilterItem = (Element)parameter.selectSingleNode("./*[local-name()='modelFilterItem']");
				// The model item comes from the parameter's own modelFilterItem text if present,
				// else from the report spec, else stays "". The lookup runs even for parameters
				// the filter drops later.
				String sModelFilterItemValue = "";
				if (modelFilterItem != null)
				{
					sModelFilterItemValue = modelFilterItem.getText();
				}
				else if (name != null)
				{
					//modelFilterItem is missing - look in report spec for it...
					sModelFilterItemValue = getModelFilterItemFromSpec(name.getText());
				}

				// Items without a name element are skipped.
				if (name != null && (includeParameters == null || includeParameters.contains(name.getText())))
				{
					Element reportParameterNode = reportParametersNode.addElement("reportParameter");
					reportParameterNode.addAttribute("parameterName", name.getText());
					reportParameterNode.addAttribute("modelItem", sModelFilterItemValue);
					
					// The attribute multivalued="true" is set when any capability item's text
					// equals "multivalued", ignoring case; a repeated match only sets the same
					// attribute again.
					List<Element> capabilities = XMLUtility.selectNodes(parameter, ".//*[local-name()='capabilities']/*[local-name()='item']"); //$NON-NLS-1$
					for (Element c: capabilities)
					{
						if ("multivalued".equalsIgnoreCase(c.getText()))
						{
							reportParameterNode.addAttribute("multivalued", "true");
						}
					}
				}
			}
		}
	}

	/**
	 * Finds an element anywhere in the spec whose parameter attribute equals the name, then
	 * resolves its refQuery together with the refDataItem of the first child that has a non-empty
	 * one. Example: parameter="p1" refQuery="Q1" with child refDataItem="Year" gives the
	 * expression of data item Year in query Q1. A missing spec, prompt or child gives "".
	 */
	private String getModelFilterItemFromSpec(String parameterName)
	{
		String sModelFilterItemValue = "";
		
		if (m_reportSpecNode != null)
		{
			Element promptNode = (Element)m_reportSpecNode.selectSingleNode("//*[@parameter='" + parameterName + "']");
			if (promptNode != null)
			{
				String sRefQuery = promptNode.attributeValue("refQuery");
				
				Element promptChild = (Element)promptNode.selectSingleNode("*[@refDataItem != '']");
				if (promptChild != null)
				{
					sModelFilterItemValue = getRefDataItemExpression(sRefQuery, promptChild.attributeValue("refDataItem"));
				}
			}
		}
		
		return sModelFilterItemValue;
	}
	
	/**
	 * Writes one burstItem per burstGroup, with burstName set to the group's refDataItem and
	 * modelItem resolved against the burst element's refQuery. Without a spec or a burst element,
	 * burstItems stays empty.
	 */
	private void writeBurstSpec(INorbeviaViewerActionResponse actionResponse, Element transientSpecNode)
	{
		Element burstNode = transientSpecNode.addElement("burst");
		Element brustItemsNode = burstNode.addElement("burstItems");

		if (m_reportSpecNode != null)
		{
			Element specBurstNode = m_reportSpecNode.element("burst");
			if (specBurstNode != null)
			{
				Element burstGroupsNode = specBurstNode.element("burstGroups");
				String sRefQuery = specBurstNode.attributeValue("refQuery");
				List burstGroupsList = burstGroupsNode.elements("burstGroup");
				
				for (int burstGroupIndex = 0; burstGroupIndex < burstGroupsList.size(); burstGroupIndex++)
				{
					Element burstGroup = (Element)burstGroupsList.get(burstGroupIndex);
					String sRefDataItem = burstGroup.attributeValue("refDataItem");
					String sModelFilterItemValue = getRefDataItemExpression(sRefQuery, sRefDataItem);
					
					Element burstItemNode = brustItemsNode.addElement("burstItem");
					burstItemNode.addAttribute("burstName", sRefDataItem);
					burstItemNode.addAttribute("modelItem", sModelFilterItemValue);
				}
			}
		}
	}

	/**
	 * Maps the tag name of a query selection child to the relative XPath of its expression text,
	 * for example dataItemLevelSet to dmLevel/LUN. Any tag not listed resolves to "".
	 */
	static HashMap m_dataItemExpressionXPath = null;
	
	static
	{
		m_dataItemExpressionXPath = new HashMap();
		m_dataItemExpressionXPath.put("dataItem", "./*[local-name()='expression']");
		m_dataItemExpressionXPath.put("dataItemChildrenSet", "./*[local-name()='dmMember']/*[local-name()='MUN']");
		m_dataItemExpressionXPath.put("dataItemSetExpression", "./*[local-name()='expression']");
		m_dataItemExpressionXPath.put("dataItemLevelSet", "./*[local-name()='dmLevel']/*[local-name()='LUN']");
		m_dataItemExpressionXPath.put("dataItemHierarchySet", "./*[local-name()='dmHierarchy']/*[local-name()='HUN']");
		m_dataItemExpressionXPath.put("dataItemNamedSet", "./*[local-name()='NSUN']");
	}

	public String getRefDataItemExpression(String sRefQuery, String sRefDataItem)
	{
		if (sRefDataItem == null || sRefDataItem.length() == 0 ||
				sRefQuery == null || sRefQuery.length() == 0)
		{
			return "";
		}
		
		Element refDataItem = (Element)m_reportSpecNode.selectSingleNode("./*[local-name()='queries']" +
								"/*[local-name()='query'][@name=" + V5X.safeValue(sRefQuery) + "]" +
								"/*[local-name()='selection']" +
								"/*[@name=" + V5X.safeValue(sRefDataItem) + "]");
		
		if (refDataItem != null)
		{
			String sRefDataItemTag = refDataItem.getName();
			String sExpressionXPath = (String)m_dataItemExpressionXPath.get(sRefDataItemTag);
			
			if (sExpressionXPath != null)
			{
				Element expression = ((Element)refDataItem.selectSingleNode(sExpressionXPath));
				if (expression != null)
				{
					return expression.getText();
				}
			}
		}
			
		return "";
	}
	
	/**
	 * An empty field leaves m_reportSpecNode unchanged.
	 */
	public void parseReportSecification(INorbeviaViewerActionResponse actionResponse)
	{
		// Get the v5 report specification
		String sV5ReportSpecification = actionResponse.getFormFieldAsString("ui.spec"); //$NON-NLS-1$
		if (sV5ReportSpecification.length() > 0)
		{
			try
			{
				// A value not starting with "<" is treated as wrapped, passed through
				// Protect.cafaction "sign_unwrap" and web64-decoded before parsing.
				if ( ! sV5ReportSpecification.startsWith("<") ) //$NON-NLS-1$
				{
					sV5ReportSpecification = XTSExt.web64decode( Protect.cafaction( "sign_unwrap", sV5ReportSpecification ), true);
				}
				Document document = com.norbevia.viewer.utility.XMLUtility.createXMLDocument(sV5ReportSpecification);
				m_reportSpecNode = document.getRootElement();
			} 
			catch (Exception exception)
			{
				// Any unwrap or parse failure is only logged, leaving m_reportSpecNode as it was.
				IPFLogger.getInstance().error(exception.getMessage(), exception, getClass().getName());
			}
		}
	}
	
	/**
	 * Null until parseReportSecification has parsed a spec.
	 */
	public Element getReportSpecNode()
	{
		return m_reportSpecNode;
	}
}
