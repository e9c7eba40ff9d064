// Stand-in for the dispatcher framework's Configuration (not served by any registry): what the host hands a handler in
// configure: the settings, the dispatcher list and the content manager's answer about the services.
package com.norbevia.pogo.pdk;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.pogo.config.DispatcherList;
import com.norbevia.pogo.config.DispatcherListElement;
import com.norbevia.pogo.config.DispatcherListService;

public class Configuration
{
    private final ICCLConfiguration m_cclConfiguration;
    private final DispatcherList m_dispatcherList = new DispatcherList();
    private final Element m_cmResponse;

    /**
     * Built from the settings: the local dispatcher (setting internalDispatcher) runs the services
     * named in the setting "services" (comma separated), and each of them is running.
     */
    public Configuration(ICCLConfiguration cclConfiguration) throws CCLConfigurationException
    {
        m_cclConfiguration = cclConfiguration;

        DispatcherListElement dispatcher = new DispatcherListElement(cclConfiguration.getValue("internalDispatcher", true), true);
        m_dispatcherList.add(dispatcher);

        m_cmResponse = DocumentHelper.createElement("response");
        m_cmResponse.add(SOAPEnvelope.NS_XSI);
        m_cmResponse.add(BIBusEnvelope.NS_BUS);

        String sServices = cclConfiguration.getValue("services", true);
        if (sServices != null)
        {
            for (String sService : sServices.split(","))
            {
                sService = sService.trim();
                if (sService.length() == 0)
                    continue;
                dispatcher.addService(new DispatcherListService(sService, sService, false));

                Element item = m_cmResponse.addElement("item");
                item.addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.NS_BUS.getPrefix() + ":" + sService);
                item.addElement("runningState").addElement("value").setText("running");
            }
        }
    }

    public ICCLConfiguration getICCLConfiguration()
    {
        return m_cclConfiguration;
    }

    public DispatcherList getDispatcherList()
    {
        return m_dispatcherList;
    }

    /** &lt;response&gt; with one item per service: xsi:type "bus:&lt;service&gt;", runningState/value. */
    public Element getCmResponse()
    {
        return m_cmResponse;
    }
}
