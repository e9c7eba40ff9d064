package com.norbevia.viewer.model;

import com.norbevia.pogo.http.ServerConnection;
import com.norbevia.pogo.pdk.Cleanable;
import com.norbevia.pogo.pdk.MessageContext;

import java.util.Iterator;
import java.util.List;

// Releases the server connections in the list when the message context is cleaned up.
public class ConnectionCleanup implements Cleanable {
	private List m_objCleanUpList = null;

	public ConnectionCleanup(List objCleanUpList) {
		m_objCleanUpList = objCleanUpList;
	}

	public void clean(MessageContext mc) {
		if (m_objCleanUpList == null)
			return;

		// release each connection in the list
		for (Iterator it = m_objCleanUpList.iterator(); it.hasNext();) {

			ServerConnection connection = (ServerConnection) it.next();
			connection.release();
		}
		m_objCleanUpList.clear();
	}

}
