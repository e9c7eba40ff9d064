// Stand-in for the SDK data type SearchPathSingleObject (the SDK is not served by any registry).
package com.norbevia.developer.schemas.bibus._3;

public class SearchPathSingleObject
{
    private String _value;

    public SearchPathSingleObject()
    {
    }

    public SearchPathSingleObject(String _value)
    {
        this._value = _value;
    }

    public String get_value()
    {
        return _value;
    }

    public void set_value(String _value)
    {
        this._value = _value;
    }
}
