package com.norbevia.viewer.batchviewer.controller;

import com.norbevia.pogo.impl.MessageContextImpl;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.Fault;
import com.norbevia.pogo.pdk.Handler;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.util.NameValuePair;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.Cookie;

import org.dom4j.Element;

/**
 * 
 * Impl of MessageContext for batch part.
 * 
 * Most necessary functionality defer to the original messageContext.
 * MessageContext properties to support some pog_viewer funcitonality not
 * dependent on the original message context.
 * 
 * 
 */
public class BatchRequestMessageContext implements MessageContext {
	/**
	 * Holds this part's own state: response, fault, traceback and arrival time.
	 */
	private MessageContextImpl myContext = new MessageContextImpl();
	private MessageContext originalContext = null;
	private BatchRequestBIBusEnvelope mergedEnvelope;

	private Set<String> myProperties;

	/**
	 * Batch part request message context, passed to the viewer dispatcher
	 * handler when the BatchRequest calls
	 * viewerDispatcherHandler.invokeImpl(this);
	 * <p>
	 * Some services (like Respond and SetResponseName) and the response
	 * properties are handled by an internal MessageContext instance; the rest
	 * defaults to the original MessageContext.
	 * <p>
	 * If a get is done for a property we didn't set, we will default to the
	 * original MessageContext.
	 * 
	 * @param theOriginalContext
	 *            The original MessageContext which will be used to cover most
	 *            of the default functionality.
	 * @param formFields
	 * 
	 */
	public BatchRequestMessageContext(MessageContext theOriginalContext,
			List<NameValuePair> formFields) {
		super();
		this.originalContext = theOriginalContext;

		// setting this from the original context will allow any log messages
		// for this sub-request to be as accurate as possible
		if (this.originalContext != null) // just to be safe...
			this.myContext.setArrivalTime(this.originalContext.getArrivalTime());
		else
			// shouldn't really happen, but just in case...
			this.myContext.setArrivalTime(0);

		// Create the merged envelope for the new message context.
		mergedEnvelope = createMergedEnvelope(theOriginalContext, formFields);

		// Membership is case-insensitive, so "Response.Envelope" is treated as local too.
		myProperties = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		// Add the set of response property categories.
		myProperties.add("response.envelope");
		myProperties.add("response.status_code");
		myProperties.add("response.attachments");

		// Goes through setProperty, so the viewer reads the merged envelope instead of the
		// original one.
		setProperty("request.envelope", mergedEnvelope);
	}

	// Gets the original original envelope from the passed in MessageContext.
	// Gets a copy of the headers and body elements.
	// Gets the forms fields for this part.
	// Creates and returns a BatchRequestBIBusEnvelope to be used by the
	// MessageContext impl.
	private BatchRequestBIBusEnvelope createMergedEnvelope(
			MessageContext theOriginalContext, List<NameValuePair> formFields) {

		// With no original context or envelope, the merged envelope gets a null header and body.
		BIBusEnvelope envelope = null == theOriginalContext ? null
				: (BIBusEnvelope) theOriginalContext
						.getProperty("request.envelope");

		Element header = null;
		Element body = null;

		if (null != envelope) {
			// Copy header and body.
			header = envelope.getHeader();
			if (null != header) {
				// Deep copies, so form fields set on this part do not change the original
				// envelope, which the other parts also copy.
				header = header.createCopy();
			}

			body = envelope.getBody();
			if (null != body) {
				body = body.createCopy();
			}
		}

		return new BatchRequestBIBusEnvelope(header, body, formFields);
	}

	/**
	 * Forwarded to the original context and dropped when there is none.
	 */
	public void addCookie(Cookie cookie) {
		if (null != originalContext) {
			originalContext.addCookie(cookie);
		}
	}

	public void addPreRespondHook(Handler h) {
		if (null != originalContext) {
			originalContext.addPreRespondHook(h);
		}
	}

	public long getArrivalTime() {
		return myContext.getArrivalTime();
	}

	public List<Cookie> getCookieListToSet() {
		return myContext.getCookieListToSet();
	}

	public Iterator<Cookie> getCookiesToSet() {
		return myContext.getCookiesToSet();
	}

	public Fault getFault() {
		return myContext.getFault();
	}

	public List<Handler> getHandlerTraceBackSnapShot() {
		return myContext.getHandlerTraceBackSnapShot();
	}

	/**
	 * Names set locally or listed as response properties are read from the local context. All
	 * others come from the original, or defval when there is none.
	 */
	public int getIntProperty(String name, int defval) {
		int retVal = defval;
		if (myProperties.contains(name)) {
			retVal = myContext.getIntProperty(name, defval);
		} else if (null != originalContext) {
			retVal = originalContext.getIntProperty(name, defval);
		}
		return retVal;
	}

	public Object getProperty(String name) {
		Object retVal = null;
		if (myProperties.contains(name)) {
			retVal = myContext.getProperty(name);
		} else if (null != originalContext) {
			retVal = originalContext.getProperty(name);
		}
		return retVal;
	}

	public String getResponseName() {
		return myContext.getResponseName();
	}

	public String getStrProperty(String name) {
		String retVal = null;
		if (myProperties.contains(name)) {
			retVal = myContext.getStrProperty(name);
		} else if (null != originalContext) {
			retVal = originalContext.getStrProperty(name);
		}
		return retVal;
	}

	public boolean hasResponded() {
		return myContext.hasResponded();
	}

	/**
	 * Fault state is per part. BatchRequest.handleResponse skips faulted parts.
	 */
	public boolean isFaulted() {
		return myContext.isFaulted();
	}

	public Handler popTB() {
		return myContext.popTB();
	}

	public void pushTB(Handler h) {
		myContext.pushTB(h);
	}

	/**
	 * Responds on the local context only, so one part cannot respond for the whole batch.
	 */
	public void respond(String cn) throws IOException {
		myContext.respond(cn);
	}

	public void setArrivalTime(long t) {
		myContext.setArrivalTime(t);
	}

	public void setFault(Fault f) {
		myContext.setFault(f);
	}

	/**
	 * Once set, even to null, a name is always read locally and never falls back to the original
	 * context.
	 */
	public void setProperty(String name, Object o) {
		myProperties.add(name);
		myContext.setProperty(name, o);
	}

	public void setResponseName(String root_name) {
		myContext.setResponseName(root_name);
	}
}
