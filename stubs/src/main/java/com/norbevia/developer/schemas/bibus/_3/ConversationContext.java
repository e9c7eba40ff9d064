// Stand-in for the SDK data type ConversationContext (the SDK is not served by any registry).
package com.norbevia.developer.schemas.bibus._3;

public class ConversationContext
{
    private int affinityStrength;
    private String id;
    private String nodeID;
    private int processID;
    private String status;

    public int getAffinityStrength()
    {
        return affinityStrength;
    }

    public void setAffinityStrength(int affinityStrength)
    {
        this.affinityStrength = affinityStrength;
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getNodeID()
    {
        return nodeID;
    }

    public void setNodeID(String nodeID)
    {
        this.nodeID = nodeID;
    }

    public int getProcessID()
    {
        return processID;
    }

    public void setProcessID(int processID)
    {
        this.processID = processID;
    }

    public String getStatus()
    {
        return status;
    }

    public void setStatus(String status)
    {
        this.status = status;
    }
}
