package com.norbevia.viewer.batchviewer.controller;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.util.NameValuePair;

import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

/**
 * 
 * Request envelope set as property in the merged message context of a batch
 * part.
 * 
 */
public class BatchRequestBIBusEnvelope extends BIBusEnvelope {

	/**
	 * CTOR called to set the header and body from the original request envelope
	 * and forms fields made for the batch part.
	 * 
	 * @param header
	 * @param body
	 * @param formFields
	 */
	public BatchRequestBIBusEnvelope(Element header, Element body,
			List<NameValuePair> formFields) {
		// The header and body are used as given.
		super(header, body);
		// Null formFields leaves only the header and body. Pairs are applied in list order.
		if (null != formFields) {
			Iterator<NameValuePair> iter = formFields.iterator();
			while (iter.hasNext()) {
				NameValuePair nv = iter.next();
				setFormField(nv.getName(), nv.getValue());
			}
		}
	}

}
