package com.norbevia.viewer.view;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.viewer.action.INorbeviaViewerActionResponse;
import com.norbevia.viewer.controller.NorbeviaViewerDispatcherHandler;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.INorbeviaViewerState;
import com.norbevia.viewer.utility.EncodingUtility;
import com.norbevia.viewer.utility.JSONObject;

import org.dom4j.Element;

/**
 * CvOutput subclass for Query Studio.
 * 
 * 
 */
public class QsOutput extends PageOutput
{

    /**
     * @see com.norbevia.viewer.view.CvOutput#writeBody(com.norbevia.viewer.action.INorbeviaViewerActionResponse,
     *      java.lang.StringBuilder)
     */
    @Override
    public void writeBody(INorbeviaViewerActionResponse actionResponse, StringBuilder sbOutput) throws NorbeviaViewerException
    {
        // Both values are HTML-encoded because they go into quoted attributes of the form below.
        String sNamespace = EncodingUtility.htmlencode(actionResponse.getFormFieldAsString("cv.id"));
        String sGateway = EncodingUtility.htmlencode(actionResponse.getEnvironmentVariable("SCRIPT_NAME"));
        // 0 = intermediate (working), 1 = report, 2 = prompt
        int iOutputType = 1;

        // Maps the status to the onLoadSetup argument: "working" and "stillWorking" give 0 and
        // "prompting" gives 2. Any other status, including null, stays at 1.
        String sStatus = actionResponse.getStatus();
        if ("working".equals(sStatus) || "stillWorking".equals(sStatus))
        {
            iOutputType = 0;
        }
        else if ("prompting".equals(sStatus))
        {
            iOutputType = 2;
        }

        // The onload handler calls goWindowManager, which insertInlineScript defines, so that
        // global must exist by the time the page finishes loading.
        sbOutput.append("<body id=\"__BODY__\" class=\"reportBody\" onload=\"goWindowManager.getReportManager().onLoadSetup(" + iOutputType + ");\">\n");

        //Add a form for the UI response
        sbOutput.append("<form action=\"" 
                + sGateway 
                +"\" name=\"formWarpRequest" 
                + sNamespace
                +"\" id=\"formWarpRequest" 
                + sNamespace 
                +"\" method=\"POST\" style=\"height:100%;margin:0px\" onsubmit=\"if((typeof promptButtonOK).match(/^function$/i)){promptButtonOK();return false;} else if((typeof execute).match(/^function$/i)){execute();return false;}\">\n");
 
        // The report body, the common hidden inputs and the QS inputs are all written before the
        // form closes, so they are submitted with it. For cv.id "RS" the form is named
        // "formWarpRequestRS", so each viewer namespace gets its own form. The onsubmit handler
        // calls promptButtonOK if it is defined, otherwise execute, and returns false to stop the
        // normal POST. If neither function is defined, the form posts to the gateway.
        ReportBodyGenerator.writeReportBody(sbOutput, actionResponse);

        sbOutput.append(ReportBodyGenerator.writeHiddenInputs(actionResponse));
        sbOutput.append(getQSHiddenInputs(actionResponse));
        sbOutput.append("</form>\n");
        //Add hidden statics needed for keeping all javascript objects on separate frame
        sbOutput.append("<form name=\"backJaxState\" id=\"backJaxState\" style=\"display: none;\">\n");
        // The "empty" values are placeholders held in a hidden, separate form.
        sbOutput.append("<input type=\"hidden\" name=\"undoCnt\" id=\"undoCnt\" value=\"empty\"/>");
        sbOutput.append("<input type=\"hidden\" name=\"redoCnt\" id=\"redoCnt\" value=\"empty\"/>");
        sbOutput.append("<input type=\"hidden\" name=\"id\" id=\"id\" value=\"empty\"/>\n");
        sbOutput.append("</form>\n");
        sbOutput.append("</body>\n");
        // The script block comes after the closing body tag, and the viewer object is set up
        // inside it.
        ReportBodyGenerator.writeScriptOpeningTag(sbOutput, true);

        NorbeviaViewerJavaScriptObject norbeviaViewerJavaScriptObject = getNorbeviaViewerJavaScriptObject(actionResponse, sbOutput);

        // The QS extension adds the response specification to the client-side viewer state.
        norbeviaViewerJavaScriptObject.initViewer(actionResponse, new QsResponseStateExtension());

        ReportBodyGenerator.writeScriptClosingTag(sbOutput, true);
    }

    /**
     * Generates the Query Studio specific style sheet hrefs for the head of
     * the document
     * @param state - state containing the user preferences used in QueryStudio
     * @return A StringBuffer containing the qs stylesheet hrefs
     */
    public StringBuffer getQSStyleSheetIncludes(INorbeviaViewerState state)
    {
        // The skin preference is HTML-encoded and appended into the path. For example, root "/cr" and skin
        // "x" give "/cr/skins/x/qs/QSReport.css".
        String SKIN_ROOT = state.getWebContentRoot() + "/skins/";
        String sSkin = SKIN_ROOT + EncodingUtility.htmlencode(state.getUserPreference("skin"));
        StringBuffer sbStyleSheets = new StringBuffer();
        sbStyleSheets.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"" + sSkin + "/qs/QSReport.css\"/>\n");
        sbStyleSheets.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"" + sSkin + "/qs/QSSelection.css\"/>\n");
        sbStyleSheets.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"" + sSkin + "/viewer/QSRVCommonUI.css\"/>\n");
        sbStyleSheets.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"" + sSkin + "/viewer/QSRVall.css\"/>\n");
        sbStyleSheets.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"" + sSkin + "/viewer/CRN.css\"/>\n");
        return sbStyleSheets;
    }

    /**
     * Generates the QS specific form hidden inputs that are needed in addition
     * @param state - state containing the user preferences used in QueryStudio
     * @return A StringBuffer containing the qs hidden inputs
     */
    public StringBuffer getQSHiddenInputs(INorbeviaViewerState state)
    {
        StringBuffer sbInputs = new StringBuffer();
        sbInputs.append("<input type=\"hidden\" name=\"app\" value=\"QS\"/>\n");
        sbInputs.append("<input type=\"hidden\" name=\"_promptControl\"/>\n");
        sbInputs.append("<input type=\"hidden\" name=\"_autosubmitParameter\"/>\n");
        sbInputs.append("<input type=\"hidden\" name=\"ui.spec\" value=\"\"/>\n");
        sbInputs.append("<input type=\"hidden\" name=\"ui.conversation\" value=\"\"/>\n");
        sbInputs.append("<input type=\"hidden\" name=\"run.prompt\" value=\"\"/>\n");
        sbInputs.append("<input type=\"hidden\" name=\"parameterValues\" value=\"\"/>\n");

        // To put the parent form's tracking information into the hidden field
        // so that DM will know to which QS window the output should go.
        sbInputs.append("<input type=\"hidden\" name=\"disp_trackingInfo\" value=\"\"/>\n");
        sbInputs.append("<input type=\"hidden\" name=\"m_tracking\" value=\"\"/>\n");
        sbInputs.append("<input type=\"hidden\" name=\"ui.command\" value=\"\"/>\n");

        // Only one "model" input is written. It takes the first non-empty value of model,
        // cmLastModelSearchPath and cmQueryModelMetadataModelSearchPath, in that order, and none
        // is written if all three are empty.
        if (!"".equals(state.getFormFieldAsString("model")))
        {
            sbInputs.append("<input type=\"hidden\" name=\"model\" value=\"" + EncodingUtility.htmlencode(state.getFormFieldAsString("model")) + "\"/>\n");
        }
        else if (!"".equals(state.getFormFieldAsString("cmLastModelSearchPath")))
        {
            sbInputs.append("<input type=\"hidden\" name=\"model\" value=\"" + EncodingUtility.htmlencode(state.getFormFieldAsString("cmLastModelSearchPath")) + "\"/>\n");
        }
        else if (!"".equals(state.getFormFieldAsString("cmQueryModelMetadataModelSearchPath")))
        {
            sbInputs.append("<input type=\"hidden\" name=\"model\" value=\"" + EncodingUtility.htmlencode(state.getFormFieldAsString("cmQueryModelMetadataModelSearchPath")) + "\"/>\n");
        }
        // This check is separate from the model chain, so the routing group is written whenever it
        // is non-empty.
        if (!"".equals(state.getFormFieldAsString("ui.routingServerGroup")))
        {
            sbInputs.append("<input type=\"hidden\" name=\"ui.routingServerGroup\" value=\"" + EncodingUtility.htmlencode(state.getFormFieldAsString("ui.routingServerGroup")) + "\"/>\n");
        }
        return sbInputs;
    }

    /**
     * Generates the QS specific script tags for the head of the document
     * @param state - state containing the user preferences used in QueryStudio
     * @return A StringBuilder containing the qs script tags
     */
    public StringBuilder getQSScriptIncludes(INorbeviaViewerState state)
    {
        // Scripts load in the order they are appended, so keep this order when inserting new
        // files.
        StringBuilder sbScripts = new StringBuilder();

        String sWebContentRoot = state.getWebContentRoot();

        sbScripts.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot
                + "/common/framework/util/CViewerHelper.js\"></script>\n");
        sbScripts.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot + "/qs/layout.js\"></script>\n");
        sbScripts.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot
                + "/qs/classes/CWindowManager.js\"></script>\n");
        sbScripts.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot + "/qs/reportRun.js\"></script>\n");

        sbScripts.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot
                + "/rv/CSelectionDefaultStyles.js\"></script>\n");
        sbScripts.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot
                + "/rv/cvselection.js\"></script>\n");
        sbScripts.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot + "/rv/cvui.js\"></script>\n");
        sbScripts.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot
                + "/qs/CReportSelectionObject.js\"></script>\n");
        sbScripts.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot
                + "/qs/CReportSelectionController.js\"></script>\n");
        sbScripts.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot
                + "/qs/reportSelection.js\"></script>\n");

        sbScripts.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot
                + "/qs/contextMenu.js\"></script>\n");

        sbScripts.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot
                + "/common/framework/objectModel/parameters.js\"></script>\n");
        sbScripts.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot
                + "/rv/CDrillManager.js\"></script>\n");
        sbScripts.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot + "/rv/cvactions.js\"></script>\n");
        sbScripts.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot
                + "/rv/utils/DrillContextMenuHelper.js\"></script>\n");
        sbScripts.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot
                + "/rv/actions/standalone/DrillAction.js\"></script>\n");
        sbScripts.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot
                + "/rv/actions/standalone/DrillDownAction.js\"></script>\n");
        sbScripts.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot
                + "/rv/actions/standalone/DrillUpAction.js\"></script>\n");
        sbScripts.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot
                + "/drill/CSelectionContextBuilder.js\"></script>\n");
        sbScripts.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot
                + "/rv/selectionContext.js\"></script>\n");
        sbScripts.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot + "/rv/common.js\"></script>\n");
        sbScripts.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot
                + "/rv/CNorbeviaViewerDebugLogger.js\"></script>\n");
        sbScripts.append("<script type=\"text/javascript\" src=\"" + sWebContentRoot
                + "/rv/serverrequest/legacy/CNorbeviaViewerRequest.js\"></script>\n");
        // The standalone request includes are always appended last.
        writeStandaloneRequestJavascriptIncludes(sWebContentRoot, true, sbScripts);
        return sbScripts;
    }

    

    /**
     * Generates the QS specific json object that communicates the current state
     * of the viewer back to the report manager
     * @param state - state used in QueryStudio
     * @return A JSONObject containing the qs state information
     */
    public JSONObject getQSJSONObject(INorbeviaViewerState state)
    {
        JSONObject jsonObject = new JSONObject();

        
        // checkUpdateState is added only for an "edit" action that also carries a spec or a
        // conversation.
        if ("edit".equals(state.getFormFieldAsString("ui.action"))
                && (!"".equals(state.getFormFieldAsString("ui.spec")) || !"".equals(state.getFormFieldAsString("ui.conversation"))))
        {
            jsonObject.addMember("checkUpdateState", true, false);
        }

        // setNewReport is set when no report name was posted.
        if("".equals(state.getFormFieldAsString("cmQueryModelReportName")))
        {
            jsonObject.addMember("setNewReport", true, false);
        }
        
        // add current app to be used to check for CAF
        jsonObject.addMember("currentApp", state.getFormFieldAsString("app"), false, true);
        
        /*
         * Try to find a search path item value in the sourceObject and add searchPathValue to json.
         * This helps indicate also a way to determine if the response was from specified report or package.
         */
        BIBusEnvelope busResponse = state.getBusEnvelope();
        // If the envelope, body, header or any matched node is missing, the related member is
        // simply left out of the JSON.
        if(busResponse != null)
        {
            Element soapBody = busResponse.getBody();
            if(soapBody != null)
            {
                // The value is trimmed and added only when it is non-empty.
                Element searchPathValue = (Element)soapBody.selectSingleNode("./*/*[local-name()='result']/bus:sourceObject/item/searchPath/value");
                if(searchPathValue != null && !"".equals(searchPathValue.getText().trim()))
                {
                    jsonObject.addMember("searchPathValue", searchPathValue.getText().trim(), false, true);
                }
            }
            
            /*
             * Try to find saved secure secureState in the response header and add CAFEnabled indicator to the json.
             * This helps to indicate whether CAF is enabled if the user is logged in anonymously.
             */
            Element soapHeader = busResponse.getHeader();
            if(soapHeader != null)
            {
                // Only the presence of the secureState element matters; its content is not read.
                Element CAFSecureStateElement = (Element)soapHeader.selectSingleNode("./*/*[local-name()='CAF']/*[local-name()='secureState']");
                if(CAFSecureStateElement != null)
                {
                    jsonObject.addMember("CAFEnabled", true, false);
                }
            }
        }
      

        return jsonObject;
    }

    /**
     * Writes the document's head and head related details
     * @see com.norbevia.viewer.view.CvOutput#writeHeadDetails(com.norbevia.viewer.action.INorbeviaViewerActionResponse,
     *      java.lang.StringBuilder)
     */
    @Override
    public void writeHeadDetails(INorbeviaViewerActionResponse actionResponse, StringBuilder sbOutput)
    {
        // Stylesheets are written before scripts in the head.
        sbOutput.append(getQSStyleSheetIncludes(actionResponse));
        sbOutput.append(getQSScriptIncludes(actionResponse));
    }
    
    /**
     * Customize the the NorbeviaViewerJavaScriptObject object that allows to
     * manipulate the Viewer through the Javascript API. 
     * @param cvObject The object to customize
     * @param actionResponse The response we are interested in
     */
    @Override
    protected void customizeNorbeviaViewerJavaScriptObject(NorbeviaViewerJavaScriptObject cvObject, INorbeviaViewerActionResponse actionResponse)
    {
        cvObject.setViewerCapabities();
        cvObject.disableBrowserHotkeyPageNavigation();
        // cancel calls into the parent frame's application manager. For cvId "RS", wait calls
        // window.oCVRS.wait().
        cvObject.addResponseCallback("cancel", "function (){parent.goApplicationManager.getReportManager().cancel()}", false);
        cvObject.addResponseCallback("wait", "function(){window.oCV" + cvObject.getCvId() + ".wait();}", false);
    }

    /**
     * Generate script that should be definied in the HTML document.
     * @param actionResponse The response we are interested in
     * @param sbOutput The Stringbuilder to populate
     */
    @Override
    protected void insertInlineScript(INorbeviaViewerActionResponse actionResponse, StringBuilder sbOutput)
    {
        // Other code calls goWindowManager, including the body onload handler, so it must be
        // defined here first.
        sbOutput.append("var goWindowManager = new CWindowManager();\n");
        sbOutput.append("var cf = (typeof goWindowManager.getApplicationFrame == \"function\") ? goWindowManager.getApplicationFrame() : null;\n");
        sbOutput.append("var oParams = ");
        JSONObject QSjsonObject = getQSJSONObject(actionResponse);
        QSjsonObject.write(sbOutput);
        sbOutput.append(";\n");
        sbOutput.append("goWindowManager.getReportManager().setReportParameters(oParams);\n");
        String enableNewSelectionContext = NorbeviaViewerDispatcherHandler.getConfigValues().getProperty("enableNewSelectionContext");
        // Only the exact value "false" writes the override. A missing or different value leaves
        // gUseNewSelectionContext unset.
        if("false".equals(enableNewSelectionContext))
        {
            sbOutput.append("var gUseNewSelectionContext = false;\n");
        }
    }
    
    @Override
    protected boolean usingViewerCoreFile()
    {
        return false;
    }
}
