/*
 * Looks up an output object and, when its parent permits it, the annotations that reference that
 * output, and returns both results as one response. The first content-manager query fetches the
 * object at the viewer's object path, together with its parent's allowAnnotations flag. If that
 * object is not an output, the query is repeated on its default output. A second query then finds
 * annotations whose outputs reference the output's search path. The two responses are combined
 * into a MultipleServerResponse; when annotations are disallowed, only the object response is
 * returned.
 */
package com.norbevia.viewer.action;

import com.norbevia.developer.schemas.bibus._3.PropEnum;
import com.norbevia.developer.schemas.bibus._3.QueryOptions;
import com.norbevia.developer.schemas.bibus._3.QueryRequest;
import com.norbevia.developer.schemas.bibus._3.RefProp;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.CMServerResponse;
import com.norbevia.viewer.model.NorbeviaViewerServiceFactory;
import com.norbevia.viewer.model.INorbeviaViewerRequest;
import com.norbevia.viewer.model.MultipleServerResponse;
import com.norbevia.viewer.model.SOAPResponse;
import com.norbevia.viewer.model.marshallers.IArgumentMarshaller;
import com.norbevia.viewer.model.marshallers.QueryRequestMarshaller;

import org.dom4j.Element;

/**
 * @see NorbeviaViewerAction
 * 
 */
public class GetAnnotationInfoAction extends NorbeviaViewerAction {


    // get annotations from server...
    protected SOAPResponse executeRequest() throws NorbeviaViewerException {

        MultipleServerResponse response = null;

        // Do a multiple query
        // 1st query - get the output object and its parent's allowAnnotations
        // 2nd query - get annotations from CMS using "containsReferences(@outputs, xxxx)"

        // 1st query
        CMServerResponse uiObjectResponse = queryCMforUIObject(null);

        // Example: if the object has class "report" and search path P, the query is repeated with
        // "defaultOutput(P)", and everything below uses that response.
        if (!uiObjectResponse.getProperty("objectClass", 1).equals("output")) {
            uiObjectResponse = queryCMforUIObject("defaultOutput(" + uiObjectResponse.getProperty("searchPath", 1) + ")");
        }

        // Defaults to true, so a missing parent, a missing flag element or empty flag text all
        // leave annotations allowed.
        boolean allowAnnotations = true;

        Element parentElement = uiObjectResponse.getComplexProperty("parent", 1);
        if (parentElement != null) {
            // This path reaches the allowAnnotations value that the parent reference property in
            // queryCMforUIObject asks for.
            Element allowAnnotationsElement = (Element) parentElement.selectSingleNode("./value/item/allowAnnotations/value");
            if (allowAnnotationsElement != null) {
                String allowAnnotationsText = allowAnnotationsElement.getText();
                if (allowAnnotationsText != null && allowAnnotationsText.length() > 0) {
                    // Boolean.valueOf gives true only for "true", ignoring case; for example
                    // "false", "0" or "yes" disallow annotations.
                    allowAnnotations = Boolean.valueOf(allowAnnotationsText).booleanValue();
                }
            }
        }

        CMServerResponse annotationResponse = null;

        if (allowAnnotations) {

            annotationResponse = queryCMForAnnotations(uiObjectResponse);
            // The combined response takes its bus envelope from the annotation query, not the
            // object query.
            response = new MultipleServerResponse(m_state, new SOAPResponse[] { uiObjectResponse, annotationResponse }, annotationResponse.getBusEnvelope());

        } else {
            response = new MultipleServerResponse(m_state, new SOAPResponse[] { uiObjectResponse }, uiObjectResponse.getBusEnvelope());
        }

        return response;

    }

    /**
     * With a null argument it queries the current object path; any other value is used as the
     * search expression unchanged.
     */
    public CMServerResponse queryCMforUIObject(String searchPath) throws NorbeviaViewerException {

        CMServerResponse cmResponse = null;
        String sSearchPath = searchPath == null ? m_state.getObjectPath().get_value() : searchPath;
 
        QueryRequest uiObjectRequest = new QueryRequest();
        uiObjectRequest.setSearch(sSearchPath);
        uiObjectRequest.setProperties(new PropEnum[] {
                PropEnum.defaultName,
                PropEnum.searchPath,
                PropEnum.objectClass,
                PropEnum.permissions,
                PropEnum.parent});
        // The parent reference property returns the parent's allowAnnotations in the same round
        // trip, so executeRequest needs no separate query for the parent.
        RefProp[] refProperties = new RefProp[1];
        RefProp parentRefProp = new RefProp();
        parentRefProp.setRefPropName(PropEnum.parent);
        parentRefProp.setProperties(new PropEnum[] {PropEnum.allowAnnotations});
        refProperties[0] = parentRefProp;
        QueryOptions queryOptions = new QueryOptions();
        queryOptions.setRefProps(refProperties);
        uiObjectRequest.setOptions(queryOptions);


        IArgumentMarshaller[] arguments = new IArgumentMarshaller[1];
        // queryMultiple takes an array of requests; only one is sent here.
        arguments[0] = new QueryRequestMarshaller(new QueryRequest[] { uiObjectRequest });

        INorbeviaViewerRequest cmRequest = m_serviceFactory.getService(NorbeviaViewerServiceFactory.CMSERVICEREQUEST);
        cmResponse = (CMServerResponse) cmRequest.executeRequest("queryMultiple", m_state, arguments, "");

        return cmResponse;
    }

    public CMServerResponse queryCMForAnnotations(CMServerResponse uiObjectResponse) throws NorbeviaViewerException {

        CMServerResponse cmResponse = null;
        String sSearchPath = uiObjectResponse.getProperty("searchPath", 1);
        // Example: search path "/content/x" becomes "//annotation[containsReferences(@outputs,
        // /content/x)]"; the path is inserted as is.
        String sAugmentedSearchPath = "//annotation[containsReferences(@outputs, " + sSearchPath + ")]";

        QueryRequest annotationRequest = new QueryRequest();
        annotationRequest.setSearch(sAugmentedSearchPath);
        annotationRequest.setProperties(new PropEnum[] {
                PropEnum.defaultName,
                PropEnum.selectionContext,
                PropEnum.searchPath,
                PropEnum.permissions,
                PropEnum.owner,
                PropEnum.creationTime,
                PropEnum.modificationTime,
                PropEnum.defaultDescription,
                PropEnum.objectClass});
        QueryOptions annotationRequestQueryOptions = new QueryOptions();
        RefProp annotationRefProp = new RefProp();
        // Requests the owner's name and search path through a reference, alongside each
        // annotation's own properties.
        annotationRefProp.setRefPropName(PropEnum.owner);
        annotationRefProp.setProperties(new PropEnum[] { PropEnum.defaultName, PropEnum.searchPath });
        annotationRequestQueryOptions.setRefProps(new RefProp[] { annotationRefProp });
        annotationRequest.setOptions(annotationRequestQueryOptions);


        // Get anotations from CMS using query on reference
        IArgumentMarshaller[] arguments = new IArgumentMarshaller[1];
        arguments[0] = new QueryRequestMarshaller(new QueryRequest[] { annotationRequest });

        INorbeviaViewerRequest cmRequest = m_serviceFactory.getService(NorbeviaViewerServiceFactory.CMSERVICEREQUEST);
        cmResponse = (CMServerResponse) cmRequest.executeRequest("queryMultiple", m_state, arguments, "");

        return cmResponse;
    }
}
