// Stand-in for the SDK data type RunOptionSaveAs (the SDK is not served by any registry).
package com.norbevia.developer.schemas.bibus._3;

public class RunOptionSaveAs extends Option
{
    private RunOptionEnum name;
    private ReportSaveAsEnum objectClass;
    private MultilingualToken[] objectName;
    private String parentSearchPath;

    public RunOptionEnum getName()
    {
        return name;
    }

    public void setName(RunOptionEnum name)
    {
        this.name = name;
    }

    public ReportSaveAsEnum getObjectClass()
    {
        return objectClass;
    }

    public void setObjectClass(ReportSaveAsEnum objectClass)
    {
        this.objectClass = objectClass;
    }

    public MultilingualToken[] getObjectName()
    {
        return objectName;
    }

    public void setObjectName(MultilingualToken[] objectName)
    {
        this.objectName = objectName;
    }

    public String getParentSearchPath()
    {
        return parentSearchPath;
    }

    public void setParentSearchPath(String parentSearchPath)
    {
        this.parentSearchPath = parentSearchPath;
    }
}
