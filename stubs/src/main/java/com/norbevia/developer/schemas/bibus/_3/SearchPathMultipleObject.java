// Stand-in for the SDK data type SearchPathMultipleObject (the SDK is not served by any registry).
package com.norbevia.developer.schemas.bibus._3;

public class SearchPathMultipleObject
{
    private String _value;

    public SearchPathMultipleObject(String _value)
    {
        this._value = _value;
    }

    public String get_value()
    {
        return _value;
    }
}
