// Stand-in for the SDK data type ParmValueItem (the SDK is not served by any registry).
package com.norbevia.developer.schemas.bibus._3;

public abstract class ParmValueItem
{
    private Boolean inclusive;

    public Boolean isInclusive()
    {
        return inclusive;
    }

    public void setInclusive(Boolean inclusive)
    {
        this.inclusive = inclusive;
    }
}
