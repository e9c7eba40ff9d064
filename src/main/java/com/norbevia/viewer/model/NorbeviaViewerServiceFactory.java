/*
 * Maps numeric service ids to request classes and creates a request object on demand. setService
 * loads a class by name and stores its URL-taking constructor under an id. getService later calls
 * that constructor with the content manager URL for CMSERVICEREQUEST, or with the server URL for
 * every other id, and returns a new object on each call. getServiceFromObjectClass first turns an
 * object class into an id through a static table shared by all instances. For that reason
 * setService must have registered the matching id before a request can be made.
 */
package com.norbevia.viewer.model;

import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.utility.MessageManager;

import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

/**
 * The CA Service factory
 */
public class NorbeviaViewerServiceFactory
{
	/**
	 * These ids are keys into the per-instance constructor table, and CMSERVICEREQUEST alone
	 * changes which URL is passed.
	 */
	public static final Integer	REPORTSERVICEREQUEST		= 0;
	public static final Integer	CMSERVICEREQUEST			= 1;
	public static final Integer	DELIVERYSERVICEREQUEST		= 2;
	public static final Integer	POWERPLAYSERVICEREQUEST		= 3;
	public static final Integer	CMCACHESERVICEREQUEST		= 4;
	public static final Integer	ANNOTATIONSERVICEREQUEST	= 5;
	
	@SuppressWarnings("unchecked")
	private HashMap				m_aServices;

	private URL					m_serverURL;
	private URL					m_cmURL;
	/**
	 * Object classes not listed here fall back to REPORTSERVICEREQUEST in
	 * getServerIDFromObjectClass.
	 */
	private static HashMap<String, Integer> m_serviceMap			= new HashMap<String, Integer>();
	
	// Object classes that are served by the PowerPlay service
	static
	{	
		m_serviceMap.put("powerPlay8Report", POWERPLAYSERVICEREQUEST);
	    m_serviceMap.put("powerPlay8ReportView", POWERPLAYSERVICEREQUEST);
	    m_serviceMap.put("powerPlayReport", POWERPLAYSERVICEREQUEST);
	};

	/**
	 * constructor
	 * 
	 * @param sServerURL
	 *            the general report service request URL
	 * 
	 * @param sCMURL
	 *            the content manager request URL
	 */
	public NorbeviaViewerServiceFactory(String sServerURL, String sCMURL) throws NorbeviaViewerException
	{
		try
		{
			// If either URL fails to parse, construction stops, and the message quotes the server
			// URL text.
			m_serverURL = new URL(sServerURL);
			m_cmURL = new URL(sCMURL);
		}
		catch (MalformedURLException mue)
		{
			NorbeviaViewerException norbeviaViewerException	= new NorbeviaViewerException(null, ("The URL is incorrect." + sServerURL + "\t" + mue.getMessage()), mue);
	        throw norbeviaViewerException;
		}
		m_aServices = new HashMap();
	}

	/**
	 * get the general report service request URL
	 * 
	 * @return URL
	 */
	public URL getServerURL()
	{
		return m_serverURL;
	}

	/**
	 * get the CM request URL
	 * 
	 * @return URL
	 */
	public URL getCMURL()
	{
		return m_cmURL;
	}

	/**
	 * set the classname of the request object
	 * 
	 * @return boolean
	 */
	@SuppressWarnings("unchecked")
	public boolean setService(Integer iServiceId, String sService) throws NorbeviaViewerException
	{
		// A null or empty class name registers nothing and still returns true.
		if (sService != null && sService.length() > 0)
		{
			try
			{
				Class  serviceClass = null;
				// MockMaster is tested before Mock because every name containing MockMaster also
				// contains Mock. For example, XMockMaster loads junit.masters.XMockMaster and
				// XMock loads junit.model.XMock.
				if (sService.indexOf("MockMaster") >= 0)
				{
					serviceClass	= Class.forName("junit.masters." + sService);
				}
				else if (sService.indexOf("Mock") >= 0)
				{
					serviceClass	= Class.forName("junit.model." + sService);
				}
				else
				{
					serviceClass	= Class.forName("com.norbevia.viewer.model." + sService);
				}

				Class[]				paramTypes				= {java.net.URL.class};
				// Only the constructor is stored, so class loading and constructor lookup failures
				// surface here rather than in getService.
				Constructor			serviceConstructor		= serviceClass.getConstructor(paramTypes);				
				m_aServices.put(iServiceId, serviceConstructor);
			}
			catch (Exception ex)
			{
				Constructor			serviceConstructor = null;
				NorbeviaViewerException norbeviaViewerException = new NorbeviaViewerException(null,
						MessageManager.convert("RV_NORBEVIA_VIEWER_SERVICE_FACTORY_ERROR", "en"), ex);
				throw norbeviaViewerException;
			}
		}
		return true;
	}

	/**
	 * Get Service Id given the output object class (m_sObjectClass)
	 * 
	 * @param sObjectClass
	 * @return Integer
	 */
	public Integer getServerIDFromObjectClass(String sObjectClass)
	{
		if (m_serviceMap.containsKey(sObjectClass))
		{
			return m_serviceMap.get(sObjectClass);
		}
		// For example, powerPlayReport gives 3, while any other class, null included, gives 0.
		return REPORTSERVICEREQUEST;
	}

	/**
	 * getService
	 * 
	 * @param sObjectClass
	 * @return INorbeviaViewerRequest
	 */
	public INorbeviaViewerRequest getServiceFromObjectClass(String sObjectClass) throws NorbeviaViewerException
	{
		return getService(getServerIDFromObjectClass(sObjectClass));
	}

	/**
	 * getService
	 * 
	 * @return INorbeviaViewerRequest
	 */
	public INorbeviaViewerRequest getService(Integer iServiceId) throws NorbeviaViewerException
	{
		Constructor			serviceConstructor = (Constructor) m_aServices.get(iServiceId);

		if (serviceConstructor != null)
		{
			try
			{
				// Only id 1 gets the content manager URL; every other registered id gets the
				// server URL.
				URL	serviceURL = (CMSERVICEREQUEST.compareTo(iServiceId) == 0) ? m_cmURL : m_serverURL;
				Object[]				args = {serviceURL};
				INorbeviaViewerRequest	serviceRequest = (INorbeviaViewerRequest) serviceConstructor.newInstance(args);
				return serviceRequest;
			}
			catch (Exception ex)
			{
				NorbeviaViewerException	norbeviaViewerException	= new NorbeviaViewerException(null, ex.getMessage(), ex);
				throw norbeviaViewerException;
			}
		}
		// An id that was never registered yields null rather than an exception, so callers must
		// check the result before using it.
		return null;
	}
}
