// Stand-in for the SDK data type Report (the SDK is not served by any registry).
package com.norbevia.developer.schemas.bibus._3;

public class Report extends BaseClass
{
    private AnyTypeProp specification;
    private ParameterValueArrayProp parameters;
    private OptionArrayProp options;

    public AnyTypeProp getSpecification()
    {
        return specification;
    }

    public void setSpecification(AnyTypeProp specification)
    {
        this.specification = specification;
    }

    public ParameterValueArrayProp getParameters()
    {
        return parameters;
    }

    public void setParameters(ParameterValueArrayProp parameters)
    {
        this.parameters = parameters;
    }

    public OptionArrayProp getOptions()
    {
        return options;
    }
}
