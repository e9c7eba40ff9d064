// Stand-in for the SDK data type BoundRangeParmValueItem (the SDK is not served by any registry).
package com.norbevia.developer.schemas.bibus._3;

public class BoundRangeParmValueItem extends ParmValueItem
{
    private SimpleParmValueItem start;
    private SimpleParmValueItem end;

    public SimpleParmValueItem getStart()
    {
        return start;
    }

    public void setStart(SimpleParmValueItem start)
    {
        this.start = start;
    }

    public SimpleParmValueItem getEnd()
    {
        return end;
    }

    public void setEnd(SimpleParmValueItem end)
    {
        this.end = end;
    }
}
