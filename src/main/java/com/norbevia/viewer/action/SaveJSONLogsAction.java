/*
 * Stores the viewer's JSON debug logs in the content store as a new uniquely named object. This
 * happens only when the VIEWER_LOGS setting and the logger's JSON logging are both on.
 * prepareRequest encodes the logs, builds the add request and sets shouldSaveLogs. executeRequest
 * then counts the log objects already stored, refuses to add beyond a limit, sends the add through
 * the content-manager service and clears the collected logs. When nothing was prepared, it returns
 * a blank response without contacting the server.
 */
package com.norbevia.viewer.action;

import com.norbevia.developer.schemas.bibus._3.AddOptions;
import com.norbevia.developer.schemas.bibus._3.PropEnum;
import com.norbevia.developer.schemas.bibus._3.SearchPathMultipleObject;
import com.norbevia.developer.schemas.bibus._3.UpdateActionEnum;
import com.norbevia.viewer.controller.NorbeviaViewerDispatcherHandler;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.CMServerBlankResponse;
import com.norbevia.viewer.model.CMServerResponse;
import com.norbevia.viewer.model.NorbeviaViewerCachedState;
import com.norbevia.viewer.model.NorbeviaViewerRequest;
import com.norbevia.viewer.model.NorbeviaViewerServiceFactory;
import com.norbevia.viewer.model.INorbeviaViewerRequest;
import com.norbevia.viewer.model.SOAPResponse;
import com.norbevia.viewer.model.marshallers.AddRequestMarshaller;
import com.norbevia.viewer.model.marshallers.IArgumentMarshaller;
import com.norbevia.viewer.model.marshallers.PropEnumMarshaller;
import com.norbevia.viewer.model.marshallers.SearchPathMultipleObjectMarshaller;
import com.norbevia.xts.ext.XTSExt;

import java.util.List;
import java.util.UUID;

public class SaveJSONLogsAction extends NorbeviaViewerAction {

	private boolean shouldSaveLogs = false;

	public void prepareRequest() throws NorbeviaViewerException {

		// Nothing is prepared when VIEWER_LOGS is off; shouldSaveLogs stays false and
		// executeRequest returns a blank response.
		if (!NorbeviaViewerDispatcherHandler.getConfigValues().getBoolean("VIEWER_LOGS")) {
			return;
		}

		if (m_state.getDebugLogger().isJsonLoggingOn()) {
			NorbeviaViewerCachedState norbeviaViewerCachedState = new NorbeviaViewerCachedState(m_serviceFactory);

			String jsonLogs;
			// Logs sent by the client in cv.jsonLogs take precedence over those gathered by the
			// debug logger; either way they are web64-encoded.
			if (m_state.getFormFieldAsString("cv.jsonLogs").length() > 0) {
				jsonLogs = XTSExt.web64encode(m_state.getFormFieldAsString("cv.jsonLogs"), true);
			} else {
				jsonLogs = XTSExt.web64encode(m_state.getDebugLogger().getLogsAsJSON(m_state.getBusEnvelope()).toString(), true);
			}

			// A random UUID after the ViewerJSONLogs prefix gives each save its own name, which
			// the starts-with query in executeRequest counts.
			IArgumentMarshaller[] addObjectsMarshaller = norbeviaViewerCachedState.getAddObjects("ViewerJSONLogs" + UUID.randomUUID(), jsonLogs);

			AddOptions addOptions = new AddOptions();
			addOptions.setUpdateAction(UpdateActionEnum.update);

			m_arguments = new IArgumentMarshaller[] { new AddRequestMarshaller("~~", addObjectsMarshaller, addOptions) };
			shouldSaveLogs = true;
		}
	}

	@Override
	protected SOAPResponse executeRequest() throws NorbeviaViewerException {
		if (shouldSaveLogs) {

			// Log generation is off while the count query and the add run, and is turned back on
			// only after the add returns.
			m_state.getDebugLogger().setGenerateJSONLogs(false);
			IArgumentMarshaller[] arguments = new IArgumentMarshaller[2];
			arguments[0] = new SearchPathMultipleObjectMarshaller(
					new SearchPathMultipleObject("~~/runTimeState[starts-with(@name,'ViewerJSONLogs')]"));
			arguments[1] = new PropEnumMarshaller(new PropEnum[] { PropEnum.searchPath });
			INorbeviaViewerRequest cmRequest = m_serviceFactory.getService(NorbeviaViewerServiceFactory.CMSERVICEREQUEST);
			CMServerResponse cmResponse = (CMServerResponse) cmRequest.executeRequest("query", m_state, arguments, "");

			List items = cmResponse.getNodes("./*[local-name()='queryResponse']/*[local-name()='result']/*[local-name()='item']");

			int size = items.size();
			// Up to 30 stored log objects are allowed; with 31 or more the add is refused with an
			// exception.
			if (size > 30) {
				throw new NorbeviaViewerException(m_state.getBusEnvelope(), "Too many logs in CM.", null);
			}

			NorbeviaViewerRequest request = new NorbeviaViewerRequest("add", m_state, m_arguments, "");
			SOAPResponse response = cmRequest.executeRequest(request);

			m_state.getDebugLogger().setGenerateJSONLogs(true);
			// After a successful save, the logger's collected logs are cleared.
			m_state.getDebugLogger().clearJsonLogs(m_state.getBusEnvelope());
			return response;
		}
		return new CMServerBlankResponse(m_state);
	}
}
