// Stand-in for the SDK data type Specification (the SDK is not served by any registry).
package com.norbevia.developer.schemas.bibus._3;

public class Specification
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
