// Stand-in for the SDK data type MultilingualString (the SDK is not served by any registry).
package com.norbevia.developer.schemas.bibus._3;

public class MultilingualString
{
    private String locale;
    private String value;

    public void setLocale(String locale)
    {
        this.locale = locale;
    }

    public void setValue(String value)
    {
        this.value = value;
    }
}
