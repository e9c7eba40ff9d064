/*
 * Runs one handler invokeImpl call for a stored message context as a Runnable, so the work can be
 * handed to another thread.
 */
package com.norbevia.viewer.controller.expeditor;

import com.norbevia.pogo.pdk.MessageContext;
import com.ibm.cognos.pogo.zipi.ZipiAPI;
import com.ibm.cognos.pogo.zipi.ZipiTimer;
import com.ibm.cognos.pogo.zipi.impl.ZipiStorage;

public class DelegateNorbeviaViewerExpeditor implements Runnable
{
	private MessageContext _mc;
	private NorbeviaViewerExpeditorDispatcherHandler _handler;
	
	public DelegateNorbeviaViewerExpeditor(NorbeviaViewerExpeditorDispatcherHandler handler, MessageContext mc)
	{
		this._handler = handler;
		this._mc = mc;		
	}

	@Override
	public void run() {
		// The service label and timer are set around the call and cleared in finally, so the
		// thread keeps neither after run(), even when invokeImpl throws.
		ZipiStorage.setCurrentService("presentationService");
		ZipiTimer zipiTimer = ZipiAPI.startTimer("cvx.delegate");
		try
		{
			_handler.invokeImpl(_mc);
		}
		finally
		{
			zipiTimer.stopAndClear();
			ZipiStorage.clearCurrentService();
		}
	}
}
