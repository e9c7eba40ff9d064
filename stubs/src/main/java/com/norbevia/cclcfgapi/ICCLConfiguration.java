// Stand-in for the configuration API's ICCLConfiguration (not served by any registry): named settings of the host.
package com.norbevia.cclcfgapi;

import org.dom4j.Element;

public interface ICCLConfiguration
{
    /**
     * The value of a setting, or null when it is not set. With bResolve, ${name} references in
     * it are replaced by the values of those settings.
     */
    String getValue(String sName, boolean bResolve) throws CCLConfigurationException;

    /**
     * A setting as an element, or null when it is not set or empty. A value written as XML is
     * parsed and its root returned; any other value becomes the text of an element named sName.
     */
    Element getValueElement(String sName, boolean bResolve) throws CCLConfigurationException;
}
