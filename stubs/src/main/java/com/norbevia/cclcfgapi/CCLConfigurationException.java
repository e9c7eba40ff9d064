// Stand-in for the configuration API's CCLConfigurationException (not served by any registry): a setting could not be read.
package com.norbevia.cclcfgapi;

public class CCLConfigurationException extends Exception
{
    private static final long serialVersionUID = 1L;

    public CCLConfigurationException(String sMessage, Throwable cause)
    {
        super(sMessage, cause);
    }
}
