// Stand-in for the SDK data type ReportServiceQueryOptionBoolean (the SDK is not served by any registry).
package com.norbevia.developer.schemas.bibus._3;

public class ReportServiceQueryOptionBoolean extends Option
{
    private ReportServiceQueryOptionEnum name;
    private boolean value;

    public ReportServiceQueryOptionEnum getName()
    {
        return name;
    }

    public void setName(ReportServiceQueryOptionEnum name)
    {
        this.name = name;
    }

    public boolean isValue()
    {
        return value;
    }

    public void setValue(boolean value)
    {
        this.value = value;
    }
}
