package com.norbevia.rap.actions;

import com.norbevia.rap.actions.v5spechelpers.RapServiceRequestManager;
import com.norbevia.rap.actions.v5spechelpers.V5SpecHelper;
import com.norbevia.rap.controller.IReportActionController;
import com.norbevia.rap.controller.RAPReport;
import com.norbevia.rap.exceptions.ActionException;
import com.norbevia.rap.exceptions.NorbeviaServiceRequestException;
import com.norbevia.rap.utility.RAPLogger;
import com.norbevia.rap.utility.XMLUtility;
import com.norbevia.viewer.action.INorbeviaViewerActionResponse;
import com.ibm.json.java.JSONObject;

import org.dom4j.Document;
import org.dom4j.Element;

public abstract class BaseAction implements IAction {
	public static final String USE_MA_GET_PARENT_REQUEST = "useMAGetParentRequest";
	public static final String USE_MA_GET_CHILD_REQUEST = "useMAGetChildRequest";

	/**
	 * Subclasses return false to skip the listSeparator metadata request in apply(RAPReport, ...).
	 */
	public boolean doQueryForListSeparator()
	{
		return true;
	}
	

	/**
	 * One env per action instance. setEnv swaps its report and arguments instead of creating a new
	 * env, so the controller and request manager set earlier are kept.
	 */
	private ActionEnv _actionEnv = new ActionEnv();

	public BaseAction() {
	}

	public void setReportActionController(
			IReportActionController reportActionController) {
		_actionEnv.setReportActionController(reportActionController);
	}
	

	/**
    * Get the action environment instance for this action.
    * @return
    */
	public ActionEnv getEnv() {
		return _actionEnv;
	}

	public RAPReport getRAPReport() {
		return _actionEnv._rapReport;
	}

	public IReportActionController getReportActionController() {
		return _actionEnv.getReportActionController();
	}

	/**
	 * Apply the action to a document by first taking the Document and wrapping
	 * it in an instance of an RAPReport object (unless one is already set).
	 * 
	 * @param reportToModify
	 * @param actionArgs
	 * @throws ActionException
	 */
	public void apply(Document reportToModify, Element actionArgs)
			throws ActionException {

		// Placeholder for subclasses to override.

		RAPReport rapReport = _actionEnv._rapReport;
		// Reuses a report already set by setEnv or setRAPReport, so the apply(RAPReport) path does
		// not wrap the same DOM a second time.
		if (rapReport == null) {
			rapReport = new RAPReport(reportToModify);
		}

		setEnv(rapReport, actionArgs);

	}

	/**
	 * Apply the action with an RAPReport instance (as opposed to a Document)
	 * 
	 * @param rapReport
	 * @param actionArgs
	 * @throws ActionException
	 */
	public void apply(RAPReport rapReport, Element actionArgs)
			throws ActionException {

		// setEnv must run first: getListSeparator reads the report from the env, and the request
		// manager is built from this env.
		setEnv(rapReport, actionArgs);
		_actionEnv.setRAPTimer(rapReport.getRAPTimer());

		if (doQueryForListSeparator())
			getListSeparator();
		// By now the env already holds rapReport, so the Document overload keeps it rather than
		// wrapping the DOM again.
		apply(rapReport.getDOM(), actionArgs);
	}

	
	private static String authoringLocaleProperties = "<Properties>" +
			"<Property name=\"/@listSeparator\"/>" +
			"</Properties>"; 
		
	
	/**
	 * Queries the list separator for the report's authoring locale and stores it
	 * on the report root, unless it is already present. Falls back to ",".
	 */
	private void getListSeparator()
			throws NorbeviaServiceRequestException {
		RAPReport rapReport = _actionEnv._rapReport;
		// Queries only when the report root has no listSeparator yet, so a report is asked at most
		// once.
		if (V5SpecHelper.getListSeparator(rapReport.getDOM()) == null)
		{
			String authoringLocalePropertiesRequest = 
					"<metadataRequest connection=\"" 
					+ XMLUtility.encodeXMLAttribute(rapReport.getModelPath())
					+ "\">" +
					"<Functions authoringLocale=\"" 
					+ rapReport.getExpressionLocale() + "\">" 
					+ authoringLocaleProperties + "</Functions>" + "</metadataRequest>";

			Element maResponse = null;
			try {
				maResponse = _actionEnv
						.getRapServiceRequestManager()
						.executeMAQuery(authoringLocalePropertiesRequest, null);
			} catch (Exception e) {
				// Pass on "working" responses, ignore other failures
				if (e instanceof NorbeviaServiceRequestException
						&& ((NorbeviaServiceRequestException) e)
								.getCustomValue() instanceof INorbeviaViewerActionResponse) {
					INorbeviaViewerActionResponse response = (INorbeviaViewerActionResponse) ((NorbeviaServiceRequestException) e)
							.getCustomValue();
					// "working" and "stillWorking" responses are rethrown so the caller can hand
					// back the pending response. Any other failure is swallowed and the ","
					// default is used.
					if ("working".equals(response.getStatus())
							|| "stillWorking".equals(response.getStatus())) {
						throw (NorbeviaServiceRequestException) e;
					}
				}
			}
			
			String listSeparator = ",";
			if (maResponse != null && maResponse.element("listSeparator") != null)
			{
				Element listSeparatorElem = maResponse.element("listSeparator");
				listSeparator = listSeparatorElem.attributeValue("value");
			}
			else
			{
				RAPLogger.info("RAP_INT: MA request for listSeparator failed (defaulting to ,)", BaseAction.class);
			}
			
			// Written even after a failed request, so later actions on this report find a value
			// and skip the query.
			V5SpecHelper.setXMLAttribute(rapReport.getDOM().getRootElement(),
					"listSeparator",listSeparator, "no");
			
		}
	}



	/**
	 * Set the environment that this action should function in.
	 */
	public void setEnv(RAPReport rapReport, Element actionArgs) {
		_actionEnv._rapReport = rapReport;
		// Always wraps actionArgs, even when null, so getActionArguments() is non-null after
		// setEnv.
		_actionEnv._actionArguments = new Arguments(actionArgs);
	}

	/**
	 * Get the current locale.
	 * 
	 * @return
	 */
	public String getLocale() {
		return _actionEnv.getLocale();
	}

	/**
	 * Get the action arguments (from the viewer request)
	 * 
	 * @return
	 */
	public Arguments getActionArguments() {
		return _actionEnv._actionArguments;
	}

	/**
	 * Get the report associated with this action
	 * 
	 * @return
	 */
	public RAPReport getReport() {
		return _actionEnv._rapReport;
	}
	
	/**
	 * Set the report associated with this action
	 */
	public void setRAPReport(RAPReport rapReport) {
		_actionEnv._rapReport = rapReport;
	}

	public RapServiceRequestManager getRapServiceRequestManager() {
		// setEnv must have run before this is called, since getActionArguments() is null until
		// then.
		String useMAChild = getActionArguments().getArgument(
				USE_MA_GET_CHILD_REQUEST);
		String useMAParent = getActionArguments().getArgument(
				USE_MA_GET_PARENT_REQUEST);
		JSONObject actionOptions = null;
		// Options are built only when at least one flag is present, and then both keys are put
		// even if one value is null. They take effect only if the env has no manager yet.
		if (useMAChild != null || useMAParent != null) {
			actionOptions = new JSONObject();
			actionOptions.put(USE_MA_GET_CHILD_REQUEST, useMAChild);
			actionOptions.put(USE_MA_GET_PARENT_REQUEST, useMAParent);
		}
		return _actionEnv.getRapServiceRequestManager(actionOptions);
	}
}
