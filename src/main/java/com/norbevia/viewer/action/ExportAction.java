/*
 * Prepares an export by writing an XML report-action context into the form field cv.actionContext;
 * this class sends no export request of its own. prepareRequest builds a single AddPageAdornments
 * action. Its flags come from viewer config and the annotation service state, and it carries
 * report and parameter info taken from the rap.* form fields. When annotations are exported,
 * getAnnotations queries the annotation service by widgetStoreID and embeds the result as JSON
 * text.
 */
package com.norbevia.viewer.action;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.viewer.controller.NorbeviaViewerDispatcherHandler;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.AnnotationJSONSpecification;
import com.norbevia.viewer.model.AnnotationServiceRequest;
import com.norbevia.viewer.model.NorbeviaViewerServiceFactory;
import com.norbevia.viewer.model.INorbeviaViewerRequest;
import com.norbevia.viewer.model.SOAPResponse;
import com.norbevia.viewer.model.marshallers.ElementMarshaller;
import com.norbevia.viewer.model.marshallers.IArgumentMarshaller;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * @see NorbeviaViewerAction
 * 
 */
public class ExportAction extends ModifyReportAction {

    public void prepareRequest() throws NorbeviaViewerException {
        // Build a reportActions element with an AddPageAdornments action
        // and store it in the cv.actionContext form field.
       
        Element reportActions = DocumentHelper.createElement("reportActions");
        Element reportAction = reportActions.addElement("reportAction");
        // Only one reportAction is added; the attributes and child elements below are added to it
        // depending on conditions.
        reportAction.addAttribute("name", "AddPageAdornments");

        // infobar
        if (!NorbeviaViewerDispatcherHandler.getConfigValues().getBoolean("VIEWER_JS_HIDE_INFO_BAR") && !NorbeviaViewerDispatcherHandler.getConfigValues().getBoolean("VIEWER_HIDE_INFO_BAR_ON_EXPORT"))
            reportAction.addAttribute("infoBar", "true");

        //sortIcons:
        reportAction.addAttribute("sortIcons", "true");
        
        // Annotations
        boolean exportAnnotations = NorbeviaViewerDispatcherHandler.isAnnotationServiceEnabled() && !NorbeviaViewerDispatcherHandler.getConfigValues().getBoolean("VIEWER_HIDE_COMMENTS_ON_EXPORT");
        // exportAnnotations is computed once and reused below, so the annotations attribute and
        // the AnnotationsSpec element are either both present or both absent.
        if (exportAnnotations)
            reportAction.addAttribute("annotations", "true");

        // RAP summary information (reportinfo and parameter values). Information
        // retrieved from RAP is written in form fields (rap.reportInfo and rap.parametersInfo).
        // We read this information here and insert it into the reportAction element
        // of the report specification (actionContext).

        Element rapReportInfo = reportAction.addElement("ReportInfo");
        // The form field text is stored as element text, not as parsed XML. asXML escapes it, so
        // markup in the field stays a string inside ReportInfo.
        String informationBarProperties=m_state.getFormFieldAsString("rap.reportInfo");
        rapReportInfo.setText(informationBarProperties);

        Element parameterValues  = reportAction.addElement("ParameterValues");
        parameterValues.setText(m_state.getFormFieldAsString("rap.parametersInfo"));

        if (exportAnnotations) {
            Element annotations  = reportAction.addElement("AnnotationsSpec");
            annotations.setText(getAnnotations());
        }

        // This string is the only result of prepareRequest, and it replaces any earlier value of
        // cv.actionContext.
        m_state.setFormFieldFromString("cv.actionContext", reportActions.asXML());

    }

    /**
     * Passes the annotations node, which is null when widgetStoreID is empty or the response has
     * no annotations element, to AnnotationJSONSpecification and returns its string form.
     */
    public String getAnnotations() throws NorbeviaViewerException {
        Element annotationRootResponse = queryAnnotationService();
        AnnotationJSONSpecification annotationJSONSpecification = new AnnotationJSONSpecification(m_state);
        annotationJSONSpecification.initialize(annotationRootResponse);
        return annotationJSONSpecification.toString();
    }

    private Element queryAnnotationService()throws NorbeviaViewerException {
        Element annotationsNode = null;
        String widgetReportReportId = m_state.getFormFieldAsString("widgetStoreID");

        // An empty widgetStoreID skips the service call entirely and yields null.
        if(!"".equals(widgetReportReportId)  ) {
            INorbeviaViewerRequest request = m_serviceFactory.getService(NorbeviaViewerServiceFactory.ANNOTATIONSERVICEREQUEST);       
            // The request is an annotation element with a parentId child, both in the
            // AnnotationServiceRequest.NS_AS namespace, with parentId set to the widget store id.
            Element annotation = DocumentHelper.createElement(DocumentHelper.createQName("annotation" ,AnnotationServiceRequest.NS_AS));
            Element parentId = annotation.addElement(DocumentHelper.createQName("parentId",AnnotationServiceRequest.NS_AS));            
            parentId.setText(widgetReportReportId);
            SOAPResponse soapResponse = request.executeRequest ("readAnnotationByParentId",m_state, new IArgumentMarshaller[]{new ElementMarshaller(annotation)}, "");
            BIBusEnvelope busEnvelope = soapResponse.getBusEnvelope();
            Element soapBody = busEnvelope.getBody();
            // Return query response
            annotationsNode = (Element) soapBody.selectSingleNode("//*[local-name()='annotations']");
        }
        return annotationsNode;
    }

    /**
     * Returns true for every export.
     */
    protected boolean insertAsynchReportOutput() {
        return true;
    }
}
