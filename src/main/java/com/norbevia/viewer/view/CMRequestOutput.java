/*
 * Appends the queryResponse XML of a content-manager response, first adding a localized copy of
 * each time-valued property. In each result item, every child whose name contains Time gets an
 * extra element with a _localized suffix. That element is formatted from the child's value using
 * the user's contentLocale and timeZoneID. Responses that are not CMServerResponse, or that lack a
 * queryResponse, append nothing.
 */
package com.norbevia.viewer.view;

import com.norbevia.viewer.action.INorbeviaViewerActionResponse;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.CMServerResponse;
import com.norbevia.viewer.utility.IPFLogger;
import com.norbevia.xts.ext.XTSExt;

import java.util.List;

import org.dom4j.Element;

/**
 * Generate output for CMRequest.
 *  
 */
public class CMRequestOutput extends DataOutput {

	/**
	 * Generate text details.
	 * 
	 * @param actionResponse
	 * @param sbOutput
	 * @throws NorbeviaViewerException
	 */
	public void generateTextDetails(INorbeviaViewerActionResponse actionResponse, StringBuilder sbOutput) throws NorbeviaViewerException
	{
		CMServerResponse cmResponse = null;	
		if(actionResponse instanceof CMServerResponse)
		{
			cmResponse = (CMServerResponse)actionResponse;
			
			Element queryResponse = (Element)cmResponse.getBusEnvelope().getBody().selectSingleNode("*[local-name()='queryResponse']");//$NON-NLS-1$
			
			String locale = actionResponse.getUserPreference("contentLocale"); //$NON-NLS-1$
			String timezone = actionResponse.getUserPreference("timeZoneID"); //$NON-NLS-1$

			if (queryResponse != null){

				
				List items = queryResponse.selectNodes("./result/item");//$NON-NLS-1$
				for (int iItem=0; iItem < items.size(); iItem++){
					Element item = (Element)items.get(iItem);
					List props= item.selectNodes("./*");//$NON-NLS-1$
					for(int iIndex = 0; iIndex < props.size(); iIndex++)
					{
						Element property = (Element)props.get(iIndex);
						if (property.getName().indexOf("Time") != -1){//$NON-NLS-1$
							try
							{
								// For example, a modificationTime property gains a
								// modificationTime_localized element in the same item; a missing
								// value child throws here and that property is skipped.
								String datetime = property.selectSingleNode("./value").getText();//$NON-NLS-1$
								Element localizedDataTime = item.addElement(property.getName()+"_localized");//$NON-NLS-1$
								localizedDataTime.setText(XTSExt.formatDateFromUTC(datetime,2,3,timezone,locale));
							}
							catch(Exception e)
							{
								// Localization is best effort: a failure is only logged at debug
								// level, and the raw value stays in the output.
								IPFLogger.getInstance().debug("fault while localizing time in CM response", "CMRequestOutput");
							}
						}
						
					}
				}
				sbOutput.append(queryResponse.asXML());	
			}
		}
	}				
}
