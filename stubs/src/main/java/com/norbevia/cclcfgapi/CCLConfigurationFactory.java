// Stand-in for the configuration API's CCLConfigurationFactory (not served by any registry): settings from the
// classpath resource norbevia-config.properties, each overridable by a Java system property of the same name.
package com.norbevia.cclcfgapi;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Paths;
import java.util.Properties;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class CCLConfigurationFactory implements ICCLConfiguration
{
    private static final String SETTINGS_RESOURCE = "norbevia-config.properties";
    private static CCLConfigurationFactory s_instance = null;

    private final Properties m_settings = new Properties();

    private CCLConfigurationFactory()
    {
        InputStream in = CCLConfigurationFactory.class.getClassLoader().getResourceAsStream(SETTINGS_RESOURCE);
        if (in != null)
        {
            try
            {
                m_settings.load(in);
                in.close();
            }
            catch (IOException e)
            {
                throw new IllegalStateException("Cannot read " + SETTINGS_RESOURCE, e);
            }
        }
    }

    public static synchronized CCLConfigurationFactory getInstance()
    {
        if (s_instance == null)
            s_instance = new CCLConfigurationFactory();
        return s_instance;
    }

    public String getValue(String sName, boolean bResolve)
    {
        String sValue = System.getProperty(sName, m_settings.getProperty(sName));
        if (sValue == null || !bResolve)
            return sValue;

        // Replace each ${name} by the (resolved) value of that setting; an unset one becomes "".
        StringBuilder sbResolved = new StringBuilder();
        int iPos = 0;
        int iStart;
        while ((iStart = sValue.indexOf("${", iPos)) != -1)
        {
            int iEnd = sValue.indexOf('}', iStart);
            if (iEnd == -1)
                break;
            sbResolved.append(sValue, iPos, iStart);
            String sReferenced = getValue(sValue.substring(iStart + 2, iEnd), true);
            if (sReferenced != null)
                sbResolved.append(sReferenced);
            iPos = iEnd + 1;
        }
        sbResolved.append(sValue.substring(iPos));
        return sbResolved.toString();
    }

    public Element getValueElement(String sName, boolean bResolve) throws CCLConfigurationException
    {
        String sValue = getValue(sName, bResolve);
        if (sValue == null || sValue.trim().length() == 0)
            return null;
        sValue = sValue.trim();
        if (sValue.startsWith("<"))
        {
            try
            {
                Element root = DocumentHelper.parseText(sValue).getRootElement();
                root.detach();
                return root;
            }
            catch (DocumentException e)
            {
                throw new CCLConfigurationException("Setting " + sName + " is not well-formed XML", e);
            }
        }
        Element element = DocumentHelper.createElement(sName);
        element.setText(sValue);
        return element;
    }

    /**
     * Resolves a path given relative to the host's bin folder, which is the folder "bin" inside
     * the setting "home": "../templates/ps/system.xml" gives "<home>/templates/ps/system.xml".
     * The result is absolute, and an absolute path is returned as it is.
     */
    public String resolveEffectivePath(String sPath)
    {
        return Paths.get(getValue("home", true), "bin").resolve(sPath).toAbsolutePath().normalize().toString();
    }
}
