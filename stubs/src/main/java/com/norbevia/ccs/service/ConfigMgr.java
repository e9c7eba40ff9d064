// Stand-in for the content client library's ConfigMgr (not served by any registry): keeps the settings the comments client needs.
package com.norbevia.ccs.service;

import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.ICCLConfiguration;

public class ConfigMgr
{
	private static final ConfigMgr INSTANCE = new ConfigMgr();

	private volatile String m_sContentManagerURL = null;

	private ConfigMgr()
	{
	}

	public static ConfigMgr getInstance()
	{
		return INSTANCE;
	}

	/** Takes the content manager URL (setting "contentManager") from the configuration. */
	public void populateConfig(ICCLConfiguration configuration) throws CCLConfigurationException
	{
		m_sContentManagerURL = configuration.getValue("contentManager", true);
	}

	/** The content manager URL, or null before populateConfig or without that setting. */
	public String getContentManagerURL()
	{
		return m_sContentManagerURL;
	}
}
