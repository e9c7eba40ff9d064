// Stand-in for the SDK data type UnboundedEndRangeParmValueItem (the SDK is not served by any registry).
package com.norbevia.developer.schemas.bibus._3;

public class UnboundedEndRangeParmValueItem extends ParmValueItem
{
    private SimpleParmValueItem start;

    public SimpleParmValueItem getStart()
    {
        return start;
    }

    public void setStart(SimpleParmValueItem start)
    {
        this.start = start;
    }
}
