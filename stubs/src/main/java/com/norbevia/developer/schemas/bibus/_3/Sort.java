// Stand-in for the SDK data type Sort (the SDK is not served by any registry).
package com.norbevia.developer.schemas.bibus._3;

public class Sort
{
    private PropEnum propName;
    private OrderEnum order;

    public PropEnum getPropName()
    {
        return propName;
    }

    public void setPropName(PropEnum propName)
    {
        this.propName = propName;
    }

    public OrderEnum getOrder()
    {
        return order;
    }

    public void setOrder(OrderEnum order)
    {
        this.order = order;
    }
}
