// Stand-in for the SDK data type SimpleParmValueItem (the SDK is not served by any registry).
package com.norbevia.developer.schemas.bibus._3;

public class SimpleParmValueItem extends ParmValueItem
{
    private String display;
    private String use;

    public String getDisplay()
    {
        return display;
    }

    public void setDisplay(String display)
    {
        this.display = display;
    }

    public String getUse()
    {
        return use;
    }

    public void setUse(String use)
    {
        this.use = use;
    }
}
