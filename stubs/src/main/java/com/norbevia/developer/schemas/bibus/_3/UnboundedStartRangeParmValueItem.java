// Stand-in for the SDK data type UnboundedStartRangeParmValueItem (the SDK is not served by any registry).
package com.norbevia.developer.schemas.bibus._3;

public class UnboundedStartRangeParmValueItem extends ParmValueItem
{
    private SimpleParmValueItem end;

    public SimpleParmValueItem getEnd()
    {
        return end;
    }

    public void setEnd(SimpleParmValueItem end)
    {
        this.end = end;
    }
}
