// Stand-in for the SDK data type DeleteOptions (the SDK is not served by any registry).
package com.norbevia.developer.schemas.bibus._3;

public class DeleteOptions
{
    private boolean faultIfObjectReferenced;
    private boolean recursive;
    private boolean force;

    public boolean isFaultIfObjectReferenced()
    {
        return faultIfObjectReferenced;
    }

    public boolean isRecursive()
    {
        return recursive;
    }

    public void setRecursive(boolean recursive)
    {
        this.recursive = recursive;
    }

    public boolean isForce()
    {
        return force;
    }

    public void setForce(boolean force)
    {
        this.force = force;
    }
}
