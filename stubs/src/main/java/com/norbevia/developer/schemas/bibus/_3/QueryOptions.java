// Stand-in for the SDK data type QueryOptions (the SDK is not served by any registry).
package com.norbevia.developer.schemas.bibus._3;

public class QueryOptions
{
    private EncodingEnum dataEncoding;
    private Integer maxDataBytes;
    private Integer maxObjects;
    private String permission;
    private RefProp[] refProps;
    private boolean schemaInfo;
    private Integer skipDataBytes;
    private Integer skipObjects;

    public EncodingEnum getDataEncoding()
    {
        return dataEncoding;
    }

    public void setDataEncoding(EncodingEnum dataEncoding)
    {
        this.dataEncoding = dataEncoding;
    }

    public Integer getMaxDataBytes()
    {
        return maxDataBytes;
    }

    public Integer getMaxObjects()
    {
        return maxObjects;
    }

    public String getPermission()
    {
        return permission;
    }

    public RefProp[] getRefProps()
    {
        return refProps;
    }

    public void setRefProps(RefProp[] refProps)
    {
        this.refProps = refProps;
    }

    public boolean isSchemaInfo()
    {
        return schemaInfo;
    }

    public Integer getSkipDataBytes()
    {
        return skipDataBytes;
    }

    public Integer getSkipObjects()
    {
        return skipObjects;
    }
}
