// Stand-in for the chart recommendation library's visualization coach V5InputManager (not served by any registry): the input of one coaching,
// as texts in order (report spec, data container, data model XML) and the container's name.
package com.ibm.aurora.v5viscoach;

import java.util.ArrayList;
import java.util.List;

public class V5InputManager
{
	private final List<String> m_inputs;
	private final String m_containerId;

	public V5InputManager(List<String> inputs, String containerId)
	{
		m_inputs = new ArrayList<String>(inputs);
		m_containerId = containerId;
	}

	public String getReportSpec()
	{
		return m_inputs.get(0);
	}

	/** The data model XML, the last input. */
	public String getModel()
	{
		return m_inputs.get(m_inputs.size() - 1);
	}

	public String getContainerId()
	{
		return m_containerId;
	}
}
