// Stand-in for the SDK data type Annotation (the SDK is not served by any registry).
package com.norbevia.developer.schemas.bibus._3;

public class Annotation extends BaseClass
{
    private MultilingualTokenProp name;
    private MultilingualStringProp description;
    private StringProp defaultDescription;
    private StringProp contact;
    private StringProp contactEMail;
    private BaseClassArrayProp outputs;
    private StringProp selectionContext;

    public void setName(MultilingualTokenProp name)
    {
        this.name = name;
    }

    public void setDescription(MultilingualStringProp description)
    {
        this.description = description;
    }

    public StringProp getDefaultDescription()
    {
        return defaultDescription;
    }

    public void setDefaultDescription(StringProp defaultDescription)
    {
        this.defaultDescription = defaultDescription;
    }

    public StringProp getContact()
    {
        return contact;
    }

    public StringProp getContactEMail()
    {
        return contactEMail;
    }

    public BaseClassArrayProp getOutputs()
    {
        return outputs;
    }

    public void setOutputs(BaseClassArrayProp outputs)
    {
        this.outputs = outputs;
    }

    public StringProp getSelectionContext()
    {
        return selectionContext;
    }
}
