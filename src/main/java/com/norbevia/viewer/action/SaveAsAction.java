/*
 * Secondary request action whose insertAsynchReportOutput override always returns true.
 */
package com.norbevia.viewer.action;

public class SaveAsAction extends SecondaryRequestAction {
	@Override
	public boolean insertAsynchReportOutput() {
		return true;
	}
}
