// Stand-in for the chart recommendation library's V5InputManager (not served by any registry): the input of one recommendation, the data model
// of a container, the report spec and the container's name.
package com.ibm.aurora.rare.vcv5lib.input;

import com.ibm.aurora.rare.logging.ILogger;
import com.ibm.cognos.aurora.api.model.IAssociativeModel;

public class V5InputManager
{
	private final IAssociativeModel m_model;
	private final String m_reportSpec;
	private final String m_containerId;

	/** The logger is not read: the recommender logs to the one it was made with. */
	public V5InputManager(IAssociativeModel model, String reportSpec, String containerId, ILogger logger)
	{
		m_model = model;
		m_reportSpec = reportSpec;
		m_containerId = containerId;
	}

	public IAssociativeModel getModel()
	{
		return m_model;
	}

	public String getReportSpec()
	{
		return m_reportSpec;
	}

	public String getContainerId()
	{
		return m_containerId;
	}
}
