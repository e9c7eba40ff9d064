package com.norbevia.viewer.model;

import com.norbevia.developer.schemas.bibus._3.AsynchRequest;
import com.norbevia.developer.schemas.bibus._3.CAMPassport;
import com.norbevia.developer.schemas.bibus._3.ConversationContext;
import com.norbevia.developer.schemas.bibus._3.Tracking;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.viewer.controller.NorbeviaViewerDispatcherHandler;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.marshallers.ConversationMarshaller;
import com.norbevia.viewer.utility.FragmentInputStreamReader;
import com.norbevia.viewer.utility.MessageManager;
import com.norbevia.viewer.utility.StreamUtility;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Parsed reply to an asynchronous run. Conversation, tracking, passport, status, output format and
 * the buffered attachment are each worked out on first use and then cached.
 */
public class AsyncResponse extends SOAPResponse {
	private AsynchRequest m_conversation = null;
	private Tracking m_tracking = null;
	private CAMPassport m_camPassport = null;
	private String m_sOutputFormat = "";
	private InputStream m_attachmentStream = null;
	private String m_sStatus = null;
	/**
	 * Holds the attachment after its first full read. The stream can be read only once, so
	 * repeated non-fragment calls to getDetailOutput append this copy instead.
	 */
	private StringBuilder m_sbBufferedAttachment = null;

	// For async response, the <item> node's type can be of 
	// asynchDetailReportOutput,complexProperties,asynchDetailStatus
	// If the type is asynchDetailStatus, the BUS_STATUS can be working,complete,stillWorking or prompting
	public static final String TRACKING_ID = "id";
	public static final String STATUS = "status";
	public static final String AFFINITY_STRENGTH = "affinityStrength";
	public static final String NODE_ID = "nodeID";
	public static final String PROCESS_ID = "processID";
	public static final String BUS_ASYNCHDETAILREPORTOUTPUT_XPATH = "./*/*[local-name()='result']/*[local-name()='details']/item[@xsi:type='bus:asynchDetailReportOutput']";
	public static final QName BUS_OUTPUTPAGES = DocumentHelper.createQName("outputPages",BIBusEnvelope.NS_BUS);
	// context node is used for progressive
	public static final String BUS_ASYNCHDETAILCONTEXT_XPATH = "./*/*[local-name()='result']/*[local-name()='details']/item[@xsi:type='bus:asynchDetailContext']";
	public static final QName BUS_CONTEXT = DocumentHelper.createQName("context",BIBusEnvelope.NS_BUS);
	public static final QName BUS_SESSION_CONTEXT = DocumentHelper.createQName("sessionContext",BIBusEnvelope.NS_BUS);

	public static final QName BUS_REQUEST_CONTEXT = DocumentHelper.createQName("requestContext",BIBusEnvelope.NS_BUS);

	private static final String BUS_STATE_DATA_XPATH = "./*/*[local-name()='result']/*[local-name()='primaryRequest']/*[local-name()='stateData']";

	/**
	 * The parser is given the soap response.
	 * 
	 * @param viewerResponseBuffer
	 *            The soap response
	 * @param attachmentStream
	 *            The portion after soap response if there is any. If the result
	 *            is in fragment format, the attachmentStream will be in WDDX
	 *            format.
	 * @throws NullPointerException
	 *             Thrown if state or viewerResponseBuffer is null.
	 */
	public AsyncResponse(INorbeviaViewerState state, BIBusEnvelope viewerResponseBuffer, InputStream attachmentStream)
			throws NullPointerException {
		// Java requires the super call first, so the superclass already has the arguments before
		// this null check runs.
		super(state, viewerResponseBuffer);
		if (state == null || viewerResponseBuffer == null)
			throw new NullPointerException();
		m_attachmentStream = attachmentStream;
	}

	/**
	 * Gets the cam passport contained in the SOAP header. null is returned
	 * if there is no cam passport id.
	 */
	public CAMPassport getCAMPassport() {
		// Cached only when a non-empty id is found. Otherwise null is returned and the header is
		// parsed again on the next call.
		if (m_camPassport == null) {
			Element cam = m_responseEnvelope.getCAM();
			if (cam != null) {
				Element camPassport = cam.element("CAMPassport");
				if (camPassport != null) {
					Element camId = camPassport.element("id");
					if (camId != null && camId.getText().length() > 0) {
						m_camPassport = new CAMPassport();
						m_camPassport.setId(camId.getText());
					}
				}
			}
		}
		return m_camPassport;
	}

	/**
	 * Gets the tracking parameters contained in the SOAP header. An empty
	 * Tracking object indicates the absence of tracking.
	 */
	public Tracking getTracking() {
		if (m_tracking == null) {
			// Created before parsing so that a missing tracking header still yields the same
			// empty, cached Tracking on every call.
			m_tracking = new Tracking();
			// Get tracking from response
			Element trackingNode = m_responseEnvelope.getTracking();
			if (trackingNode != null) {
				Element requestContextNode = trackingNode.element(BUS_REQUEST_CONTEXT);
				if (requestContextNode != null) {
					m_tracking.setRequestContext(requestContextNode.getText());
				}
				Element sessionContextNode = trackingNode.element(BUS_SESSION_CONTEXT);
				if (sessionContextNode != null) {
					m_tracking.setSessionContext(sessionContextNode.getText());
				}
				Element conversationContextNode = trackingNode.element(BIBusEnvelope.BUS_CONVERSATION_CONTEXT);
				// Once conversationContext is present, its children affinityStrength, id, nodeID,
				// processID and status must all exist. A missing child throws
				// NullPointerException, and a non-numeric affinityStrength or processID throws
				// NumberFormatException.
				if (conversationContextNode != null) {
					ConversationContext conversationContext = new ConversationContext();
					m_tracking.setConversationContext(conversationContext);
					Element affinityStrengthNode = conversationContextNode.element(AFFINITY_STRENGTH);
					conversationContext.setAffinityStrength(Integer.parseInt(affinityStrengthNode.getText()));
					Element trackingIdNode = conversationContextNode.element(TRACKING_ID);
					conversationContext.setId(trackingIdNode.getText());
					Element nodeIdNode = conversationContextNode.element(NODE_ID);
					conversationContext.setNodeID(nodeIdNode.getText());
					Element processIdNode = conversationContextNode.element(PROCESS_ID);
					conversationContext.setProcessID(Integer.parseInt(processIdNode.getText()));
					Element statusNode = conversationContextNode.element(STATUS);
					conversationContext.setStatus(statusNode.getText());
				}
			}
		}
		return m_tracking;
	}

	/**
	 * @see com.norbevia.viewer.model.ISOAPResponse#getConversation()
	 */
	public AsynchRequest getConversation() {
		// If unmarshalling fails, the error is logged and m_conversation stays null, so the next
		// call tries again.
		if (m_conversation == null) {
			Element soapBody = m_responseEnvelope.getBody();
			if (soapBody != null) {
				Element asynchRequestNode = (Element) soapBody.selectSingleNode("./*/*[local-name()=\"result\"]/*[local-name()=\"primaryRequest\"]");
				if (asynchRequestNode != null) {
					ConversationMarshaller conversationMarshaller = new ConversationMarshaller(null);
					try {
						m_conversation = conversationMarshaller.unmarshall(asynchRequestNode);
					} catch (NorbeviaViewerException ex) {
						m_state.getIPFLogger().error(ex.getMessage(), ex, getClass().getName());
					}
				}
			}
		}
		return m_conversation;
	}

	/**
	 * @see com.norbevia.viewer.model.ISOAPResponse#getStateData()
	 */
	public String getStateData() {
		// Never returns null: the result is "" when the body or stateData is absent.
		String stateData = "";
		Element soapBody = m_responseEnvelope.getBody();
		if (soapBody != null) {
			Element stateDataNode = (Element) soapBody.selectSingleNode(BUS_STATE_DATA_XPATH);
			if (stateDataNode != null) {
				stateData = stateDataNode.getText();
			}
		}
		return stateData;
	}

	/**
	 * Gets the SOAP response data which contains background details report
	 * output (subsequent runs) and appends it to sbOutput. Nothing is
	 * appended if there is no output.
	 * 
	 * @param sbOutput
	 * @throws NorbeviaViewerException
	 *             Thrown if the attachment can't be read.
	 */
	public void getDetailOutput(StringBuilder sbOutput) throws NorbeviaViewerException {
		// Three paths. An attachment is either converted into sbOutput or handed to the state
		// behind a placeholder. With no attachment, inline outputPages strings are appended.
		if (m_responseEnvelope != null) {
			if (m_attachmentStream != null) {
				// output in WDDX format in m_attachmentStream, which needs to
				// be converted back to HTML
				// Or RV for portlet instead of HTML
				String sSession = m_state.getFormFieldAsString("m_session");

				boolean bFragmentResponse = "fragment".equals(m_state.getFormFieldAsString("cv.responseFormat"));
				boolean bDebugWriteLogs = m_state.getDebugLogger().shouldBufferReportHtml();
				// The attachment is read here only for a session, a fragment response or debug
				// buffering. In every other case the stream itself is passed on unread.
				if ((sSession != null && sSession.length() > 0) || bFragmentResponse || bDebugWriteLogs) {
					// Since the attachment stream is in WDDX format, it needs
					// to be
					// converted
					try {
						int readLimit = -1;
						String readLimitConfig = NorbeviaViewerDispatcherHandler.getConfigValues().getProperty("VIEWER_PORTLET_BUFFER_MB_READ_LIMIT");
						// The value is in MB. A non-numeric value throws NumberFormatException,
						// which the generic catch below reports as a dispatcher handler error.
						// When unset, -1 is passed through as it is.
						if (readLimitConfig != null && readLimitConfig.length() > 0) {
							// The limit is set in MB!
							readLimit = Integer.parseInt(readLimitConfig);
						}

						// Fragment response, do not buffer, render as it comes
						// in
						if (bFragmentResponse && !NorbeviaViewerDispatcherHandler.getConfigValues().getBoolean("VIEWER_ENABLE_OLD_PORTLET_BEHAVIOR")) {
							// Debug path: the whole stream is read so it can be logged. It is then
							// rewrapped as bytes so the fragment reader can still consume it, and
							// sbAttachment is cleared for reuse.
							if (bDebugWriteLogs) {
								// logging enabled, get the full input stream so
								// we can display it
								StringBuilder sbAttachment = StreamUtility.createStringBufferFromInputStream(m_attachmentStream, readLimit);

								// eliminate the XML stuff
								if (m_state.getDebugLogger().shouldGenerateIntermediateXml()) {
									writeIntermediateXmlLogs(sbAttachment);
								}

								byte[] attachment = sbAttachment.toString().getBytes("UTF-8");
								m_state.getDebugLogger().log(attachment, "mimeAttachment.txt", true, "mimeAttachment");

								// The original stream is now fully consumed. From here on this
								// byte stream replaces it.
								m_attachmentStream = new ByteArrayInputStream(attachment);
								sbAttachment.setLength(0);

								FragmentInputStreamReader fragmentInputStream = new FragmentInputStreamReader(m_attachmentStream, m_state.getFragmentState());
								StreamUtility.bufferInputStream(sbAttachment, fragmentInputStream, readLimit);

								m_state.getDebugLogger().log(sbAttachment.toString().getBytes("UTF-8"), "mimeAttachment_postFragmentInputStream.txt", false,
										"mimeAttachment");

								sbOutput.append(sbAttachment);
							} else {
								// no logging, no need to get the whole stream,
								// render as it comes
								FragmentInputStreamReader fragmentInputStream = new FragmentInputStreamReader(m_attachmentStream, m_state.getFragmentState());
								// Streams straight into sbOutput without an intermediate copy, so
								// nothing is kept for a second call.
								StreamUtility.bufferInputStream(sbOutput, fragmentInputStream, readLimit);
							}
						} else {
							// The attachment is read only once. Later calls append the cached
							// copy, because the stream is already consumed.
							if (m_sbBufferedAttachment == null) {
								m_sbBufferedAttachment = StreamUtility.createStringBufferFromInputStream(m_attachmentStream, readLimit);

								// eliminate the XML stuff
								if (m_state.getDebugLogger().shouldGenerateIntermediateXml()) {
									writeIntermediateXmlLogs(m_sbBufferedAttachment);
								}

								if (m_state.getDebugLogger().isDebugEnabled()) {
									m_state.getDebugLogger().log(m_sbBufferedAttachment.toString().getBytes("UTF-8"), "mimeAttachment.txt", true, "mimeAttachment");
								}
							}

							sbOutput.append(m_sbBufferedAttachment);
						}
					} catch (NorbeviaViewerException ex) {
						NorbeviaViewerException cve = new NorbeviaViewerException(m_responseEnvelope, MessageManager.convert("RV_EXCEEDED_REPORT_LENGTH",
								NorbeviaViewerDispatcherHandlerState.getProductLocale(m_state)), ex);
						throw cve;
					} catch (Exception ex) {
						NorbeviaViewerException cve = new NorbeviaViewerException(m_responseEnvelope, MessageManager.convert("RV_NORBEVIA_VIEWER_DISPATCHER_HANDLER_ERROR",
								NorbeviaViewerDispatcherHandlerState.getProductLocale(m_state)), ex);
						throw cve;
					}
				} else {
					// otherwise we need to store the input stream in the hint
					// port
					m_state.setAttachmentInputStream(m_attachmentStream);

					sbOutput.append("####attachmentPlaceHolder####");
				}
			} else {
				Element soapBody = m_responseEnvelope.getBody();
				Element busAsynchDetailReportOutput = (Element) soapBody.selectSingleNode(BUS_ASYNCHDETAILREPORTOUTPUT_XPATH);
				if (busAsynchDetailReportOutput != null) {
					Element outputPages = busAsynchDetailReportOutput.element(BUS_OUTPUTPAGES);
					if (outputPages != null) {
						boolean fragmentOutput = "fragment".equals(m_state.getFormFieldAsString("cv.responseFormat"))
								&& !NorbeviaViewerDispatcherHandler.getConfigValues().getBoolean("VIEWER_ENABLE_OLD_PORTLET_BEHAVIOR");
						for (Iterator outputPageIterator = outputPages.elementIterator(); outputPageIterator.hasNext();) {
							// The output pages node contains all of the report	data
							Element outputPageItem = (Element) outputPageIterator.next();
							Attribute outputPageItemType = outputPageItem.attribute(SOAPEnvelope.XSI_TYPE);
							// Only items whose xsi:type contains ":string" carry page text. Other
							// items are skipped.
							if (outputPageItemType != null && outputPageItemType.getValue().indexOf(":string") != -1) {
								if (fragmentOutput) {
									// It's a fragment response, we'll make our own
									// magic here
									StringBuilder sbResponse = new StringBuilder(outputPageItem.getText());
									// fragmentizeBuffer rewrites sbResponse in place before it is
									// appended.
									FragmentInputStreamReader.fragmentizeBuffer(sbResponse, m_state.getFragmentState());
									sbOutput.append(sbResponse);
								} else {
									// Regular HTML response
									sbOutput.append(outputPageItem.getText());
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * @see com.norbevia.viewer.model.ISOAPResponse#hasDetailOutput()
	 */
	public boolean hasDetailOutput() throws NorbeviaViewerException {
		if (m_responseEnvelope != null) {
			// An attachment is present only in WDDX form, and it always holds the detail output.
			if (m_attachmentStream != null) {
				// In wddx format so just see m_attachmentStream as only != null
				// in wddx format
				// returning true
				// because being in wddx format means there is an attachment
				// which will contain
				// the detailed output
				return true;
			}
			Element soapBody = m_responseEnvelope.getBody();
			// Check if it's a real asynch run
			Element busAsynchDetailReportOutput = (Element) soapBody.selectSingleNode(BUS_ASYNCHDETAILREPORTOUTPUT_XPATH);
			if (busAsynchDetailReportOutput != null) {
				Element outputPages = busAsynchDetailReportOutput.element(BUS_OUTPUTPAGES);
				if (outputPages != null) {
					return true;
				}
			} else {
				// It's probably a progressive run
				Element busAsynchDetailContext = (Element) soapBody.selectSingleNode(BUS_ASYNCHDETAILCONTEXT_XPATH);
				if (busAsynchDetailContext != null) {
					Element context = busAsynchDetailContext.element(BUS_CONTEXT);
					if (context != null) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Logs the text between the intermediate markers and removes both markers and that text from
	 * the buffer. Example: "ab####intermediateStart####X####intermediateEnd####cd" logs "X" and
	 * leaves "abcd".
	 */
	private void writeIntermediateXmlLogs(StringBuilder sbAttachment) throws UnsupportedEncodingException {
		int start = sbAttachment.indexOf("####intermediateStart####");
		// A start marker at index 0 is treated the same as no marker.
		if (start <= 0) {
			return;
		}

		int end = sbAttachment.indexOf("####intermediateEnd####");
		String intermediateXml = sbAttachment.substring(start + "####intermediateStart####".length(), end);

		m_state.getDebugLogger().log(intermediateXml.getBytes("utf-8"), "IntermediateXml.xml", true, "intermediateXml");

		sbAttachment.delete(start, end + "####intermediateEnd####".length());
	}

	/**
	 * Set the Status value. This is used when you keep a cached response but want to set the status again.
	 * @param status
	 */
	public void setStatus(String status) {
		// getStatus returns this value from then on without looking at the envelope again.
		m_sStatus = status;
	}

	/**
	 * Tells whether the conversation has been completed, i.e. the status is
	 * neither "working", "stillWorking" nor "prompting".
	 */
	public boolean isConversationComplete() {
		String status = getStatus();
		// Every other value counts as complete, including "fault", "error", "cancel" and null.
		return (!"working".equals(status) && !"stillWorking".equals(status) && !"prompting".equals(status));
	}

	/**
	 * Determines status of asynchronous SOAP response returned by a run Returns
	 * "working" if it is all good but report not done returns "complete" if it
	 * is done returns "prompting" if there are prompts Returns "error" if
	 * something went wrong in a not well defined means
	 */
	public String getStatus() {
		// The order of checks sets precedence: fault, then prompting in the detail item, then
		// cancelResponse, then the result status, then add/update, and otherwise "error".
		if (m_sStatus != null) {
			return m_sStatus;
		}

		if (m_responseEnvelope != null) {
			if (m_responseEnvelope.getFault() != null) {
				m_sStatus = "fault";
			} else {
				Element soapBody = m_responseEnvelope.getBody();

				// With an envelope but no body, nothing is cached and null is returned.
				if (soapBody != null) {
					// Check if prompting
					Element asynchDetailStatus = (Element) soapBody.selectSingleNode("./*/*[local-name()=\"result\"]/*[local-name()=\"details\"]/*[local-name()=\"item\"]/*[local-name()=\"status\"]");
					if (asynchDetailStatus != null && asynchDetailStatus.getText().compareTo("prompting") == 0) {
						m_sStatus = "prompting";
					} else if (soapBody.selectSingleNode("./*[local-name()=\"cancelResponse\"]") != null) {
						m_sStatus = "cancel";
					} else {
						Element statusNode = (Element) soapBody.selectSingleNode("./*/*[local-name()=\"result\"]/*[local-name()=\"status\"]");
						if (statusNode != null) {
							m_sStatus = statusNode.getText();
						} else if (soapBody.selectSingleNode("./*[local-name()=\"addResponse\"]") != null
								|| soapBody.selectSingleNode("./*[local-name()=\"updateResponse\"]") != null) {
							// When we ask credentials to be added, the server
							// "adds" a response,
							// if that worked, return complete.
							m_sStatus = "complete";
						} else {
							// something wrong happened, not sure what, but
							// ditch it
							m_sStatus = "error";
						}
					}
				}
			}
		} else {
			// A missing envelope is reported as "fault".
			m_sStatus = "fault";
		}

		return m_sStatus;
	}

	/**
	 * Returns null when there is no secondaryRequests element. Entries stay null for items not
	 * typed bus:asynchSecondaryRequest or lacking a name, so each index matches the element's
	 * position.
	 */
	public String[] getAvailableSecondaryRequests() {
		String[] saAvailableSecondaryRequests = null;
		
		if (m_responseEnvelope != null) {
			Element soapBody = m_responseEnvelope.getBody();
			if (soapBody != null) {
				Element secondaryRequests = (Element)soapBody.selectSingleNode("./*/*[local-name()=\"result\"]/*[local-name()=\"secondaryRequests\"]");
				if (secondaryRequests != null) {
					List secondaryRequestList = secondaryRequests.elements();
					int iNumberOfSecondaryRequests = secondaryRequestList.size();
					saAvailableSecondaryRequests = new String[iNumberOfSecondaryRequests];
					for (int iIndex = 0;iIndex < iNumberOfSecondaryRequests;iIndex++) {
						Element item = (Element)secondaryRequestList.get(iIndex);
						// It's supposed to be of type asynchSecondaryRequest
						Attribute xsiType = item.attribute(SOAPEnvelope.XSI_TYPE);
						if (xsiType != null && xsiType.getValue().compareTo("bus:asynchSecondaryRequest") == 0) {
							Element secondaryRequestName = item.element("name");
							if (secondaryRequestName != null) {
								saAvailableSecondaryRequests[iIndex] = secondaryRequestName.getText();
							}
						}
					}
				}
			}
		}
		return saAvailableSecondaryRequests;
	}
	
	public String getContentFormat() {
		// An empty value means not yet resolved, so the format is looked up again on every call
		// until something non-empty is found.
		if (m_sOutputFormat.length() == 0) {
			// Use the one the user passed
			m_sOutputFormat = m_state.getFormFieldAsString("run.outputFormat");
			if (m_sOutputFormat.length() == 0 && m_responseEnvelope != null) {
				// We must use another way of getting the output format
				Element soapBody = m_responseEnvelope.getBody();
				if (soapBody != null) {
					Element outputFormat
						= (Element)soapBody.selectSingleNode("./*/*[local-name()=\"result\"]/*[local-name()=\"primaryRequest\"]/*[local-name()=\"options\"]/*[local-name()=\"item\"][./*[local-name()=\"name\"]='outputFormat']/*[local-name()=\"value\"]/*[local-name()=\"item\"]");
					if (outputFormat != null) {
						m_sOutputFormat = outputFormat.getText();
					}
				}
			}
			// Any format containing "HTML" becomes "HTML". For example, "HTMLFragment" and "XHTML"
			// both yield "HTML".
			if (m_sOutputFormat.indexOf("HTML") != -1) {
				// HTMLFragment and HTML better be the same
				m_sOutputFormat = "HTML";
			}
		}

		return m_sOutputFormat;
	} // getContentFormat()

}
