// Stand-in for the SDK data type ReportView (the SDK is not served by any registry).
package com.norbevia.developer.schemas.bibus._3;

public class ReportView extends BaseClass
{
    private BaseClassArrayProp base;
    private ParameterValueArrayProp parameters;

    public BaseClassArrayProp getBase()
    {
        return base;
    }

    public void setBase(BaseClassArrayProp base)
    {
        this.base = base;
    }

    public ParameterValueArrayProp getParameters()
    {
        return parameters;
    }

    public void setParameters(ParameterValueArrayProp parameters)
    {
        this.parameters = parameters;
    }
}
