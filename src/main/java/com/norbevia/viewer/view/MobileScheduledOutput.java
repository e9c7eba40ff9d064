/*
 * Produces mobile view output for scheduled output, differing from MobileViewOutput only in the
 * toolbar step. That step installs the mobile context menu on the page's viewer object and then
 * flags the object as scheduled mobile output.
 */
package com.norbevia.viewer.view;

import com.norbevia.viewer.action.INorbeviaViewerActionResponse;

public class MobileScheduledOutput extends MobileViewOutput
{
	@Override
	protected void customizeNorbeviaViewerJavaScriptObject(
			NorbeviaViewerJavaScriptObject oNorbeviaViewerJavaScriptObject,
			INorbeviaViewerActionResponse actionResponse) {
		// Only delegates, so the customization matches MobileViewOutput, including its mobile
		// context data placeholder.
		super.customizeNorbeviaViewerJavaScriptObject(oNorbeviaViewerJavaScriptObject, actionResponse);
	}
	
	@Override
    public void writeToolbarSpecifications(INorbeviaViewerActionResponse actionResponse, StringBuilder sbOutput) 
    {
        String cvObjectRef = "window.oCV" + toIdentifierPart(actionResponse.getFormFieldAsString("cv.id")); 
	    StringBuilder contextMenuPayload = JSONToolbar.render(actionResponse, "mobileContextMenu");
	    sbOutput.append(cvObjectRef + ".setContextMenu(");
	    sbOutput.append(contextMenuPayload);
	    sbOutput.append(");\n");
	    // The scheduled flag is set after the context menu call, and this statement ends without a
	    // newline.
	    sbOutput.append(cvObjectRef + ".setScheduledMobileOutput(true);");
    }

	/**
	 * Applies the same filter as MobileOutput's copy: letters, digits, '_' and '$' are kept, and
	 * everything else is dropped.
	 */
	private static String toIdentifierPart(String value)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			if (Character.isLetterOrDigit(c) || c == '_' || c == '$')
			{
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
