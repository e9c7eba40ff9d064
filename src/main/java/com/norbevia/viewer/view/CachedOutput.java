/*
 * Writes the web64-decoded generatedOutput form field directly into the output buffer, with no
 * further encoding or wrapping.
 */
package com.norbevia.viewer.view;

import com.norbevia.viewer.action.INorbeviaViewerActionResponse;
import com.norbevia.xts.ext.XTSExt;

/**
 * Output the web64-decoded generatedOutput field.
 */
public class CachedOutput extends StringBufferedOutput {
	public void generateOutput(INorbeviaViewerActionResponse actionResponse, StringBuilder sbOutput) {
		String sGeneratedOutput = actionResponse.getFormFieldAsString("generatedOutput"); //$NON-NLS-1$
		sbOutput.append(XTSExt.web64decode(sGeneratedOutput, true));
	}
}
