package com.norbevia.viewer.model;

import com.norbevia.developer.schemas.bibus._3.PropEnum;
import com.norbevia.developer.schemas.bibus._3.QueryOptions;
import com.norbevia.developer.schemas.bibus._3.RefProp;
import com.norbevia.developer.schemas.bibus._3.SearchPathMultipleObject;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.marshallers.IArgumentMarshaller;
import com.norbevia.viewer.model.marshallers.PropEnumMarshaller;
import com.norbevia.viewer.model.marshallers.QueryOptionsMarshaller;
import com.norbevia.viewer.model.marshallers.SearchPathMultipleObjectMarshaller;

/** 
 * Type of the class that represents a query in the content manager server. 
 * 
 */
public class ContentManagerQueryObject {
    // A pointer to the state object.  (Needed to run the request, and set the query into session)
    private INorbeviaViewerRequest m_cmServerRequest = null;
    private INorbeviaViewerState m_state = null;
    
    private PropEnum[] m_ContentManagerQueryProperties = null;   // The Query to run
    private boolean m_defaultQuery = true;                       // Whether or not this is the default query
    
    private static PropEnum[] m_DefaultContentManagerQueryProperties = new PropEnum[] {
            PropEnum.defaultName, 
            PropEnum.searchPath, 
            PropEnum.permissions, 
            PropEnum.base,
            PropEnum.executionFormat,  
            PropEnum.executionPrompt,
            PropEnum.defaultOutputFormat,
            PropEnum.format,
            PropEnum.burstKey,
            PropEnum.burstID,
            PropEnum.locale,
            PropEnum.ancestors,
            PropEnum.routingServerGroup,
            PropEnum.metadataModelPackage,
            PropEnum.metadataModel, 
            PropEnum.name,
            PropEnum.objectClass,
            PropEnum.defaultPortalAction,
            PropEnum.options,
            PropEnum.parameters
    };

    //Specify a list of properties that will be retrieved from the base report reference
    private static RefProp[] m_ContentManagerRefProperties = null; // internal ref props
     
    static {
        // Setup the RefProps
        m_ContentManagerRefProperties = new RefProp[1];
        RefProp baseRefProp = new RefProp();
        baseRefProp.setRefPropName(PropEnum.base);
        baseRefProp.setProperties(new PropEnum[] {
                PropEnum.searchPath, 
                PropEnum.permissions,
                PropEnum.metadataModel,
                PropEnum.metadataModelPackage,
                PropEnum.objectClass
                });
        m_ContentManagerRefProperties[0] = baseRefProp;
    }

    
    /**
     * Create a new instance of the class sending the default query as it's properties
     *  
     */
    public ContentManagerQueryObject (INorbeviaViewerState state, INorbeviaViewerRequest cmServerRequest) {
        m_state = state;
        m_cmServerRequest = cmServerRequest;
        m_ContentManagerQueryProperties = m_DefaultContentManagerQueryProperties;
    }
     
    /**
     * Create a new instance of the class sending a query as it's properties
     * 
     */
    public ContentManagerQueryObject (INorbeviaViewerState state, INorbeviaViewerRequest cmServerRequest , PropEnum[] contentManagerQueryProperties) {
        m_state = state;
        m_cmServerRequest = cmServerRequest;
        m_ContentManagerQueryProperties = contentManagerQueryProperties;
        m_defaultQuery = false;
    }

    public CMServerResponse execute(final SearchPathMultipleObject searchPath) throws NorbeviaViewerException
    {
        // Performs a query. It takes search path
        // and the output of the query is returned as CMServer object.
        CMServerResponse cmResponse = null;

        // Default queries are cached in the state, keyed by search path
        if(m_defaultQuery)
        {
            cmResponse = (CMServerResponse) m_state.getObject(getClass().getName() + searchPath.get_value());
        }

        if (cmResponse == null)
        {
            IArgumentMarshaller[] arguments = new IArgumentMarshaller[3];
            arguments[0] = new SearchPathMultipleObjectMarshaller(searchPath);
            arguments[1] = new PropEnumMarshaller(m_ContentManagerQueryProperties);
            QueryOptions queryOptions = new QueryOptions();
            queryOptions.setRefProps(m_ContentManagerRefProperties);
            arguments[2] = new QueryOptionsMarshaller(queryOptions);
            cmResponse = (CMServerResponse)m_cmServerRequest.executeRequest("query", m_state, arguments, "");

            if(m_defaultQuery)
            {
                m_state.addObject(getClass().getName() + searchPath.get_value(), cmResponse);
            }
        } 

        return cmResponse;
    }
}
