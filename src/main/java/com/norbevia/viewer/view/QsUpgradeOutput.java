/*
 * Writes a fixed page for an upgrade and never reads the action response. The page has an empty
 * head and an empty body, then a script that reaches the window manager through the parent frame's
 * config frame and launches its 'Upgrade' feature.
 */
package com.norbevia.viewer.view;

import com.norbevia.viewer.action.INorbeviaViewerActionResponse;
import com.norbevia.viewer.controller.NorbeviaViewerException;

/**
 * Subclass of HtmlOutput for upgrade fetched studio specifications
 * 
 * 
 */
public class QsUpgradeOutput extends HtmlOutput
{

    /**
     * @see com.norbevia.viewer.view.HtmlOutput#generateHTML(com.norbevia.viewer.action.INorbeviaViewerActionResponse,
     *      java.lang.StringBuilder)
     */
    @Override
    public void generateHTML(INorbeviaViewerActionResponse actionResponse, StringBuilder sbOutput) throws NorbeviaViewerException
    {
        
        sbOutput.append("<html>\n");
        sbOutput.append("<head>\n");
        sbOutput.append("</head>\n");
        sbOutput.append("<body id=\"__BODY__\" class=\"reportBody\">\n</body>\n");
        
        // The script goes after the closed body and before </html>.
        ReportBodyGenerator.writeScriptOpeningTag(sbOutput, true);
        // The script depends on the parent window exposing getConfigFrame, so this page only works
        // when it is loaded in a child frame.
        sbOutput.append("var windowManager = parent.getConfigFrame().goApplicationManager.getWindowManager();\n");
        sbOutput.append("windowManager.getFeatureManager().launchFeature('Upgrade');\n");
        ReportBodyGenerator.writeScriptClosingTag(sbOutput, true);
        
        sbOutput.append("</html>\n");

    }
}
