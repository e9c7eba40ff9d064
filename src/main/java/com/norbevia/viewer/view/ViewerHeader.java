/*
 * Builds the HTML table rows that sit above a viewer's report. The first is a banner row with the
 * logo, the title, an optional debug notice and a banner toolbar cell. The second holds the main
 * toolbar cell. render is the entry point and emits nothing for BUX responses; otherwise
 * addHeaders adds the banner row only when form fields and the UI blacklist allow it, while
 * addToolbarPlaceholder always adds the toolbar row. Element ids end with the HTML-encoded cv.id
 * form field, so each viewer gets its own empty cells that lifecycle code fills later. The title
 * comes from a skin branding property, else an OEM customHeader entry, else a localized default
 * with the report name.
 */
package com.norbevia.viewer.view;

import com.norbevia.portal.skin.SkinCache;
import com.norbevia.viewer.action.INorbeviaViewerActionResponse;
import com.norbevia.viewer.configuration.NorbeviaViewerBlacklist;
import com.norbevia.viewer.configuration.NorbeviaViewerSystemParams;
import com.norbevia.viewer.model.NorbeviaViewerDispatcherHandlerState;
import com.norbevia.viewer.utility.EncodingUtility;
import com.norbevia.viewer.utility.MessageManager;
import com.ibm.cognos.i18n.util.Bidi;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Attribute;
import org.dom4j.Element;

public class ViewerHeader 
{

	public static StringBuffer render( INorbeviaViewerActionResponse actionResponse, String sProductLocale ) 
	{
		// Stays empty for BUX responses, so callers always get a StringBuffer, never null.
		StringBuffer sbViewerHeader = new StringBuffer("");
		if( !actionResponse.isBUX() )
        {
			// Appending the header before the toolbar placeholder puts the banner row above the
			// toolbar row in the page.
			sbViewerHeader.append( addHeaders( actionResponse, sProductLocale ) );
			sbViewerHeader.append( addToolbarPlaceholder( actionResponse ) );
		}
		return sbViewerHeader;
	}
	
	public static StringBuffer addHeaders( INorbeviaViewerActionResponse actionResponse, String sProductLocale )
	{
		StringBuffer sbHeader = new StringBuffer();
		// cv.id is encoded because it is spliced into an id attribute; with cv.id "7" the cell id
		// becomes CVHeader7.
		String sCVId = EncodingUtility.htmlencode(actionResponse.getFormFieldAsString("cv.id"));
		if(canRenderHeader(actionResponse))
		{
			sbHeader.append("<tr>");
			sbHeader.append("<td class=\"topRow\" id=\"CVHeader"+sCVId+"\" valign=\"top\">");
			sbHeader.append("<div id=\"headerBack\">");
			sbHeader.append("<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" style=\"width: 100%\" class=\"mainHeader1\" role=\"banner\">");
			sbHeader.append("<tr>");
			sbHeader.append("<td class=\"logoContainer\"><div class=\"logo\"></div></td>");
			// Title cells sit between the logo cell and the banner toolbar cell, and may be
			// nothing at all when the title is blacklisted.
			sbHeader.append(addViewerTitle(actionResponse, sProductLocale));
			// The null check must come first because the second call is made on the same logger;
			// the notice shows only when logs go to the file system.
			if( actionResponse.getDebugLogger() != null && actionResponse.getDebugLogger().isWriteToFileSystem())
				sbHeader.append("<td style=\"text-align: center; font-weight:bold; color: white;\">DEBUG ENABLED</td>");
			sbHeader.append(addBannerToolbarPlaceholder( actionResponse ));
			sbHeader.append("<td id=\"ibmLogo\"></td>");
			sbHeader.append("</tr></table>");
			sbHeader.append("<div class=\"headerBannerLip\"></div>");
			sbHeader.append("</div></td></tr>");
		}
		return sbHeader;
	}
	
	/**
	 * Determine if the header should be rendered
	 */
	private static boolean canRenderHeader(INorbeviaViewerActionResponse actionResponse)
	{
		NorbeviaViewerBlacklist norbeviaViewerBlacklist=actionResponse.getUIBlacklist();
		// Any one condition suppresses the banner row: cv.header exactly "false",
		// cv.responseFormat exactly "fragment", or RV_HEADER blacklisted. The comparisons are
		// case-sensitive, so cv.header "FALSE" still renders the header.
		if(  "false".equals(actionResponse.getFormFieldAsString("cv.header"))||
			 "fragment".equals(actionResponse.getFormFieldAsString("cv.responseFormat"))||
			 norbeviaViewerBlacklist.isBlacklisted("RV_HEADER")) 
			return false;
		
		return true;
	}
	
	
	/**
	 * In the header, we have a td for the toolbar in the banner in which we need to insert data in the lifecycle.
	 */
	public static StringBuffer addBannerToolbarPlaceholder( INorbeviaViewerActionResponse actionResponse ) 
	{
		StringBuffer sbToolbarPlaceholder = new StringBuffer();
		
		String cvId = EncodingUtility.htmlencode(actionResponse.getFormFieldAsString("cv.id"));
		
		// Written empty, with an id such as CVBanner7 for cv.id "7", so lifecycle code can find it
		// by id.
		sbToolbarPlaceholder.append("<td class=\"mainHeader1Middle\" style=\"text-align: right;\" id=\"CVBanner"+cvId+"\"></td>");

		return sbToolbarPlaceholder;
	}
	
	
	/**
	 * Below the header, we have a td for the toolbar in which we need to insert data in the lifecycle.
	 */
	public static StringBuffer addToolbarPlaceholder( INorbeviaViewerActionResponse actionResponse ) 
	{
		StringBuffer sbToolbarPlaceholder = new StringBuffer();
		// Prefixes the spacer image path below.
		String sWebRoot = actionResponse.getWebContentRoot();
		
		String cvId = EncodingUtility.htmlencode(actionResponse.getFormFieldAsString("cv.id"));
		String sProductLocale=NorbeviaViewerDispatcherHandlerState.getProductLocale(actionResponse);
		
		sbToolbarPlaceholder.append("<tr><td class=\"topRow\">"); //open <tr>
		sbToolbarPlaceholder.append("<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" style=\"width: 100%\" role=\"presentation\"><tr>");
		// The full-width spacer cell pushes the CVToolbar cell to the right; it is left out only
		// when cv.toolbar is exactly "false", while the CVToolbar cell is always written.
		if(!"false".equals(actionResponse.getFormFieldAsString("cv.toolbar")))
			sbToolbarPlaceholder.append("<td class=\"mainViewerHeader3\" style=\"width: 100%\"><img height=\"1\" alt=\"\" src=\""+sWebRoot+"/ps/images/space.gif\"/></td>");

		//In the lifecycle, <td id="CVToolbar"> will be filled with the toolbar items
		sbToolbarPlaceholder.append("<td id=\"CVToolbar" + cvId + "\" style=\"text-align: right;\" role=\"toolbar\" aria-label=\"" + MessageManager.convert("IDS_A11Y_TOOLBAR", sProductLocale) + "\"></td>");
		
		sbToolbarPlaceholder.append("</tr></table>"); //the outer table
		sbToolbarPlaceholder.append("</td></tr>"); //close <tr>
		
		return sbToolbarPlaceholder;
	}

	public static boolean canShowViewerTitle(NorbeviaViewerBlacklist norbeviaViewerBlacklist)
	{
		// Any one of three blacklist entries hides the title cells, while the rest of the banner
		// row can still render.
		if(norbeviaViewerBlacklist.isBlacklisted("CRN_HEADER")||
		   norbeviaViewerBlacklist.isBlacklisted("CRN_HEADER_TITLE")||
		   norbeviaViewerBlacklist.isBlacklisted("RV_HEADER_TITLE"))
			return false;
		
		return true;
	}
	
	public static StringBuffer addViewerTitle( INorbeviaViewerActionResponse actionResponse, String sProductLocale )
	{
		StringBuffer sbViewerTitle = new StringBuffer();
		NorbeviaViewerBlacklist norbeviaViewerBlacklist=actionResponse.getUIBlacklist();
		if (canShowViewerTitle(norbeviaViewerBlacklist))
		{
			// May be null when no OEM parameters exist; the OEM lookup below checks for that.
			Element oemParamNode = NorbeviaViewerSystemParams.getSystemParamNode("OEM");
			String sSkin = actionResponse.getUserPreference("skin");
	    	
	    	//discard skin values that look like script calls
	    	final Pattern maliciousPattern = Pattern.compile("(document|evaluate)\\s*\\(", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
	    	// find matches anywhere in the value, so a skin such as "x;Document (1)" becomes the
	    	// empty string and the skin and OEM lookups then run with an empty skin name.
	    	Matcher scriptMatcher = maliciousPattern.matcher(sSkin);
			if(scriptMatcher.find())
				sSkin = "";
			
			boolean customHeaderAdded = false;
			
			//OEM Skin config takes precedence over OEM sysmte params.
			String customHeaderPropertyName = "/uiSkin/branding/header/value[@name='norbevia.connection.header']";
			// The passport cookie is passed along with the skin name and property path to the skin
			// cache lookup.
			String camPassportCookie = actionResponse.getCookieValue("cam_passport");
			String skinCustomHeader = SkinCache.getSkinPropertyStatic(sSkin, customHeaderPropertyName, camPassportCookie);
			// A value that is only whitespace counts as absent and falls through to the OEM
			// lookup.
			if(skinCustomHeader != null && skinCustomHeader.trim().length() > 0)
			{
		    	// Skin headers always get a context cell with " - " as the delimiter, while the
		    	// OEM path reads both settings from attributes.
		    	sbViewerTitle.append(addOEMLogo(actionResponse, skinCustomHeader, true, " - "));
		    	customHeaderAdded = true;
			}

			//Next try OEM system configuration file to find customHeader tag
			//(a skin name containing a quote cannot be placed safely in the XPath literal)
			Element oemCustomHeader = null;
	        if(!customHeaderAdded && oemParamNode != null && sSkin.indexOf('\'') < 0)
	        {
	            // Picks the first style under customHeader whose styleFolderName equals the skin
	            // name.
	            oemCustomHeader = (Element)oemParamNode.selectSingleNode("customHeader/style[@styleFolderName = '" + sSkin + "']");
	            if(oemCustomHeader != null)
	            {
	            	sbViewerTitle.append(addOEMLogo(actionResponse, oemCustomHeader));
	            	customHeaderAdded = true;
	            }
	        }
	        
	        //if Custom header was NOT found, use default
	        if(!customHeaderAdded)
	        {
		    	// Default title cell, used when neither the skin nor the OEM configuration
		    	// supplied a header.
		    	sbViewerTitle.append("<td tabIndex=\"0\" class=\"headerTitle\" nowrap=\"nowrap\">");
		        sbViewerTitle.append(MessageManager.convert("REPORT_VIEWER_WINDOW_TITLE", sProductLocale));
		        // Get the report name
		        String sReportName = actionResponse.getFormFieldAsString("ui.name");
		        // The name is added only when non-empty; with title "Viewer" and name "Sales" the
		        // cell reads "Viewer - Sales".
		        if (sReportName.length()>0)
		        {
		        	sbViewerTitle.append(" - ");
		        	if (NorbeviaViewerDispatcherHandlerState.isViewerBidiEnabled(actionResponse))
		        	{
		        		String btd = NorbeviaViewerDispatcherHandlerState.getViewerBaseTextDirection(actionResponse);
		        		// Bidi adjustment runs only when bidi is enabled for the viewer, using its
		        		// base text direction.
		        		sReportName = Bidi.enforceBTD(sReportName, btd, sProductLocale);
		        	}
		        	// Encoding comes last, so the string escaped is the one after any bidi
		        	// adjustment.
		        	sbViewerTitle.append(EncodingUtility.htmlencode(sReportName));
		        }
		        sbViewerTitle.append("</td>");
	        }
		}
        
		return sbViewerTitle;
	}

    public static StringBuffer addOEMLogo( INorbeviaViewerActionResponse actionResponse, Element customHeader) 
    {
    	StringBuffer sbOEMLogo = new StringBuffer();
    	// elements() returns only child elements, so text sitting directly between them is not
    	// carried into the header.
    	List headerElements = customHeader.elements();
        int iNumberOfHeaderElements = headerElements.size();
        //if header has some sub elements, load each of them as XML
        if(iNumberOfHeaderElements > 0)
        {
            for(int iIndex = 0; iIndex < iNumberOfHeaderElements; iIndex++)
            {
            	Element headerElement = (Element)headerElements.get(iIndex);
            	if(headerElement != null)
            	{
				    // Each child is serialized as raw markup, not encoded, so configured tags such
				    // as an image land in the page as HTML.
				    sbOEMLogo.append(headerElement.asXML());
            	}
            }
        }
        else	//if header has NO sub elements, just load it as XML
        {
			// With no child elements the style element itself, including its own tag, is
			// serialized.
			sbOEMLogo.append(customHeader.asXML());            
        }

        boolean isContextVisible = false;
        String contextDelimiter = null;

    	// showContext and contextDelimiter are read from the element enclosing the style, not from
    	// the style itself.
    	Element parentElement = customHeader.getParent();
        Attribute showContextAttribute = parentElement.attribute("showContext");
        // Only the exact string "true" turns on the context cell; "TRUE" leaves it off.
        if (showContextAttribute != null && showContextAttribute.getStringValue().compareTo( "true" ) == 0) 
        {
        	isContextVisible = true;
        	Attribute contextDelimiterAttribute = parentElement.attribute("contextDelimiter");
	        // The delimiter is kept only when a report name exists, so a nameless report shows no
	        // dangling delimiter.
	        if (!"".equals(actionResponse.getFormFieldAsString("ui.name")) && contextDelimiterAttribute != null ) 
	        {
	        	contextDelimiter = contextDelimiterAttribute.getStringValue();
	        }
        }

        // Hands the serialized markup to the string overload, which wraps it in a title cell.
        return addOEMLogo(actionResponse, sbOEMLogo.toString(), isContextVisible, contextDelimiter);
    }
        
    public static StringBuffer addOEMLogo( INorbeviaViewerActionResponse actionResponse, String customHeader, boolean isContextVisible, String contextDelimiter) 
    {
    	StringBuffer sbOEMLogo = new StringBuffer();
        // Add the header string into table row
        sbOEMLogo.append("<td tabIndex=\"0\" nowrap=\"nowrap\" class=\"headerTitle\">");
        // The header string is inserted without encoding, so it is treated as HTML markup.
        sbOEMLogo.append(customHeader);
        sbOEMLogo.append("</td>");
        
        // When context is on, the cell is written even if ui.name is empty, giving an empty title
        // cell.
        if (isContextVisible)
        {
            // Show the report name as context
            sbOEMLogo.append("<td tabIndex=\"0\" class=\"headerTitle\" nowrap=\"nowrap\">");
	    	// Add context delimiter if report name exist
	        if (!"".equals(actionResponse.getFormFieldAsString("ui.name")) && contextDelimiter != null) 
	        {
	        	sbOEMLogo.append(contextDelimiter);
	        }
	    	// Get the report
	        sbOEMLogo.append(EncodingUtility.htmlencode(actionResponse.getFormFieldAsString("ui.name")));
	        sbOEMLogo.append("</td>");
        }
        return sbOEMLogo;
    }         
    
}
