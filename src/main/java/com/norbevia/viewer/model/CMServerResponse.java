/*
 * Reads object properties out of a SOAP response body and hands full rendering to a Renderer. The
 * constructor finds two roots in the body: a single-object item under queryResponse/result, and a
 * returns element that holds numbered query replies. The getters read from the first root and fall
 * back to reply 1 of the second. Output format, rerun target and report version are derived from
 * these properties and the viewer state. Whether the app server can take compressed MIME output is
 * worked out once from static server info and a config list, then cached for every instance.
 */
package com.norbevia.viewer.model;

import com.norbevia.p2pd.util.PropertyInserter;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.viewer.controller.NorbeviaViewerDispatcherHandler;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.render.Renderer;
import com.norbevia.viewer.render.RendererFactory;

import org.dom4j.Element;
import org.dom4j.Node;

public class CMServerResponse extends SOAPResponse
{
	/**
	 * Shared by all instances and read once at class load; setServerInfo can replace it, which
	 * only matters before the MIME safety result is first cached.
	 */
	private static String m_serverInfo = PropertyInserter.getProperty("com.norbevia.pogo.serverInfo");
	/**
	 * Null means not yet worked out; isAppServerMIMECompressedSafe fills it on first call, and
	 * setMIMECompressedSafe can set it, including back to null to force a recheck.
	 */
	private static Boolean m_isMIMECompressedSafe = null;
	
	private static String MULTI_RESPONSE_ROOT_XPATH = "*[local-name()='queryResponse']/returns";
	
	/**
	 * Held per instance despite the constant-style name; setRootXPath changes it and re-selects
	 * cmRootResponse.
	 */
	private String ROOT_XPATH = "*[local-name()='queryResponse']/result/item";
	/**
	 * Each root stays null when the envelope or body is missing or the path matches nothing, and
	 * every reader below checks for that.
	 */
	private Element cmRootResponse = null;
	private Element cmMultiResponseRoot = null;
	
	private Renderer detailOutputRenderer;
	
	public CMServerResponse(INorbeviaViewerState state, BIBusEnvelope responseEnvelope)
	{
		// Uses the factory's default renderer for getDetailOutput.
		this(state, responseEnvelope, RendererFactory.getRenderer());
	}
	
	public CMServerResponse(INorbeviaViewerState state, BIBusEnvelope responseEnvelope, Renderer renderer)
	{
		super(state, responseEnvelope);
		
		if (m_responseEnvelope != null && m_responseEnvelope.getBody() != null)
		{
			cmRootResponse = (Element)m_responseEnvelope.getBody().selectSingleNode(ROOT_XPATH);
			cmMultiResponseRoot = (Element)m_responseEnvelope.getBody().selectSingleNode(MULTI_RESPONSE_ROOT_XPATH);
		}
		
		detailOutputRenderer = renderer;
	}
	
	public void setRootXPath(String xpath)
	{
		ROOT_XPATH = xpath;
		// Re-selects under the new path so later property reads use it; with no body, the previous
		// root element is kept.
		if (m_responseEnvelope != null && m_responseEnvelope.getBody() != null)
		{
			cmRootResponse = (Element)m_responseEnvelope.getBody().selectSingleNode(ROOT_XPATH);
		}
	}
	
	public String getRootXPath()
	{
		return ROOT_XPATH;
	}
	
	public String getProperty(String propName)
	{
		// An empty string, not null, is returned when nothing matches, so callers can test its
		// length.
		String sPropValue = "";
		if (cmRootResponse != null)
		{
			Element property = (Element)cmRootResponse.selectSingleNode(propName + "/value");
			if (property != null)
			{
				sPropValue =  property.getText();
			}
		}
		else
		{
			// Falls back to the first reply only when there is no single-object root; a root that
			// exists but lacks the property still yields an empty string, unlike
			// getComplexProperty.
			sPropValue = getProperty(propName, 1);
		}
		return sPropValue;
	}
	
	public String getProperty(String propName, int iQueryReply)
	{
		String sPropValue = "";
		if (cmMultiResponseRoot != null)
		{
			Element property = (Element)cmMultiResponseRoot
					.selectSingleNode("item[position() = " + iQueryReply + "]/queryResult/item/" + propName + "/value");
			if (property != null)
			{
				sPropValue =  property.getText();
			}
		}
		return sPropValue;
	}
	
	public Element getComplexProperty(String propName)
	{
		Element propElement = null;
		if (cmRootResponse != null)
		{
			propElement = (Element)cmRootResponse.selectSingleNode(propName);
		}
		if (propElement == null)
		{
			// this is a query reply.
			propElement = getComplexProperty(propName, 1);  // multi-reply, just return the first one
		}
		return propElement;
	}
	
	public Element getComplexProperty(String propName, int iQueryReply)
	{
		Element propElement = null;
		if (cmMultiResponseRoot != null)
		{
			propElement = (Element)cmMultiResponseRoot
					.selectSingleNode("item[position()=" + iQueryReply + "]/queryResult/item/" + propName);
		}
		return propElement;
	}
	
	public Element queryForNode(String xpath)
	{
		Element propElement = null;
		if (m_responseEnvelope != null && m_responseEnvelope.getBody() != null)
		{
			propElement = (Element)m_responseEnvelope.getBody().selectSingleNode(xpath);
		}
		return propElement;
	}
	
	@Override
	public void getDetailOutput(StringBuilder sbOutput) throws NorbeviaViewerException
	{
		// Passes this object so the renderer can call the property getters.
		sbOutput.append(detailOutputRenderer.renderDetailOutput(this));
	}
	
	public INorbeviaViewerState getState()
	{
		return m_state;
	}

    public static void setServerInfo( String serverInfo )
    {
        m_serverInfo = serverInfo;
    }
	
	public static void setMIMECompressedSafe(Boolean isMIMECompressedSafe) {
		m_isMIMECompressedSafe = isMIMECompressedSafe;
	}
	
	public boolean isAppServerMIMECompressedSafe()
	{
		// Stored statically, so the first computing call's server info and config decide the
		// answer for all instances until setMIMECompressedSafe changes it.
		if (m_isMIMECompressedSafe == null)
		{
			// Safe is the default when there is no server info or no configured list.
			Boolean isSafe = Boolean.TRUE;
			if (m_serverInfo != null)
			{
				String[] unsafeAppServers = null;
				String sConfigUnsafeAppServers = NorbeviaViewerDispatcherHandler.getConfigValues().getProperty("unsafeMIMECompressedServers");
				if (sConfigUnsafeAppServers != null && !"".equals(sConfigUnsafeAppServers))
				{
					// Entries are compared as substrings, spaces included; a list X,Y against
					// server info containing Y gives false.
					unsafeAppServers = sConfigUnsafeAppServers.split(",");
				}
				if (unsafeAppServers != null)
				{
					for (int i = 0; i < unsafeAppServers.length; i++)
					{
						// do we have a match?
						if (m_serverInfo.indexOf(unsafeAppServers[i]) != -1)
						{
							isSafe = Boolean.FALSE;
							break;
						}
					}
				}
			}
			
			m_isMIMECompressedSafe = isSafe;
			
			// Both lines are logged only on the computing call, since later calls return the
			// cached value.
			if (m_state.getDebugLogger() != null)
			{
				String serverIDstring = "server ID string:"+m_serverInfo;
			    m_state.getDebugLogger().log(serverIDstring.getBytes(), "serverInfoIdString.log", false, null);
			    			    			    
				m_state.getDebugLogger().log(("isMimeCompressedSafe:"+m_isMIMECompressedSafe.toString()).getBytes(), "serverInfoIdString.log", false, null);
			}
		}
		return m_isMIMECompressedSafe;
	}
	
	@Override
	public String getStatus() {
		return "complete";
	}

	@Override
	public String getContentFormat() {
		String sFormat = "";
		String sAction = m_state.getAction();
		// The view action takes the object's format property; every other action reads
		// executionFormat.
		if (sAction.compareTo("view")==0)
		{
			String sOutputFormat = getProperty("format");
			if (sOutputFormat!=null && sOutputFormat.length()!=0)
			{
				sFormat = sOutputFormat;
			}
		}
		else
		{
			String sExecutionFormat = getProperty("executionFormat");
			if (sExecutionFormat!=null && sExecutionFormat.length() != 0)
			{
				sFormat = sExecutionFormat;
			}
		}
		// Fallback order is the property, then the user's format preference, then HTML.
		if ( sFormat.length()== 0 )
		{
			sFormat = m_state.getUserPreference("format");
			if (sFormat==null || sFormat.length()==0)
			{
				sFormat = "HTML";
			}
		}
		return sFormat;
	}
	
	@Override
	public String getReRunObj() {
		// Comes from the first reply when there is no single-object root or it lacks ancestors.
		Element ancestorsNode = getComplexProperty("ancestors");

		if (ancestorsNode != null)
		{
			// Takes the first ancestor whose class is one of the four runnable ones, so a report
			// version under a report yields the report's search path.
			Node runnableSearchPathNode = ancestorsNode.selectSingleNode("value/item[objectClass='report' or objectClass='query' or objectClass='analysis' or objectClass='reportView']/searchPath");
			if (runnableSearchPathNode != null)
			{
				return runnableSearchPathNode.getText();
			}
		}
		return "";
	}
	
	@Override
	public String getReportVersion() {
		Element ancestorsNode = getComplexProperty("ancestors");
		if (ancestorsNode != null)
		{
			// Returns the title of the first reportVersion ancestor, or an empty string when there
			// is none.
			Node reportVersionTitleNode = ancestorsNode.selectSingleNode("value/item[objectClass='reportVersion']/title");
			if (reportVersionTitleNode != null)
			{
				return reportVersionTitleNode.getText();
			}
		}
		return "";
	}
}
