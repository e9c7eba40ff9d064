// Stand-in for the SDK data type QueryRequest (the SDK is not served by any registry).
package com.norbevia.developer.schemas.bibus._3;

public class QueryRequest
{
    private String search;
    private PropEnum[] properties;
    private QueryOptions options;
    private Sort[] sortBy;

    public String getSearch()
    {
        return search;
    }

    public void setSearch(String search)
    {
        this.search = search;
    }

    public PropEnum[] getProperties()
    {
        return properties;
    }

    public void setProperties(PropEnum[] properties)
    {
        this.properties = properties;
    }

    public QueryOptions getOptions()
    {
        return options;
    }

    public void setOptions(QueryOptions options)
    {
        this.options = options;
    }

    public Sort[] getSortBy()
    {
        return sortBy;
    }
}
