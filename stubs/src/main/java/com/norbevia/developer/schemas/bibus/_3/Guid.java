// Stand-in for the SDK data type Guid (the SDK is not served by any registry).
package com.norbevia.developer.schemas.bibus._3;

public class Guid
{
    private String _value;

    public String get_value()
    {
        return _value;
    }

    public void set_value(String _value)
    {
        this._value = _value;
    }
}
