/*
 * Fetches localized labels for the items a report spec references and writes them back into the
 * spec. The request is primed from the report DOM with the referenced items and then with labels
 * already present. It then receives every query node, and is executed through the environment's
 * service request manager only when it says translation is still needed.
 */
package com.norbevia.rap.actions.v5actionset;

import com.norbevia.rap.actions.BaseAction;
import com.norbevia.rap.actions.v5requestcreators.V5LocalizeItemLabelsRequest;
import com.norbevia.rap.actions.v5spechelpers.V5Query;
import com.norbevia.rap.controller.RAPReport;
import com.norbevia.rap.exceptions.ActionException;
import com.norbevia.rap.utility.RAPLogger;

import org.dom4j.Document;
import org.dom4j.Element;

public class LocalizeLabels extends BaseAction
{
	public LocalizeLabels()
	{
		super();
	}

	/**
	 * Ignores the passed document and works on the report held by the base action.
	 */
	public void apply(Document root, Element args) throws ActionException
	{
		apply(getRAPReport(), args);
	}

	public void apply(RAPReport rapReport, Element actionArgs) throws ActionException
	{
		// is there a REPORT to process?
		if (rapReport.getDOM() == null) 
			return;
		
		RAPLogger.info("Getting localized labels", LocalizeLabels.class);

		setEnv(rapReport, actionArgs);
			
		V5LocalizeItemLabelsRequest localizedNamesRequest = new V5LocalizeItemLabelsRequest(getEnv(), rapReport.getExpressionLocale());
		
		localizedNamesRequest.initReferencedItems(rapReport.getDOM());

		localizedNamesRequest.loadExisting(rapReport.getDOM());
		
		for (Element query: V5Query.getQueryNodes(rapReport.getDOM().getRootElement())) {
			V5Query v5Query = new V5Query(query, query.attributeValue("name"));
			localizedNamesRequest.addToTranslationSet(v5Query);
		}
		
		// The response is applied only when execute returns true, so a failed request leaves the
		// spec unchanged.
		if (localizedNamesRequest.translationRequired()) {
			if (localizedNamesRequest.execute(getEnv().getRapServiceRequestManager()))
				localizedNamesRequest.applyResponseToReportSpec(rapReport.getDOM());
		}
	}
	
	public boolean doQueryForListSeparator()
	{
		return false;
	}
}
