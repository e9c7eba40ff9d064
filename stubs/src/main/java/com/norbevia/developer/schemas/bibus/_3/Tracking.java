// Stand-in for the SDK data type Tracking (the SDK is not served by any registry).
package com.norbevia.developer.schemas.bibus._3;

public class Tracking
{
    private ConversationContext conversationContext;
    private String requestContext;
    private String sessionContext;

    public ConversationContext getConversationContext()
    {
        return conversationContext;
    }

    public void setConversationContext(ConversationContext conversationContext)
    {
        this.conversationContext = conversationContext;
    }

    public void setRequestContext(String requestContext)
    {
        this.requestContext = requestContext;
    }

    public void setSessionContext(String sessionContext)
    {
        this.sessionContext = sessionContext;
    }
}
