// Stand-in for the SDK data type ReportServiceQueryOptionSpecificationFormat (the SDK is not served by any registry).
package com.norbevia.developer.schemas.bibus._3;

public class ReportServiceQueryOptionSpecificationFormat extends Option
{
    private ReportServiceQueryOptionEnum name;
    private SpecificationFormatEnum value;

    public ReportServiceQueryOptionEnum getName()
    {
        return name;
    }

    public void setName(ReportServiceQueryOptionEnum name)
    {
        this.name = name;
    }

    public SpecificationFormatEnum getValue()
    {
        return value;
    }

    public void setValue(SpecificationFormatEnum value)
    {
        this.value = value;
    }
}
