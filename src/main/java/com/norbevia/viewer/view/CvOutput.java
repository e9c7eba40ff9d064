/*
 * Renders the report viewer's HTML page into a StringBuilder supplied by the caller: the head's
 * stylesheets, script includes and small inline scripts, then the body's main form, an optional
 * second form, a hidden form and the onload script that starts the client-side viewer object. Each
 * writer appends in turn, so the order of calls sets the order of the document. A namespace taken
 * from the cv.id form field, cut down to identifier characters, is used for the global
 * window.oCV<namespace> object, the form ids and the table id. This lets the generated markup and
 * script refer to the same elements. Protected hooks let subclasses add script includes, callbacks
 * and settings on the JavaScript viewer object.
 */
package com.norbevia.viewer.view;

import com.norbevia.viewer.action.INorbeviaViewerActionResponse;
import com.norbevia.viewer.configuration.NorbeviaViewerSystemParams;
import com.norbevia.viewer.controller.NorbeviaViewerDispatcherHandler;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.NorbeviaViewerDispatcherHandlerState;
import com.norbevia.viewer.utility.DebugLogger;
import com.norbevia.viewer.utility.EncodingUtility;
import com.norbevia.viewer.utility.MessageManager;
import com.norbevia.xts.ext.XTSExt;
import com.ibm.cognos.i18n.util.Bidi;

/**
 * Declares no fields of its own; every method here works only from the action response and the
 * output builder passed in, plus static configuration lookups.
 */
public class CvOutput extends PageOutput
{
	/**
	 * Stylesheets come first, then script includes, then the inline helper functions, all appended
	 * to the same builder.
	 */
	protected void writeHeadDetails(INorbeviaViewerActionResponse actionResponse, StringBuilder sbOutput)
	{
		writeCSSLinks(actionResponse, sbOutput);
		writeJSIncludes(actionResponse, sbOutput);

		// The literal is the receiver of equals, so a missing cv.responseFormat (null) counts as
		// not "fragment" and the helper function is still written.
		if (!"fragment".equals(actionResponse.getFormFieldAsString("cv.responseFormat")))
		{
			String sNamespace = getNamespace(actionResponse);
			ReportBodyGenerator.writeScriptOpeningTag(sbOutput, actionResponse);
			sbOutput.append("function getFormWarpRequest()\n{\n");
			// The namespace is JavaScript-encoded because it is placed inside a single-quoted
			// string literal in the generated function.
			sbOutput.append("return document.getElementById('formWarpRequest" + XTSExt.javascriptencode(sNamespace)
					+ "');\n");
			sbOutput.append("}\n");
			ReportBodyGenerator.writeScriptClosingTag(sbOutput, actionResponse);
		}
		String enableNewSelectionContext = NorbeviaViewerDispatcherHandler.getConfigValues().getProperty(
				"enableNewSelectionContext");
		// Only the exact value "false" writes the global flag; a missing property or any other
		// value leaves gUseNewSelectionContext undeclared.
		if ("false".equals(enableNewSelectionContext))
		{
			ReportBodyGenerator.writeScriptOpeningTag(sbOutput, actionResponse);
			sbOutput.append("var gUseNewSelectionContext = false;\n");
			ReportBodyGenerator.writeScriptClosingTag(sbOutput, actionResponse);
		}

	}

	/**
	 * Writes the body element with direction, accessibility label and click handler, then
	 * delegates the contents with CDATA wrapping switched on.
	 */
	protected void writeBody(INorbeviaViewerActionResponse actionResponse, StringBuilder sbOutput)
			throws NorbeviaViewerException
	{
		String sNamespace = getNamespace(actionResponse);
		String dirAttribute = "";
		String dirClass = "";
		String sProductLocale = NorbeviaViewerDispatcherHandlerState.getProductLocale(actionResponse);
		// For a right-to-left product locale the tag becomes <body dir="rtl" ... class="viewer
		// rtl">; otherwise it has no dir attribute and class="viewer".
		if (Bidi.isLocaleRTL(sProductLocale))
		{
			dirAttribute = " dir=\"rtl\"";
			dirClass = " rtl";
		}

		// The click handler checks typeof first, so a click that arrives before
		// window.oCV<namespace> exists does nothing instead of failing on an undefined object.
		sbOutput.append(new StringBuilder().append("<body").append(dirAttribute)
				.append(" role=\"document\" aria-label=\"")
				.append(EncodingUtility.htmlencode(MessageManager.convert("IMAGE_NORBEVIA_LOGO", sProductLocale)))
				.append("\" onclick=\"if (typeof ").append("window.oCV").append(sNamespace).append(" != 'undefined'){")
				.append("window.oCV").append(sNamespace).append(".rvMainWnd.hideOpenMenus();}\" class=\"viewer")
				.append(dirClass).append("\">\n").toString());
		writeBodyContents(actionResponse, sbOutput, true);
		sbOutput.append("</body>");
	}

	/**
	 * Order of output: accessibility links, the main form, the optional unnamespaced form, the
	 * hidden formBackJax form, and the onload script last. The bUseCDATA flag is passed straight
	 * to the script tag writers, so callers other than writeBody can choose whether the script is
	 * CDATA-wrapped.
	 */
	public void writeBodyContents(INorbeviaViewerActionResponse actionResponse, StringBuilder sbOutput, boolean bUseCDATA)
			throws NorbeviaViewerException
	{
		writeAccessibilityNavLinks(actionResponse, sbOutput);
		writeForm(actionResponse, sbOutput);
		/*
		 * Optional second form with all hidden form fields, written when
		 * cvShowUnencodedFormFields is set.
		 */
		String sShowUnencodedFormFields = NorbeviaViewerSystemParams.getSystemParam("cvShowUnencodedFormFields");
		// Only the exact string "true" enables the second form; null or any other value skips it.
		if ("true".equals(sShowUnencodedFormFields))
		{
			writeNestleForm(actionResponse, sbOutput);
		}
		writeBackJaxForm(actionResponse, sbOutput);
		writeOnload(actionResponse, sbOutput, bUseCDATA);
	}

	/**
	 * Uses an empty namespace, unlike writeForm, and carries only the hidden inputs, with no
	 * report table.
	 */
	public void writeNestleForm(INorbeviaViewerActionResponse actionResponse, StringBuilder sbFormOutput)
	{
		ReportBodyGenerator.writeOpeningFormWarpRequest(actionResponse, sbFormOutput, "");
		sbFormOutput.append(ReportBodyGenerator.writeHiddenInputs(actionResponse));
		ReportBodyGenerator.writeClosingFormWarpRequest(sbFormOutput);
	}

	/**
	 * Writes an immediately invoked function that receives the viewer object and its namespace.
	 * Both branches call initViewer and then updateOutputForA11ySupport only if the object exists.
	 * Only the branch for non-Excel or unfinished responses defers the call until the page has
	 * loaded.
	 */
	public void writeOnload(INorbeviaViewerActionResponse actionResponse, StringBuilder sbOutput, boolean bUseCDATA)
	{
		String sNamespace = getNamespace(actionResponse);

		ReportBodyGenerator.writeScriptOpeningTag(sbOutput, bUseCDATA);

		// Written without quotes, so the generated function receives the global object itself, or
		// undefined if it was never created. The namespace is passed separately as a quoted
		// string.
		StringBuilder sOCVReference = new StringBuilder("window.oCV").append(sNamespace);

		// Excel-format output whose status is "complete" runs initViewer at once when the script
		// executes; every other case waits for page load.
		if (ReportBodyGenerator.isExcelFormat(actionResponse.getContentFormat())
				&& "complete".equals(actionResponse.getStatus()))
		{
			sbOutput.append("(function(oCV, sNamespace){\n").append("if (oCV) {").append("oCV.initViewer(");
			// The object is given sbOutput, and generateJSONState runs between the
			// "oCV.initViewer(" and ");" appends, so whatever it writes into the builder becomes
			// the argument of initViewer.
			NorbeviaViewerJavaScriptObject norbeviaViewerJavaScriptObject = getNorbeviaViewerJavaScriptObject(actionResponse,
					sbOutput);

			norbeviaViewerJavaScriptObject.generateJSONState(actionResponse, null);
			sbOutput.append(");").append("oCV.updateOutputForA11ySupport();").append("}").append("})(")
					.append(sOCVReference).append(", '").append(sNamespace).append("');");
		}
		else
		{
			// sOldOnLoad names a per-namespace window property. For namespace RV1 the previous
			// window.onload is kept in window['RV1originalOnLoad'] and run after initViewer, so an
			// earlier handler is chained rather than lost.
			sbOutput.append("(function(oCV, sNamespace){\n").append("var sOldOnLoad=sNamespace+'originalOnLoad';")
					.append("function _onLoad() {").append("if (oCV) {").append("oCV.initViewer(");
			NorbeviaViewerJavaScriptObject norbeviaViewerJavaScriptObject = getNorbeviaViewerJavaScriptObject(actionResponse,
					sbOutput);

			norbeviaViewerJavaScriptObject.generateJSONState(actionResponse, null);
			// Deferral order: an AMD require with dojo/ready if require is a function, else
			// dojo.addOnLoad if dojo is present, else replacing window.onload after saving the old
			// handler.
			sbOutput.append(");").append("oCV.updateOutputForA11ySupport();").append("}")
					.append("if (typeof window[sOldOnLoad] == 'function') {").append("window[sOldOnLoad]();")
					.append("}").append("}\n").append("if (typeof require == 'function') {")
					.append("require(['dojo/ready'], function(ready){").append("_onLoad();").append("});")
					.append("} else if (typeof dojo != 'undefined' && typeof dojo != null && dojo.addOnLoad) {")
					.append("dojo.addOnLoad(_onLoad);").append("} else {").append("window[sOldOnLoad] = window.onload;")
					.append("window.onload = _onLoad;").append("}\n").append("})(").append(sOCVReference).append(", '")
					.append(sNamespace).append("');");
		}

		ReportBodyGenerator.writeScriptClosingTag(sbOutput, bUseCDATA);
	}

	/**
	 * Opens the form with the namespace, writes the hidden inputs and then the report table, and
	 * closes it, so the table sits inside the form.
	 */
	public void writeForm(INorbeviaViewerActionResponse actionResponse, StringBuilder sbFormOutput)
			throws NorbeviaViewerException
	{
		String sNamespace = getNamespace(actionResponse);

		ReportBodyGenerator.writeOpeningFormWarpRequest(actionResponse, sbFormOutput, sNamespace);
		sbFormOutput.append(ReportBodyGenerator.writeHiddenInputs(actionResponse));
		writeFormTable(actionResponse, sbFormOutput);
		ReportBodyGenerator.writeClosingFormWarpRequest(sbFormOutput);
	}

	public void writeFormTable(INorbeviaViewerActionResponse actionResponse, StringBuilder sbOutput)
			throws NorbeviaViewerException
	{

		// The table id gets the same namespace as the form and the global object, e.g.
		// mainViewerTableRV1.
		String sNamespace = getNamespace(actionResponse);
		sbOutput.append(new StringBuilder().append("<table class=\"mainViewerTable\" id=\"mainViewerTable")
				.append(sNamespace).append("\" role=\"presentation\">").toString());

		// Header, report body and navigation links are appended inside the table, in that order;
		// exceptions from these writers reach the caller.
		writeViewerHeader(actionResponse, sbOutput);
		ReportBodyGenerator.writeReportBody(sbOutput, actionResponse);
		sbOutput.append(ReportBodyGenerator.writeNavigationLinks(actionResponse));

		sbOutput.append("</table>");
	}

	/**
	 * Three scripts are always included. Debug mode then lists individual source files, while
	 * normal mode uses the bundled core files. Standalone and custom includes, lineage.js and the
	 * flag-dependent groups follow, and toolbar and banner script come last.
	 */
	protected void writeJSIncludes(INorbeviaViewerActionResponse actionResponse, StringBuilder sbOutput)
	{

		String sWebContentRoot = actionResponse.getWebContentRoot();
		DebugLogger debugLogger = actionResponse.getDebugLogger();

		sbOutput.append(new StringBuilder().append("<script type=\"text/javascript\" src=\"")
				.append(sWebContentRoot).append("/cognoslaunch.js\"></script>\n").toString());
		sbOutput.append(new StringBuilder().append("<script type=\"text/javascript\" src=\"").append(sWebContentRoot)
				.append("/cr1/caf.js\"></script>\n").toString());
		sbOutput.append(new StringBuilder().append("<script type=\"text/javascript\" src=\"").append(sWebContentRoot)
				.append("/drill/CSelectionContextBuilder.js\"></script>\n").toString());

		// A null debug logger counts as debug off, so writeCoreFileInclude is used.
		boolean isJsDebugEnabled = debugLogger != null && debugLogger.isJsDebugEnabled();
		if (isJsDebugEnabled)
		{
			sbOutput.append(new StringBuilder().append("<script type=\"text/javascript\" src=\"")
					.append(sWebContentRoot).append("/common/framework/util/CViewerHelper.js\"></script>\n").toString());
			sbOutput.append(new StringBuilder().append("<script type=\"text/javascript\" src=\"")
					.append(sWebContentRoot).append("/common/framework/util/XMLParser.js\"></script>\n").toString());
			sbOutput.append(new StringBuilder().append("<script type=\"text/javascript\" src=\"")
					.append(sWebContentRoot)
					.append("/common/framework/objectModel/parameters.js\"></script>\n").toString());
			sbOutput.append(new StringBuilder().append("<script type=\"text/javascript\" src=\"")
					.append(sWebContentRoot).append("/common/framework/ui/TabControl.js\"></script>\n").toString());
			sbOutput.append(new StringBuilder().append("<script type=\"text/javascript\" src=\"")
					.append(sWebContentRoot).append("/rv/actions/ActionFactory.js\"></script>\n").toString());
			sbOutput.append(new StringBuilder().append("<script type=\"text/javascript\" src=\"")
					.append(sWebContentRoot).append("/rv/cvui.js\"></script>\n").toString());
			sbOutput.append(new StringBuilder().append("<script type=\"text/javascript\" src=\"").append(sWebContentRoot)
					.append("/rv/cv.js\"></script>\n").toString());
			sbOutput.append(new StringBuilder().append("<script type=\"text/javascript\" src=\"").append(sWebContentRoot)
					.append("/rv/CDrillManager.js\"></script>\n").toString());
			sbOutput.append(new StringBuilder().append("<script type=\"text/javascript\" src=\"").append(sWebContentRoot)
					.append("/rv/CDrillThroughTarget.js\"></script>\n").toString());
			sbOutput.append(new StringBuilder().append("<script type=\"text/javascript\" src=\"").append(sWebContentRoot)
					.append("/cr1/drill.js\"></script>\n").toString());
			sbOutput.append(new StringBuilder().append("<script type=\"text/javascript\" src=\"").append(sWebContentRoot)
					.append("/rv/selectionContext.js\"></script>\n").toString());
			sbOutput.append(new StringBuilder().append("<script type=\"text/javascript\" src=\"").append(sWebContentRoot)
					.append("/rv/CViewerToolbar.js\"></script>\n").toString());
			sbOutput.append(new StringBuilder().append("<script type=\"text/javascript\" src=\"").append(sWebContentRoot)
					.append("/rv/cvactions.js\"></script>\n").toString());
			sbOutput.append(new StringBuilder().append("<script type=\"text/javascript\" src=\"").append(sWebContentRoot)
					.append("/rv/utils/DrillContextMenuHelper.js\"></script>\n").toString());
			sbOutput.append(new StringBuilder().append("<script type=\"text/javascript\" src=\"").append(sWebContentRoot)
					.append("/rv/actions/standalone/DrillAction.js\"></script>\n").toString());
			sbOutput.append(new StringBuilder().append("<script type=\"text/javascript\" src=\"").append(sWebContentRoot)
					.append("/rv/actions/standalone/DrillDownAction.js\"></script>\n").toString());
			sbOutput.append(new StringBuilder().append("<script type=\"text/javascript\" src=\"").append(sWebContentRoot)
					.append("/rv/actions/standalone/DrillUpAction.js\"></script>\n").toString());
			sbOutput.append(new StringBuilder().append("<script type=\"text/javascript\" src=\"").append(sWebContentRoot)
					.append("/rv/actions/standalone/ResizeChartAction.js\"></script>\n").toString());
			sbOutput.append(new StringBuilder().append("<script type=\"text/javascript\" src=\"").append(sWebContentRoot)
					.append("/rv/actions/GlossaryAction.js\"></script>\n").toString());
			sbOutput.append(new StringBuilder().append("<script type=\"text/javascript\" src=\"").append(sWebContentRoot)
					.append("/rv/actions/AuthoredDrillAction.js\"></script>\n").toString());

		}
		else
		{
			// Reached only when JavaScript debugging is off; the individual files listed above are
			// not written in this mode.
			writeCoreFileInclude(sWebContentRoot, sbOutput);
		}

		writeStandaloneRequestJavascriptIncludes(sWebContentRoot, isJsDebugEnabled, sbOutput);
		// The subclass hook runs after the standalone includes and before lineage.js, so anything
		// it adds can depend on scripts already included.
		writeCustomJavascriptIncludes(sWebContentRoot, isJsDebugEnabled, sbOutput, actionResponse);

		sbOutput.append(new StringBuilder().append("<script type=\"text/javascript\" src=\"").append(sWebContentRoot)
				.append("/mdsrv/lineage.js\"></script>\n").toString());
		// Only the exact form value "true" adds these drill scripts, and they are written whether
		// or not debugging is on.
		if ("true".equals(actionResponse.getFormFieldAsString("cv.useRAPDrill")))
		{

			sbOutput.append(new StringBuilder().append("<script type=\"text/javascript\" src=\"")
					.append(sWebContentRoot).append("/rv/actions/ModifyReportAction.js\"></script>\n").toString());
			sbOutput.append(new StringBuilder().append("<script type=\"text/javascript\" src=\"")
					.append(sWebContentRoot).append("/rv/actions/iWidget/DrillAction.js\"></script>\n").toString());
			sbOutput.append(new StringBuilder().append("<script type=\"text/javascript\" src=\"")
					.append(sWebContentRoot).append("/rv/actions/iWidget/DrillUpDownAction.js\"></script>\n")
					.toString());
			sbOutput.append(new StringBuilder().append("<script type=\"text/javascript\" src=\"")
					.append(sWebContentRoot).append("/rv/actions/iWidget/DrillDownAction.js\"></script>\n").toString());
			sbOutput.append(new StringBuilder().append("<script type=\"text/javascript\" src=\"")
					.append(sWebContentRoot).append("/rv/actions/iWidget/DrillUpAction.js\"></script>\n").toString());
			sbOutput.append(new StringBuilder().append("<script type=\"text/javascript\" src=\"")
					.append(sWebContentRoot)
					.append("/rv/serverrequest/requests/helpers/ActionFormFields.js\"></script>\n").toString());
			sbOutput.append(new StringBuilder().append("<script type=\"text/javascript\" src=\"")
					.append(sWebContentRoot)
					.append("/rv/serverrequest/requests/ModifyReportDispatcherEntry.js\"></script>\n").toString());
		}

		// Needs both debugging and interactivity; in normal mode, under the same interactivity
		// flag, writeCoreFileInclude adds viewer.interactive.core.js instead.
		if (isJsDebugEnabled && NorbeviaViewerDispatcherHandler.isInteractivityEnabled())
		{
			sbOutput.append(new StringBuilder().append("<script type=\"text/javascript\" src=\"")
					.append(sWebContentRoot).append("/rv/interactive/CNorbeviaViewer.js\"></script>\n").toString());
			sbOutput.append(
					new StringBuilder().append("<script type=\"text/javascript\" src=\"").append(sWebContentRoot)
							.append("/rv/RapReportInfo.js\"></script>\n").toString());
			sbOutput.append(new StringBuilder().append("<script type=\"text/javascript\" src=\"")
					.append(sWebContentRoot).append("/rv/actions/ModifyReportAction.js\"></script>\n").toString());
			sbOutput.append(new StringBuilder().append("<script type=\"text/javascript\" src=\"")
					.append(sWebContentRoot)
					.append("/rv/serverrequest/requests/helpers/ActionFormFields.js\"></script>\n").toString());
			sbOutput.append(new StringBuilder().append("<script type=\"text/javascript\" src=\"")
					.append(sWebContentRoot)
					.append("/rv/serverrequest/requests/ModifyReportDispatcherEntry.js\"></script>\n").toString());
			sbOutput.append(new StringBuilder().append("<script type=\"text/javascript\" src=\"")
					.append(sWebContentRoot)
					.append("/rv/serverrequest/requests/HiddenIframeDispatcherEntry.js\"></script>\n").toString());
			sbOutput.append(new StringBuilder().append("<script type=\"text/javascript\" src=\"")
					.append(sWebContentRoot).append("/rv/actions/ExpandCollapseMemberAction.js\"></script>\n")
					.toString());
			sbOutput.append(new StringBuilder().append("<script type=\"text/javascript\" src=\"")
					.append(sWebContentRoot).append("/rv/actions/ExpandMemberAction.js\"></script>\n").toString());
			sbOutput.append(new StringBuilder().append("<script type=\"text/javascript\" src=\"")
					.append(sWebContentRoot).append("/rv/actions/CollapseMemberAction.js\"></script>\n").toString());

			sbOutput.append(new StringBuilder().append("<script type=\"text/javascript\" src=\"")
					.append(sWebContentRoot).append("/rv/actions/iWidget/DrillAction.js\"></script>\n").toString());
			sbOutput.append(new StringBuilder().append("<script type=\"text/javascript\" src=\"")
					.append(sWebContentRoot).append("/rv/actions/iWidget/DrillUpDownAction.js\"></script>\n")
					.toString());
			sbOutput.append(new StringBuilder().append("<script type=\"text/javascript\" src=\"")
					.append(sWebContentRoot).append("/rv/actions/iWidget/DrillDownAction.js\"></script>\n").toString());
			sbOutput.append(new StringBuilder().append("<script type=\"text/javascript\" src=\"")
					.append(sWebContentRoot).append("/rv/actions/iWidget/DrillUpAction.js\"></script>\n").toString());
			sbOutput.append(new StringBuilder().append("<script type=\"text/javascript\" src=\"")
					.append(sWebContentRoot).append("/rv/cvsort.js\"></script>\n").toString());
			sbOutput.append(new StringBuilder().append("<script type=\"text/javascript\" src=\"")
					.append(sWebContentRoot).append("/rv/actions/standalone/SortAction.js\"></script>\n").toString());

		}

		// Needs both debugging and page actions; in normal mode, under the same flag,
		// writeCoreFileInclude adds viewer.pageActions.core.js instead.
		if (isJsDebugEnabled && NorbeviaViewerDispatcherHandler.isPageActionsEnabled())
		{
			sbOutput.append(new StringBuilder().append("<script type=\"text/javascript\" src=\"")
					.append(sWebContentRoot).append("/rv/actions/FindAction.js\"></script>\n").toString());
			sbOutput.append(new StringBuilder().append("<script type=\"text/javascript\" src=\"")
					.append(sWebContentRoot).append("/rv/actions/FindNextAction.js\"></script>\n").toString());
			sbOutput.append(new StringBuilder().append("<script type=\"text/javascript\" src=\"")
					.append(sWebContentRoot).append("/rv/actions/FindNextOnServerAction.js\"></script>\n").toString());
			sbOutput.append(new StringBuilder().append("<script type=\"text/javascript\" src=\"")
					.append(sWebContentRoot).append("/rv/actions/GotoPageAction.js\"></script>\n").toString());
			sbOutput.append(new StringBuilder().append("<script type=\"text/javascript\" src=\"")
					.append(sWebContentRoot).append("/rv/actions/PrintAction.js\"></script>\n").toString());
			sbOutput.append(new StringBuilder().append("<script type=\"text/javascript\" src=\"")
					.append(sWebContentRoot).append("/rv/actions/DownloadReportAction.js\"></script>\n").toString());
			sbOutput.append(new StringBuilder().append("<script type=\"text/javascript\" src=\"")
					.append(sWebContentRoot).append("/rv/configuration/ViewerFindActionConfig.js\"></script>\n")
					.toString());
			sbOutput.append(new StringBuilder().append("<script type=\"text/javascript\" src=\"")
					.append(sWebContentRoot).append("/rv/state/ViewerFindState.js\"></script>\n").toString());
			sbOutput.append(new StringBuilder().append("<script type=\"text/javascript\" src=\"")
					.append(sWebContentRoot).append("/rv/state/ViewerPageState.js\"></script>\n").toString());
		}

		// Toolbar first, then banner, each built from this class's spec getters, after all
		// includes.
		NorbeviaViewerJSONToolbar.writeJavaScript(actionResponse, getToolbarSpec(), sbOutput);
		NorbeviaViewerJSONToolbar.writeJavaScript(actionResponse, getBannerSpec(), sbOutput);
	}

	/**
	 * Does nothing here. Overrides receive the debug flag, so they can pick between single files
	 * and bundles in the same way as the built-in includes.
	 */
	protected void writeCustomJavascriptIncludes(String sWebContentRoot, boolean isJsDebugEnabled,
			StringBuilder sbOutput, INorbeviaViewerActionResponse actionResponse)
	{
		/*
		 * Hook for subclasses to add their own script includes.
		 */

	}

	/**
	 * The standalone core file is written on every call; the interactive and page-action bundles
	 * are added only when their dispatcher flags are on.
	 */
	protected void writeCoreFileInclude(String sWebContentRoot, StringBuilder sbOutput)
	{
		sbOutput.append(new StringBuilder().append("<script type=\"text/javascript\" src=\"").append(sWebContentRoot)
				.append("/rv/viewer.standalone.core.js\"></script>\n").toString());
		if (NorbeviaViewerDispatcherHandler.isInteractivityEnabled())
		{
			sbOutput.append(new StringBuilder().append("<script type=\"text/javascript\" src=\"")
					.append(sWebContentRoot).append("/rv/viewer.interactive.core.js\"></script>\n").toString());

		}
		if (NorbeviaViewerDispatcherHandler.isPageActionsEnabled())
		{
			sbOutput.append(new StringBuilder().append("<script type=\"text/javascript\" src=\"")
					.append(sWebContentRoot).append("/rv/viewer.pageActions.core.js\"></script>\n").toString());
		}

	}

	public void writeCSSLinks(INorbeviaViewerActionResponse actionResponse, StringBuilder sbOutput)
	{

		// The skin preference is HTML-encoded before going into href. With root /ctx and skin
		// corporate, the second link becomes /ctx/skins/corporate/viewer/QSRVall.css.
		String SKIN_ROOT = actionResponse.getWebContentRoot() + "/skins/";
		String sSkin = SKIN_ROOT + EncodingUtility.htmlencode(actionResponse.getUserPreference("skin"));
		sbOutput.append(new StringBuilder().append("<link rel=\"stylesheet\" type=\"text/css\" href=\"").append(sSkin)
				.append("/viewer/QSRVCommonUI.css\"/>\n").toString());
		sbOutput.append(new StringBuilder().append("<link rel=\"stylesheet\" type=\"text/css\" href=\"").append(sSkin)
				.append("/viewer/QSRVall.css\"/>\n").toString());
		sbOutput.append(new StringBuilder().append("<link rel=\"stylesheet\" type=\"text/css\" href=\"").append(sSkin)
				.append("/viewer/CRN.css\"/>\n").toString());
	}

	/*
	 * Hook for subclasses to customize the JavaScript viewer object.
	 */
	protected void customizeNorbeviaViewerJavaScriptObject(NorbeviaViewerJavaScriptObject cvObject,
			INorbeviaViewerActionResponse actionResponse)
	{
		// Navigation links use the product locale. The feature, capability and blacklist settings
		// are applied before addCallbacks, and the sort callback is added last.
		String sProductLocale = NorbeviaViewerDispatcherHandlerState.getProductLocale(actionResponse);
		cvObject.addNavigationLinks(sProductLocale);
		cvObject.setCustomizableFeatures();
		cvObject.setViewerCapabities();
		cvObject.setBlackListedItems();
		addCallbacks(cvObject, actionResponse);
		// The sort-icon callback is added only when sorting is enabled and limitedInteractiveMode
		// is not exactly "true"; a missing field counts as not limited.
		if (NorbeviaViewerDispatcherHandler.isSortEnabled(actionResponse)
				&& !("true".equals(actionResponse.getFormFieldAsString("limitedInteractiveMode"))))
		{
			cvObject.addResponseCallback("done",
					"function(){window.oCV" + cvObject.getCvId() + ".insertSortIcons();}", false);
		}
	}

	/**
	 * Registers two response callbacks, each with false as the third argument. The cancel callback
	 * embeds the namespace from getNamespace in a double-quoted string, while the wait callback
	 * builds its object name from cvObject.getCvId().
	 */
	protected void addCallbacks(NorbeviaViewerJavaScriptObject cvObject, INorbeviaViewerActionResponse actionResponse)
	{
		cvObject.addResponseCallback("cancel",
				"function(){ var sCVId = \"" + getNamespace(actionResponse)
						+ "\"; executeBackURL(sCVId);}",
				false);
		cvObject.addResponseCallback("wait", "function(){window.oCV" + cvObject.getCvId() + ".wait();}", false);
	}

	protected void insertInlineScript(INorbeviaViewerActionResponse actionResponse, StringBuilder sbOutput)
	{
		String norbeviaViewerNamespace = getNamespace(actionResponse);

		// The main window object must exist before the toolbar and banner objects are written and
		// before init runs, because both later statements refer to
		// window.oCV<namespace>.rvMainWnd.
		sbOutput.append(new StringBuilder().append("window.oCV").append(norbeviaViewerNamespace)
				.append(".rvMainWnd = new CMainWnd(").append("window.oCV").append(norbeviaViewerNamespace).append(");\n")
				.toString());
		writeToolbarSpecifications(actionResponse, sbOutput);
		sbOutput.append("window.oCV" + norbeviaViewerNamespace + ".rvMainWnd.init();\n");
		// Once initialised, the main window is attached as an observer of the matching
		// window.oCVSC<namespace> object.
		sbOutput.append(
				new StringBuilder().append("window.oCVSC").append(norbeviaViewerNamespace).append(".attachObserver(")
						.append("window.oCV").append(norbeviaViewerNamespace).append(".rvMainWnd);\n").toString());
	}

	/**
	 * Writes the toolbar and banner objects through ReportBodyGenerator, using the same spec
	 * getters as the JSON toolbar script written in writeJSIncludes.
	 */
	protected void writeToolbarSpecifications(INorbeviaViewerActionResponse actionResponse, StringBuilder sbOutput)
	{
		ReportBodyGenerator.writeToolbarObject(actionResponse, getToolbarSpec(), sbOutput);
		ReportBodyGenerator.writeBannerObject(actionResponse, getBannerSpec(), sbOutput);

	}

	/**
	 * Writes a hidden form named and identified as formBackJax<namespace>, with empty state,
	 * result and working inputs. Its localized label is XML-attribute-encoded before being placed
	 * in aria-label.
	 */
	public void writeBackJaxForm(INorbeviaViewerActionResponse actionResponse, StringBuilder sbOutput)
	{
		String sProductLocale = NorbeviaViewerDispatcherHandlerState.getProductLocale(actionResponse);
		String label = MessageManager.convert("IDS_A11Y_HIDDEN_FORM", sProductLocale);
		String sNamespace = getNamespace(actionResponse);
		sbOutput.append("<form role=\"form\" aria-label=\"" + EncodingUtility.encodeXMLAttribute(label)
				+ "\" name=\"formBackJax" + sNamespace + "\" id=\"formBackJax" + sNamespace
				+ "\" style=\"display:none;\">");
		sbOutput.append("<input type=\"hidden\" name=\"state\" value=\"\">");
		sbOutput.append("<input type=\"hidden\" name=\"result\" value=\"\">");
		sbOutput.append("<input type=\"hidden\" name=\"working\" value=\"\">");
		sbOutput.append("</form>");
	}

	/*
	 * The viewer namespace is used as part of JavaScript identifiers and
	 * element ids, so only identifier characters are kept.
	 */
	private static String getNamespace(INorbeviaViewerActionResponse actionResponse)
	{
		// A missing cv.id yields null, which callers then concatenate as-is; an empty or fully
		// stripped value yields an empty string.
		String sNamespace = actionResponse.getFormFieldAsString("cv.id");
		if (sNamespace == null)
		{
			return null;
		}
		StringBuilder sb = new StringBuilder(sNamespace.length());
		for (char c : sNamespace.toCharArray())
		{
			// Character.isLetterOrDigit accepts Unicode letters and digits, not only ASCII.
			// Example: "cv-1.a_b" becomes "cv1a_b", and "RV$2 x" becomes "RV$2x".
			if (Character.isLetterOrDigit(c) || c == '_' || c == '$')
			{
				sb.append(c);
			}
		}
		return sb.toString();
	}

}
