// Stand-in for the SDK data type MultilingualToken (the SDK is not served by any registry).
package com.norbevia.developer.schemas.bibus._3;

public class MultilingualToken
{
    private String locale;
    private String value;

    public String getLocale()
    {
        return locale;
    }

    public void setLocale(String locale)
    {
        this.locale = locale;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }
}
