// Stand-in for the SDK data type HierarchicalParmValueItem (the SDK is not served by any registry).
package com.norbevia.developer.schemas.bibus._3;

public class HierarchicalParmValueItem extends ParmValueItem
{
    private SimpleParmValueItem value;
    private HierarchicalParmValueItem[] subNodes;

    public SimpleParmValueItem getValue()
    {
        return value;
    }

    public void setValue(SimpleParmValueItem value)
    {
        this.value = value;
    }

    public HierarchicalParmValueItem[] getSubNodes()
    {
        return subNodes;
    }

    public void setSubNodes(HierarchicalParmValueItem[] subNodes)
    {
        this.subNodes = subNodes;
    }
}
