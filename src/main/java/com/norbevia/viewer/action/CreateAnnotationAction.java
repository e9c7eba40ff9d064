package com.norbevia.viewer.action;

import com.norbevia.developer.schemas.bibus._3.AddOptions;
import com.norbevia.developer.schemas.bibus._3.Annotation;
import com.norbevia.developer.schemas.bibus._3.BaseClass;
import com.norbevia.developer.schemas.bibus._3.BaseClassArrayProp;
import com.norbevia.developer.schemas.bibus._3.Guid;
import com.norbevia.developer.schemas.bibus._3.GuidProp;
import com.norbevia.developer.schemas.bibus._3.Output;
import com.norbevia.developer.schemas.bibus._3.PropEnum;
import com.norbevia.developer.schemas.bibus._3.QueryRequest;
import com.norbevia.developer.schemas.bibus._3.StringProp;
import com.norbevia.developer.schemas.bibus._3.UpdateActionEnum;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.CMServerResponse;
import com.norbevia.viewer.model.NorbeviaViewerServiceFactory;
import com.norbevia.viewer.model.INorbeviaViewerRequest;
import com.norbevia.viewer.model.SOAPResponse;
import com.norbevia.viewer.model.marshallers.AddAnnotationsRequestMarshaller;
import com.norbevia.viewer.model.marshallers.AnnotationMarshaller;
import com.norbevia.viewer.model.marshallers.IArgumentMarshaller;
import com.norbevia.viewer.model.marshallers.QueryRequestMarshaller;

import java.util.List;

import org.dom4j.Element;

/**
 * CreateAnnotationAction creates an annotation against any output descendent.
 * Any annotation against an output descendent is attached to its parent output object instead.
 */
public class CreateAnnotationAction extends AnnotationAction {

	
	public CreateAnnotationAction()
	{
		super();
	}
	
	/**
	 * This method calls the necessary CM service requests in order to add an annotation to the given 
	 * search path.  If the target search path is an output detail, then the annotation target search
	 * path is changed to point to the parent output object.
	 */
	 protected SOAPResponse executeRequest( ) throws NorbeviaViewerException
	    {
		 	// A null search path makes the query use the object path held in the state.
		 	CMServerResponse uiObjectResponse = queryCMforUIObject( null );
		 
			//if searchPath belongs to ui.object is not an output, then use defaultOutputs function to fetch out 
			//the default output and get property value as search path.
			if(!uiObjectResponse.getProperty("objectClass",1).equals("output"))
			{
				// When the object is not an output, it is queried again through
				// defaultOutput(<searchPath>), so the annotation always lands on an output.
				uiObjectResponse = queryCMforUIObject ("defaultOutput("+uiObjectResponse.getProperty("searchPath",1)+")" );
			}
			
			// Get the ancestor of the object the user is trying to annotation.  If it is null, then proceed
			// with UI object search path.
			// Otherwise, proceed with allOutputs XPath search path instead.
			String containerPath = null;
			// This selects the searchPath of the last ancestor. When there are no ancestors,
			// containerPath stays null and the output's own query result is used.
			Element parentAncestorElement = uiObjectResponse.getComplexProperty("ancestors/value/item[last()]/searchPath",1);
			if(parentAncestorElement != null) 
			{
				// For example, ancestor "A" with objectClass "output" gives "A/output", and burst
				// key "k" makes it "A/output[@burstKey='k']".
				String allOutputsSearchPath = parentAncestorElement.getStringValue()+"/"+uiObjectResponse.getProperty("objectClass",1);
				
				String burstKeyValue = uiObjectResponse.getProperty("burstKey",1);
				// The burst key filter is added only when the key is non-empty. Without it, every
				// output of that class under the ancestor matches.
				if(burstKeyValue != null && burstKeyValue.length() > 0 )
				{
					allOutputsSearchPath = allOutputsSearchPath + ( "[@burstKey='" +	uiObjectResponse.getProperty("burstKey",1) + "']");
				}
				
				containerPath = parentAncestorElement.getStringValue();
				uiObjectResponse = queryCMforUIObject ( allOutputsSearchPath );
			}
			
			Annotation annotation = new Annotation();
			setAnnotationProperties(annotation);
			
			// Each item in the query result becomes one Output on the annotation. The array length
			// equals the item count, which can be zero.
			List uiObjectItems = uiObjectResponse.getNodes("*[local-name()='queryResponse']/returns/item/queryResult/item");
		
			// create outputs arrayProp
			BaseClassArrayProp outputsBaseClassArrayProp = new BaseClassArrayProp();
			BaseClass[] outputsBaseClassArray = new BaseClass[uiObjectItems.size()];
			
			for(int i=0,isz=uiObjectItems.size();i<isz;i++)
			{
			     Element uiObjectElement = (Element) uiObjectItems.get(i);
			     // Each item must carry searchPath/value and storeID/value, which is why both
			     // properties are requested in queryCMforUIObject.
			     Element searchPathElement = (Element) uiObjectElement.selectSingleNode("searchPath/value");
			     Element storeIDElement = (Element) uiObjectElement.selectSingleNode("storeID/value");
			     
			     Output output = new Output();

			     StringProp searchPathStringProp = new StringProp();
			     searchPathStringProp.setValue(searchPathElement.getStringValue());
			     output.setSearchPath(searchPathStringProp);
			     
			     GuidProp storeIDGuidProp = new GuidProp();
			     
			     Guid storeIDGuid = new Guid();
			     
			     storeIDGuid.set_value(storeIDElement.getStringValue());
			     storeIDGuidProp.setValue(storeIDGuid);
			     output.setStoreID(storeIDGuidProp);
			     outputsBaseClassArray[i] = output ;
			}
			
			outputsBaseClassArrayProp.setValue(outputsBaseClassArray);
			annotation.setOutputs(outputsBaseClassArrayProp);
	        
	        AddOptions addOptions = new AddOptions();
	        // The fail update action asks for the add to fail rather than update an existing
	        // object.
	        addOptions.setUpdateAction(UpdateActionEnum.fail);	
			
			SOAPResponse soapResponse = addAnnotationToCM(containerPath, annotation, addOptions);

			// The success format is set only after addAnnotations returns without throwing.
			m_state.setFormFieldFromString("cv.responseFormat", "SuccessfulRequest");

	        return soapResponse;	        
	    }

	/**
	 * Queries the content manager to get the needed information about the UI object being utilized.
	 * 
	 * @param searchPath String The search path of the object we wish to query against.
	 * @return CMServerResponse The response from the content manager service query call
	 * @throws NorbeviaViewerException
	 */
	public CMServerResponse queryCMforUIObject(String searchPath) throws NorbeviaViewerException
    {
        SOAPResponse             cmResponse  = null;
		
		// null selects the state's object path. Any other value, including a defaultOutput(...)
		// expression or an ancestor path, is passed through as the search.
		String sSearchPath = searchPath == null ? m_state.getObjectPath().get_value() : searchPath;
		
        // QueryMultiple:
        QueryRequest uiObjectRequest   = new QueryRequest();
        uiObjectRequest.setSearch(sSearchPath);
        
        // These are the properties executeRequest reads back: objectClass, searchPath, ancestors,
        // burstKey and storeID. A new property read there must be added here too.
        uiObjectRequest.setProperties(new PropEnum[] {
        		PropEnum.defaultName,
        		PropEnum.ancestors,
        		PropEnum.searchPath,
        		PropEnum.storeID,
        		PropEnum.objectClass,
        		PropEnum.burstKey});
        
        IArgumentMarshaller[] arguments = new IArgumentMarshaller[1];
        arguments[0] = new QueryRequestMarshaller (new QueryRequest[] { uiObjectRequest });

        INorbeviaViewerRequest cmRequest = m_serviceFactory.getService(NorbeviaViewerServiceFactory.CMSERVICEREQUEST);
        cmResponse = cmRequest.executeRequest("queryMultiple", m_state, arguments,  "");
        
        // The cast assumes the CM service returns a CMServerResponse for queryMultiple.
        return (CMServerResponse) cmResponse;
    }
	
	/**
	 * This method sends an addAnnotations request to the content manager service, adding the
	 * annotation under the given container path.
	 * 
	 * @param containerPath String The search path of the container the annotation is added to.
	 * @param annotation Annotation, marshalled into an element parameter for the CM service request.
	 * @param addOptions AddOptions The options for the add request.
	 * @throws NorbeviaViewerException
	 */
	public SOAPResponse addAnnotationToCM(String containerPath, Annotation annotation, AddOptions addOptions) throws NorbeviaViewerException
    {
        SOAPResponse             cmResponse  = null;
		
		// containerPath is passed through unchanged and may be null when the object has no
		// ancestor.
		String sSearchPath = containerPath ;
        
        IArgumentMarshaller[] arguments = new IArgumentMarshaller[1];
        arguments[0] = new AddAnnotationsRequestMarshaller (
        										  sSearchPath,
        										  new IArgumentMarshaller[] { new AnnotationMarshaller(annotation) },
        										  addOptions	);
        
        INorbeviaViewerRequest cmRequest = m_serviceFactory.getService(NorbeviaViewerServiceFactory.CMSERVICEREQUEST);
        cmResponse = cmRequest.executeRequest("addAnnotations", m_state, arguments,  "");
        
        return cmResponse;
    }
	
}
