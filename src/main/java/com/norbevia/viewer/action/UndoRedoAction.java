/*
 * Re-runs a report specification. When ui.spec is empty, it recovers the spec from the current
 * conversation; otherwise it uses the one already in the form. prepareRequest then switches the
 * state to runSpecification with the conversation reused, and either hands off to a modifyReport
 * action that applies data filters or runs the inherited preparation. executeRequest follows the
 * same choice, so both calls must be made on the same instance and in that order.
 */
package com.norbevia.viewer.action;

import com.norbevia.accman.jcam.crypto.ReportSpecProtectionSession;
import com.norbevia.developer.schemas.bibus._3.AsynchRequest;
import com.norbevia.developer.schemas.bibus._3.AsynchSpecification;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.SOAPResponse;
import com.norbevia.viewer.utility.CAMFactoryPool;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.zip.GZIPInputStream;

import org.apache.commons.codec.binary.Base64;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class UndoRedoAction extends RunSpecificationAction {

	private ModifyReportAction modifyReportAction = null;

	public void prepareRequest() throws NorbeviaViewerException {
		if ( m_state.getFormFieldAsString("ui.spec").length() == 0 ) {
			AsynchRequest conv = m_state.getConversation();
            // Only the first specification of the conversation is used.
            AsynchSpecification spec = conv.getSpecification()[0];
            String specAsString = spec.getValue().get_value();
            // A value starting with < is taken as plain XML and stored unchanged.
            if ( specAsString.startsWith("<")) {
                m_state.setFormFieldFromString("ui.spec", specAsString);
            }
            else {
                // spec is base64-encoded gzip data, possibly carrying a signature
                GZIPInputStream gzip = null;
                try
                {
                    byte[] decodedBytes = Base64.decodeBase64(specAsString.getBytes("UTF-8"));
                    gzip = new GZIPInputStream(new ByteArrayInputStream(decodedBytes));
                    Reader reader = new InputStreamReader(gzip, "UTF-8");
                    Writer writer = new StringWriter();
                    char[] buffer = new char[1024];
                    // Copies the decompressed text in 1024-char chunks until read returns -1 at
                    // the end of the stream.
                    for (int length = 0; (length = reader.read(buffer)) > 0;) 
                    {
                        writer.write(buffer, 0, length);
                    }
                    specAsString = writer.toString();

                    ReportSpecProtectionSession rsProtectedSession = CAMFactoryPool.createReportSpecProtectionSession();
                    rsProtectedSession.setSpec(specAsString.getBytes("UTF-8"));
                    // Any failure while decoding, decompressing or verifying is rethrown as
                    // NorbeviaViewerException.
                    if (rsProtectedSession.isProtected())
                    {
                        rsProtectedSession.verifyData();
                        int signatureLocation = rsProtectedSession.locateSignature();
                        // Keeps only the text before the signature, so the form receives the spec
                        // without it.
                        specAsString = specAsString.substring(0, signatureLocation);
                    }
                }
                catch (Exception exception)
                {
                    throw new NorbeviaViewerException(null, exception.getLocalizedMessage(), exception);                           
                }
                finally
                {
                    // The stream is closed even when decoding fails; a failure while closing is
                    // ignored.
                    if (gzip != null)
                    {
                        try
                        {
                            gzip.close();
                        }
                        catch (IOException closeException)
                        {
                            // nothing more to release
                        }
                    }
                }

                m_state.setFormFieldFromString("ui.spec", specAsString);
            }
		
		}
		
		m_state.setFormFieldFromString("ui.action", "runSpecification");
		// Marks the run to reuse the current conversation.
		m_state.setFormFieldFromString("cv.reuseConversation", "true");
		
		// A non-empty cv.updateDataFilters routes the request through modifyReport, with a
		// reportActions context that holds the filters followed by a GetInfo action.
		if ( !"".equals(m_state.getFormFieldAsString("cv.updateDataFilters")) ) {
			Element reportActions = DocumentHelper.createElement("reportActions");
			ActionHelper.addFilters(m_state, reportActions);
			Element updateDataFilterAction = reportActions.addElement("reportAction");
			updateDataFilterAction.addAttribute("name", "GetInfo");
			m_state.setFormFieldFromString("cv.actionContext", reportActions.asXML());
			
			ActionFactory actionFactory = new ActionFactory(m_serviceFactory);
			modifyReportAction = (ModifyReportAction)actionFactory.load("modifyReport", m_state);
			modifyReportAction.prepareRequest();
		}
		else {
			doPrepareRequest();
		}
	}

	protected SOAPResponse executeRequest() throws NorbeviaViewerException {
		// Set only when prepareRequest took the data-filter path.
		if ( modifyReportAction != null ) {
			return modifyReportAction.executeRequest();
		}		
		return doExecuteRequest();
	}
}
