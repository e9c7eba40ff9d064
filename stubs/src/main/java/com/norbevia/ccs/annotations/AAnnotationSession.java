// Stand-in for the content client library's AAnnotationSession (not served by any registry): what a comments session does.
package com.norbevia.ccs.annotations;

import com.norbevia.ccs.exceptions.CCSAnnAuthenticationException;
import com.norbevia.ccs.exceptions.CCSAnnGeneralException;

/**
 * A subclass is created through a public constructor (String widgetStoreID, String,
 * org.apache.commons.httpclient.Cookie[], com.norbevia.pogo.pdk.BIBusEnvelope).
 */
public abstract class AAnnotationSession
{
	/** Saves one comment and answers it as a JSON object. */
	public abstract String addAnnotation(String sContextJSON, String sMetadataJSON, String sCommentId, String sDescription,
			String sLayoutElementId, String sParameterValues, String sSliderDetails, String sFilterDetails)
			throws CCSAnnAuthenticationException, CCSAnnGeneralException;

	/** The comments as a JSON object, or a text starting with "empty" when there are none. */
	public abstract String getAnnotations(String sContextJSON, String sMetadataJSON)
			throws CCSAnnAuthenticationException, CCSAnnGeneralException;
}
