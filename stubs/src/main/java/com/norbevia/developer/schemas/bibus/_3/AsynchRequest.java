// Stand-in for the SDK data type AsynchRequest (the SDK is not served by any registry).
package com.norbevia.developer.schemas.bibus._3;

public class AsynchRequest
{
    private String name;
    private SearchPathSingleObject objectPath;
    private ParameterValue[] parameters;
    private Option[] options;
    private AsynchSpecification[] specification;
    private XmlEncodedXML stateData;

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public SearchPathSingleObject getObjectPath()
    {
        return objectPath;
    }

    public void setObjectPath(SearchPathSingleObject objectPath)
    {
        this.objectPath = objectPath;
    }

    public ParameterValue[] getParameters()
    {
        return parameters;
    }

    public void setParameters(ParameterValue[] parameters)
    {
        this.parameters = parameters;
    }

    public Option[] getOptions()
    {
        return options;
    }

    public void setOptions(Option[] options)
    {
        this.options = options;
    }

    public AsynchSpecification[] getSpecification()
    {
        return specification;
    }

    public void setSpecification(AsynchSpecification[] specification)
    {
        this.specification = specification;
    }

    public XmlEncodedXML getStateData()
    {
        return stateData;
    }

    public void setStateData(XmlEncodedXML stateData)
    {
        this.stateData = stateData;
    }
}
