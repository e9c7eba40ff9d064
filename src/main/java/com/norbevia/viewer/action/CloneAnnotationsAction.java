package com.norbevia.viewer.action;

import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.AnnotationServiceRequest;
import com.norbevia.viewer.model.NorbeviaViewerServiceFactory;
import com.norbevia.viewer.model.INorbeviaViewerRequest;
import com.norbevia.viewer.model.SOAPResponse;
import com.norbevia.viewer.model.marshallers.ElementMarshaller;
import com.norbevia.viewer.model.marshallers.IArgumentMarshaller;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * CloneAnnotationsAction clones any annotations belonging to an annotations' parent onto another annotations' parent.
 * For example, this action is used to clone any annotations belonging to a comment against a widget to another
 * annotation.
 */
public class CloneAnnotationsAction extends NorbeviaViewerAction {

	public CloneAnnotationsAction()
	{
		super();
	}

@SuppressWarnings({"unchecked"})
protected SOAPResponse executeRequest( ) throws NorbeviaViewerException
{
	// widgetOldStoreID names the parent whose annotations are copied and widgetStoreID names the
	// parent that receives the copies.
	String widgetOldStoreID = m_state.getFormFieldAsString("widgetOldStoreID");
	String widgetStoreID = m_state.getFormFieldAsString("widgetStoreID");
	
	//create the source annotation XML element
    Element source = DocumentHelper.createElement(DocumentHelper.createQName("source", AnnotationServiceRequest.NS_AS));
    // The source annotation carries only a parentId, so the service is told which annotations to
    // copy by their parent alone, not by annotation identity.
    Element sourceAnnotation = source.addElement(DocumentHelper.createQName("annotation", AnnotationServiceRequest.NS_AS));
    Element sourceAnnotationParentId = sourceAnnotation.addElement(DocumentHelper.createQName("parentId", AnnotationServiceRequest.NS_AS));
    sourceAnnotationParentId.setText(widgetOldStoreID);

	//create the target annotation XML element
    Element target = DocumentHelper.createElement(DocumentHelper.createQName("target", AnnotationServiceRequest.NS_AS));
    Element targetAnnotation = target.addElement(DocumentHelper.createQName("annotation", AnnotationServiceRequest.NS_AS));
    Element targetAnnotationParentId = targetAnnotation.addElement(DocumentHelper.createQName("parentId", AnnotationServiceRequest.NS_AS));
    targetAnnotationParentId.setText(widgetStoreID);
    
    INorbeviaViewerRequest request = m_serviceFactory.getService(NorbeviaViewerServiceFactory.ANNOTATIONSERVICEREQUEST);

    // The source and target elements are marshalled in that order. Swapping the two marshallers
    // would swap which parent is read from and which is written to.
    SOAPResponse response = request.executeRequest("cloneAnnotationByParentId", m_state, new IArgumentMarshaller[] { new ElementMarshaller(source), new ElementMarshaller(target) }, "");
                
	return response;        
}
}
