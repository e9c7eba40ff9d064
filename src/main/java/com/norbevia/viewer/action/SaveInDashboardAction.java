/*
 * Saves a report into a dashboard, either as a full copy taken from the content store or as a
 * report view that points back at the source report. prepareRequest reads the form fields, picks
 * the source report and the mode, builds the new object element in m_newReport and wraps it in one
 * add marshaller in m_arguments. executeRequest sends that add through the content-manager service
 * for report views or the report service for reports, and stores the JSON result under JSONOutput.
 * On a cmDuplicateName fault it rebuilds the element with a numbered name and sends again.
 * prepareRequest must run before executeRequest, since both share m_newReport, m_arguments and
 * m_bCreateReportView.
 */
package com.norbevia.viewer.action;

import com.norbevia.developer.schemas.bibus._3.AddOptions;
import com.norbevia.developer.schemas.bibus._3.BaseClass;
import com.norbevia.developer.schemas.bibus._3.BaseClassArrayProp;
import com.norbevia.developer.schemas.bibus._3.ParameterValue;
import com.norbevia.developer.schemas.bibus._3.ParameterValueArrayProp;
import com.norbevia.developer.schemas.bibus._3.PropEnum;
import com.norbevia.developer.schemas.bibus._3.Report;
import com.norbevia.developer.schemas.bibus._3.ReportView;
import com.norbevia.developer.schemas.bibus._3.SearchPathMultipleObject;
import com.norbevia.developer.schemas.bibus._3.SearchPathSingleObject;
import com.norbevia.developer.schemas.bibus._3.StringProp;
import com.norbevia.developer.schemas.bibus._3.TokenProp;
import com.norbevia.developer.schemas.bibus._3.UpdateActionEnum;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.CMServerResponse;
import com.norbevia.viewer.model.NorbeviaViewerRequest;
import com.norbevia.viewer.model.NorbeviaViewerServiceFactory;
import com.norbevia.viewer.model.INorbeviaViewerRequest;
import com.norbevia.viewer.model.SOAPResponse;
import com.norbevia.viewer.model.marshallers.AddOptionsMarshaller;
import com.norbevia.viewer.model.marshallers.AddRequestMarshaller;
import com.norbevia.viewer.model.marshallers.ElementMarshaller;
import com.norbevia.viewer.model.marshallers.IArgumentMarshaller;
import com.norbevia.viewer.model.marshallers.PropEnumMarshaller;
import com.norbevia.viewer.model.marshallers.ReportServerAddRequestMarshaller;
import com.norbevia.viewer.model.marshallers.ReportViewMarshaller;
import com.norbevia.viewer.model.marshallers.SearchPathMultipleObjectMarshaller;
import com.norbevia.viewer.model.marshallers.SingleSearchPathMarshaller;
import com.norbevia.viewer.utility.Protect;
import com.norbevia.viewer.utility.XMLUtility;
import com.norbevia.xts.ext.XTSExt;

import java.util.Iterator;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class SaveInDashboardAction extends SaveDashboardAction {
	
	/**
	 * Cached result of the content-store query for the source report. While it is non-null,
	 * queryCMForReport sends no query, so a value set through setCMServerResponse is used instead.
	 */
	CMServerResponse m_CMServerResponse = null;
	
	/**
	 * Properties requested when querying the source report; the returned item is edited and reused
	 * as the new report's element.
	 */
	private static PropEnum [] m_ContentManagerQueryProperties = {
			PropEnum.executionLocale,
			PropEnum.defaultName, 
			PropEnum.policies,
			PropEnum.options};

	/**
	 * Element sent by the current add request; each duplicate-name retry replaces it with a
	 * renamed clone.
	 */
	private Element m_newReport;
	/**
	 * Parent search path for the add, built in initialize as a storeID(...) expression around the
	 * dashboard-id form field.
	 */
	private String m_dashboard;

	/**
	 * True when the saved object is a report view rather than a report copy. It selects the
	 * element builder, the add marshaller, the service and the JSON object type.
	 */
	private boolean m_bCreateReportView;

	/**
	 * Search path of the report being copied or referenced; when it is empty, prepareRequest
	 * builds no add argument.
	 */
	private String m_sourceReport;

	/**
	 * Shared by every instance. The static block sets the update action to fail, so the add does
	 * not ask to update an existing object, and a name clash is left for processError to handle.
	 */
	private static AddOptions m_addOptions = new AddOptions();
	
	static
	{
		m_addOptions.setUpdateAction(UpdateActionEnum.fail);
	}
	

	public void prepareRequest() throws NorbeviaViewerException {
		
		// initialize must come first: it sets m_sourceReport, m_bCreateReportView and m_dashboard
		// and allocates the one-slot m_arguments that the branches below fill.
		initialize();
		
		if (m_sourceReport.length() > 0)
		{
		  if (m_bCreateReportView)
		  {
		      prepareRequestForReportView();
		  }
		  else
		  {
		      prepareRequestForReport();
		  }
		}
	}

    private void initialize()
    {
        setSourceReport();
        setCreateReportView();
        
        m_dashboard = "storeID(\"" + m_state.getFormFieldAsString("dashboard-id") + "\")";

		// Always one slot; both prepare paths and prepareNewRequest write only index 0.
		m_arguments = new IArgumentMarshaller[1];
    }

    private void setCreateReportView()
    {
        String limitedInteractiveMode = m_state.getFormFieldAsString("limitedInteractiveMode");
        // Any value other than the exact string true, including null, means a report copy.
        m_bCreateReportView = "true".equals(limitedInteractiveMode);
    }

    private void setSourceReport()
    {
        String sOriginalReport = m_state.getFormFieldAsString("originalReport");
        String sCurrentReport = m_state.getFormFieldAsString("ui.object");
        String sCurrentReportObjectClass = m_state.getFormFieldAsString("ui.objectClass");
        boolean bCurrentReportIsReportView = sCurrentReportObjectClass.equals("reportView");
        String sSavedReportName = m_state.getFormFieldAsString("savedReportName");
        boolean bIsSaveAs = sSavedReportName.length() > 0;
        
        // A Save As of a report (savedReportName non-empty and ui.objectClass not reportView)
        // copies the report now shown in ui.object; otherwise the originalReport field is used.
        // E.g. savedReportName "Q1" with class report picks ui.object, while class reportView
        // picks originalReport.
        m_sourceReport = (bIsSaveAs && !bCurrentReportIsReportView) ?  sCurrentReport : sOriginalReport;
    }

	public String getSourceReport()
    {
        return m_sourceReport;
    }

	private void prepareRequestForReport() throws NorbeviaViewerException {
		
		// The element must exist before the marshaller is built, since the marshaller wraps
		// m_newReport as it is at that moment.
		m_newReport = createNewReport();
		
		m_arguments[0] = getReportServerAddRequestMarshaller();
	}
	
	private void prepareRequestForReportView() throws NorbeviaViewerException
	{
		m_newReport = createNewReportView();
		
		// Report views go through a plain add that carries the dashboard path, the element and the
		// shared options.
		m_arguments[0] = new AddRequestMarshaller(m_dashboard, getAddRequestArguments(), m_addOptions);
	}

    private IArgumentMarshaller[] getAddRequestArguments()
    {
        IArgumentMarshaller [] addRequestArgumentMarshaller = 
			{
				new ElementMarshaller (m_newReport)
			};
        return addRequestArgumentMarshaller;
    }
	
	private ReportServerAddRequestMarshaller getReportServerAddRequestMarshaller()
	{
		// The parent is passed as a single search path marked BUS_PARENT_PATH, the element as it
		// is, and the options through their own marshaller.
		return new ReportServerAddRequestMarshaller(
				new SingleSearchPathMarshaller(
						new SearchPathSingleObject(m_dashboard),
						SingleSearchPathMarshaller.BUS_PARENT_PATH),
				new ElementMarshaller(m_newReport),
				new AddOptionsMarshaller(m_addOptions));
	}
	
	private Element createNewReport() throws NorbeviaViewerException {

		// Fills m_CMServerResponse unless a response is already held.
		queryCMForReport(m_sourceReport);
		
		Element responseBody = m_CMServerResponse.getBusEnvelope().getBody();
		// Edits the queried item in place inside the response body before it is copied.
		updateReportProperties(responseBody);

		// The clone is a detached copy, so the new report element no longer belongs to the
		// response document.
		return (Element)getReport(responseBody).clone();
	}
	
    private Element createNewReportView() throws NorbeviaViewerException
    {
        ReportView reportView = new ReportView();
        StringProp searchPath = new StringProp();
        // The view's searchPath is the dashboard path. Its base is a Report whose search path is
        // the source report.
        searchPath.setValue(m_dashboard);
        TokenProp name = new TokenProp();
        name.setValue(m_state.getFormFieldAsString("ui.name"));
        reportView.setDefaultName(name);
        reportView.setSearchPath(searchPath);
        Report baseReport = new Report();
        StringProp originalReportSearchPath = new StringProp();
        originalReportSearchPath.setValue(m_sourceReport);
        baseReport.setSearchPath(originalReportSearchPath);
        BaseClassArrayProp base = new BaseClassArrayProp();
        BaseClass[] values = new BaseClass[]{baseReport};
        base.setValue(values);
        reportView.setBase(base);
        
        String sExecutionParameters = m_state.getFormFieldAsString("executionParameters");
        // Parameters are optional; without executionParameters the view carries none.
        if (sExecutionParameters != null && sExecutionParameters.length() > 0)
        {
            ParameterValue[] parmValues = m_state.getParameterValueManager().parseXMLSpecification(sExecutionParameters);
            ParameterValueArrayProp parameters = new ParameterValueArrayProp();
            parameters.setValue(parmValues);
            reportView.setParameters(parameters);
        }
        
        ReportViewMarshaller marshaller = new ReportViewMarshaller(reportView);
        Document doc = DocumentHelper.createDocument();
        Element root = doc.addElement("root");
        // The marshaller writes into a temporary root. The view is read back from its item child
        // and cloned, so it is free of that document.
        marshaller.marshall(root);
        
        Element report = root.element("item");
        
        return (Element)report.clone();

    }

	public Element getReport() {
		return m_newReport;
	}
	
	private static Element getReport(Element responseBody) {
		// The XPath matches queryResponse by local name, ignoring its prefix, and returns the
		// first child element of result, or null when there is none.
		return (Element) responseBody.selectSingleNode("*[local-name()='queryResponse']/result/*");
	}

    protected SOAPResponse executeRequest() throws NorbeviaViewerException {
		
		SOAPResponse response = null;
		// Null only when prepareRequest never ran; then nothing is sent and null is returned.
		if ( m_arguments == null)
		{
			return response;
		}
		
		// The first retry name uses (2); the counter grows by one after each duplicate-name fault.
		int reportNameSuffix = 2;
		INorbeviaViewerRequest serverRequest;

		boolean bDoAddRequest = true;
		// Repeats until an add succeeds or processError rethrows a fault other than
		// cmDuplicateName.
		while (bDoAddRequest) 
		{
        	try
        	{
        		// Report views are added through the content-manager service, report copies
        		// through the report service.
        		Integer service = m_bCreateReportView ? 
        				NorbeviaViewerServiceFactory.CMSERVICEREQUEST :
        				NorbeviaViewerServiceFactory.REPORTSERVICEREQUEST;
        		serverRequest = m_serviceFactory.getService(service);
            	// run Trusted but only for Reports (not ReportView)
        		boolean trustedRequest = !m_bCreateReportView && m_state.isBUX();
        		NorbeviaViewerRequest request = new NorbeviaViewerRequest("add", m_state, m_arguments, "", trustedRequest);
	        	response = serverRequest.executeRequest(request);
        		// Set as soon as the add returns. An exception from the JSON step below still goes
        		// to processError but no longer causes another add.
        		bDoAddRequest = false;
        		
	        	String jsonString = buildJsonStringResultForSaveAction(response, m_bCreateReportView ? "reportView" : "report");
	        	if (jsonString == null){
	        		// A null JSON result is stored as an empty string.
	        		jsonString = "";
	        	}
	        	m_state.addObject("JSONOutput", jsonString);        	 
        	}
        	catch (NorbeviaViewerException e) 
        	{
        		// The fault envelope is logged only when a debug logger is present.
        		if (m_state.getDebugLogger() != null)
        		m_state.getDebugLogger().log(e.getFaultEnvelope(), "fault.xml", false, null);


        		// Passes the current suffix and then increments it, so consecutive duplicates try
        		// (2), (3), (4) and so on.
        		processError(e, reportNameSuffix++);
        	}
		
		}

		return response;
	}
	
	


	private void processError(NorbeviaViewerException e, int reportNameSuffix) throws NorbeviaViewerException 
	{
		// Walks fault/detail/exception/errorCode by local name. If any step is missing or the code
		// differs, the original exception is rethrown.
		if ( e.getFaultEnvelope() != null ) {
		    Element fault = e.getFaultEnvelope().getFault();
		    if ( fault != null ) {
		    	Element errorCode = (Element)fault.selectSingleNode("*[local-name()='detail']/*[local-name()='exception']/*[local-name()='errorCode']");
			    if ( errorCode != null ) {
			    	String sErrorCode = errorCode.getText();
			    	if ( sErrorCode.equals("cmDuplicateName") ) {
						// Rebuilds m_arguments with the numbered name and returns normally, so the
						// caller's loop sends again.
						prepareNewRequest(reportNameSuffix);
	            		return;
	            	}
		    	}
		    }
		}
		throw e;
	}

	/**
	 * The clone leaves the element held by the previous marshaller unchanged. The base name is
	 * ui.name, or the element's current default name without the previous retry suffix when ui.name
	 * is empty. E.g. "Sales" with i = 3 gives "Sales (3)".
	 */
	public void prepareNewRequest(int i) {
		m_newReport = (Element) m_newReport.clone();
		String reportName = m_state.getFormFieldAsString("ui.name");
		Element defaultName = (Element)m_newReport.selectSingleNode("defaultName/value");
		if (reportName == null || reportName.length() == 0)
		{
			reportName = defaultName.getText();
			String sPreviousSuffix = " (" + String.valueOf(i - 1) + ")";
			// Only from the second retry on can the name carry an earlier suffix. With i = 3 and
			// default name "Sales (2)", " (2)" is stripped and the result is "Sales (3)" rather
			// than "Sales (2) (3)".
			if (i > 2 && reportName.endsWith(sPreviousSuffix))
			{
				reportName = reportName.substring(0, reportName.length() - sPreviousSuffix.length());
			}
		}
		String sNewReportName = reportName + " (" + String.valueOf(i) + ")";
		defaultName.setText(sNewReportName);
		// Allocates the one slot when m_arguments was never set, as when this runs without
		// prepareRequest.
		if (m_arguments == null)
		{
			m_arguments = new IArgumentMarshaller[1];
		}
		// The argument is rebuilt from the renamed clone in the same form the first prepare path
		// used.
		if (m_bCreateReportView)
		{
		    IArgumentMarshaller[] arguments = getAddRequestArguments();
		    m_arguments[0] = new AddRequestMarshaller(m_dashboard, arguments, m_addOptions);
		}
		else
		{
		    m_arguments[0] = getReportServerAddRequestMarshaller();
		}
	}
	
	public void updateReportProperties(Element responseBody) throws NorbeviaViewerException {
		Element itemNode = getReport(responseBody);
		// The queried item becomes an object element typed bus:report with the cm prefix declared.
		// It then gets the spec, the name and the parameters from the form.
		itemNode.setName("object");
		itemNode.addNamespace("cm", "http://developer.norbevia.com/schemas/bibus/3/");
		Attribute typeAttribute = itemNode.attribute("type");
		typeAttribute.setValue("bus:report");
		updateSpecification(itemNode);
		updateDefaultName(itemNode);
		updateParameters(itemNode);
	}

	private void updateDefaultName(Element itemNode) {
		String reportName = m_state.getFormFieldAsString("ui.name");
		// An empty or null ui.name keeps the name returned by the query.
		if ( reportName != null && reportName.length() > 0 )
		{
			Element defaultNameValueNode = (Element)itemNode.selectSingleNode("defaultName/value");
			defaultNameValueNode.setText(reportName);
		}
	}
	
	private void updateSpecification(Element itemNode) {
		// Appends a specification property that holds the ui.spec form field as an xsd:string
		// value.
		Element specificationProperty = itemNode.addElement(PropEnum.specification.getValue());		
		specificationProperty.addAttribute(SOAPEnvelope.XSI_TYPE, "cm:anyTypeProp");
		Element specificationValue = specificationProperty.addElement("value");
		specificationValue.addAttribute(SOAPEnvelope.XSI_TYPE, "xsd:string");
		specificationValue.setText(m_state.getFormFieldAsString("ui.spec"));		
		
	}

	/**
	 * executionParameters is either raw XML starting with "<" or a signed web64 value, which is
	 * unwrapped and decoded first. Any failure while parsing is rethrown as NorbeviaViewerException.
	 */
	public void updateParameters(Element itemNode) throws NorbeviaViewerException {
		String sExecutionParameters = m_state.getFormFieldAsString("executionParameters");
		if (sExecutionParameters == null || sExecutionParameters.length() == 0)
			return;

		if ( !sExecutionParameters.startsWith("<") ) {
			sExecutionParameters = XTSExt.web64decode(Protect.cafaction("sign_unwrap", sExecutionParameters), true);
		}
		// The fragment is wrapped in a root that declares the bus, SOAP-ENC and xsi prefixes, so
		// prefixed names inside it parse.
		sExecutionParameters = "<root xmlns:bus=\"http://developer.norbevia.com/schemas/bibus/3/\" " +
				"xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" " +
				"xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">" +
				sExecutionParameters +
			"</root>";
		
		try {		
		    Document document = XMLUtility.createXMLDocument(sExecutionParameters);
		    Element rootNode = document.getRootElement();
		    Element sourceParameters = rootNode.element("parameters");
		    // Without a parameters element, nothing is added to the item.
		    if ( sourceParameters == null ) {
			return;
		    }
	
		    // Builds parameters/value typed as a SOAP-encoded array of bus:parameterValue, then
		    // copies each child of the source parameters into it.
		    Element parameters = itemNode.addElement("parameters").addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.NS_BUS.getPrefix() + ":parameterValueArrayProp")
		    	.addNamespace("SOAP-ENC", "http://schemas.xmlsoap.org/soap/encoding/")
		    	.addNamespace(BIBusEnvelope.NS_BUS.getPrefix(), BIBusEnvelope.NS_BUS.getURI())
		    	.addNamespace("xs", "http://www.w3.org/2001/XMLSchema");

		    Element parameterValue = parameters.addElement("value")
		    	.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.SOAP_ENC_ARRAY)
		    	.addAttribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE, "bus:parameterValue[]");
		    
	
			for (Iterator i = sourceParameters.elementIterator(); i.hasNext(); ) {
			    Element item = (Element) i.next();
			    // Cloning leaves the parsed document intact, since dom4j refuses to add an element
			    // that still has a parent.
			    parameterValue.add((Element)item.clone());
			}	    
		}	
		catch(Exception ex) {
			NorbeviaViewerException norbeviaViewerException = new NorbeviaViewerException(null, ex.getMessage(), ex);
			throw norbeviaViewerException;
		}		
	}

	
	private void queryCMForReport(String sSearchPath) throws NorbeviaViewerException
	{
		if ( m_CMServerResponse == null )
		{
			// Queries the source search path, through the content-manager service, for the
			// properties in m_ContentManagerQueryProperties.
			IArgumentMarshaller[] arguments = 
				{
					new SearchPathMultipleObjectMarshaller(new SearchPathMultipleObject(sSearchPath)),
					new PropEnumMarshaller(m_ContentManagerQueryProperties),
				};
	        
			INorbeviaViewerRequest cmRequest = m_serviceFactory.getService(NorbeviaViewerServiceFactory.CMSERVICEREQUEST);
			m_CMServerResponse = (CMServerResponse) cmRequest.executeRequest("query", m_state, arguments, "");
		}		
	}

	/**
	 * Setting this before prepareRequest makes createNewReport use the given response instead of
	 * querying.
	 */
	public void setCMServerResponse(CMServerResponse mockCMServerResponse) {
		m_CMServerResponse = mockCMServerResponse;
	}
	
	public CMServerResponse getCMServerResponse() {
		return m_CMServerResponse;
	}

	
	/**
	 * Replaces the element that prepareNewRequest renames; a later prepareRequest with a source
	 * report overwrites it.
	 */
	public void setReport(Element report) {
		m_newReport = report;
	}

	
	/**
	 * prepareRequest re-reads the mode from limitedInteractiveMode, so this value holds only when
	 * set after that call or when prepareRequest is not used.
	 */
	public void setAddUsingContentManager(boolean bAddUsingContentManager) {
		m_bCreateReportView = bAddUsingContentManager;
	}
}
