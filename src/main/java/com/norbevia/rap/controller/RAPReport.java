package com.norbevia.rap.controller;

import com.norbevia.rap.actions.v5spechelpers.V5X;
import com.norbevia.rap.exceptions.ActionControllerException;
import com.norbevia.rap.exceptions.UnsupportedSpecificationException;
import com.norbevia.viewer.utility.XMLUtility;

import java.util.HashMap;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Provides a report specification with any additional RAP information.
 */
public class RAPReport {
	private Document _dom = null;
	private IReportInfo _reportInfo = null;
	private RAPTimer m_rapTimer = null;
	
	private HashMap<String, String> _parameterUpdateMap = null;

	private String _defaultLocale = null;
	private boolean _reportModificationSafeForSecondaryRequest = true;
	public String getDefaultLocale()
	{
		return _defaultLocale;
	}
	public void setDefaultLocale(String sLocale)
	{
		_defaultLocale = sLocale;
	}
	
	private String _productLocale = null;
	private static boolean  _bBackwardsCompatibleDrillEnabled = false;
	
	public String getProductLocale()
	{
		return _productLocale;
	}
	public void setProductLocale(String sLocale)
	{
		_productLocale = sLocale;
	}

	/**
	 * RAPReport contains a report specification and any extra RAP information required to process it.
	 * 
	 * This constructor parses the given report specification XML
	 * @param reportSpecXML The report specification XML
	 * @throws ActionControllerException 
	 */
	public RAPReport(String reportSpecXML) throws ActionControllerException
	{
		// The timer is created before parsing so the parse itself can be timed.
		initRAPTimer();
		initializeDOM(reportSpecXML);
	}
	
    /**
     * RAPReport contains a report specification and any extra RAP information required to process it.
     * 
     * This constructor takes a pre-created DOM from the caller
     *
     * @param reportSpec 
     */
    public RAPReport(Document reportSpec ) {
        // A supplied DOM skips parsing and the booklet check and is used as given, null included.
        _dom = reportSpec;
        initRAPTimer();
    }
	
    public void setParameterUpdateMap(HashMap<String, String> parameterUpdates)
    {
        _parameterUpdateMap = parameterUpdates;
    }

    public void addParamUpdate(String name, String parameterValue) {

        // Updates are dropped until a map has been supplied through setParameterUpdateMap.
        if (_parameterUpdateMap != null) {
            _parameterUpdateMap.put(name, parameterValue);
        }
    }
	
	/**
	 * Returns the Document object representing the report spec assocaited to this RAPReport object
	 * @return Document object
	 */
	public Document getDOM()
	{
		return _dom;
	}
	
	/**
	 * Returns true if an internal report spec has been set
	 */
	public boolean isReportInitialized()
	{
		if(_dom != null)
			return true;
		else
			return false;
	}

	/**
	 * Returns this object's IReportInfo object, which contains any
	 * reporting metadata
	 * @return IReportInfo object
	 */
	public IReportInfo getReportInfo()
	{
		return _reportInfo;
	}
	
	/**
	 * Sets the IReportInfo for this RAPReport object
	 * @param ri IReportInfo object
	 */
	public void setReportInfo(IReportInfo ri)
	{
		_reportInfo = ri;
		// ri must not be null. The report's timer, possibly null, is handed on so both share one
		// event list.
		_reportInfo.setRAPTimer(m_rapTimer);
	}
	private void initRAPTimer()
	{
		// Whether timing is on is read when the report is built. A later config change does not
		// add a timer to an existing report.
		if (RAPConfigProperties.isRAPTimerEnabled() && m_rapTimer == null)
			m_rapTimer = new RAPTimer();
	}

	public RAPTimer getRAPTimer()
	{
		return m_rapTimer;
	}
	/**
	 * Returns the model path of the report
	 */
	public String getModelPath()
	{
		Node node = _dom.selectSingleNode(".//*[local-name()='modelPath']"); //$NON-NLS-1$
		// Requires a modelPath element somewhere in the spec. Without one, node is null and this
		// throws.
		return node.getText();
	}
	
	/**
	 * This method takes a reportSpecXML String object and parses it
	 * into a DOM document, making it available via RAPReport.getDOM().
	 * @param reportSpecXML String representing a XML Report Specification
	 * @throws ActionControllerException 
	 */
	private void initializeDOM(String reportSpecXML) throws ActionControllerException
	{
		// An empty spec leaves the DOM null, so isReportInitialized returns false and actions are
		// skipped. A null spec throws here.
		if( reportSpecXML.length() > 0 )
		{
			if (m_rapTimer != null)
				m_rapTimer.addEventTiming("begin spec parse...");
		    // pre-cache the DOM for the report
		    _dom = XMLUtility.createXMLDocument(reportSpecXML);
		    if (_dom != null){
				// Specs that contain a booklet item are rejected as unsupported.
				Element bookletItem = (Element) V5X.selectSingleNode(_dom,"//V5X//CHILD", "layouts", "layout", "reportPages", "bookletItem");//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$//$NON-NLS-4$  //$NON-NLS-5$
				if( bookletItem != null )
					throw new ActionControllerException(new UnsupportedSpecificationException());
		    }
		    else
		    	throw new ActionControllerException();
		}
	}
	
	/*
	 * Returns the expressionLocale attribute of the report root element, if any
	 */
	public String getExpressionLocale()
	{
		Element rootElement = _dom.getRootElement();
		// Returns null when the root has no expressionLocale attribute.
		return rootElement.attributeValue( "expressionLocale" ); //$NON-NLS-1$
	}
	
	public void setReportModificationSafeForSecondaryRequest( boolean isSafe )
	{
		_reportModificationSafeForSecondaryRequest = isSafe;
	}
	
	public boolean isReportModificationSafeForSecondaryRequest()
	{
		return _reportModificationSafeForSecondaryRequest;
	}
}
