package com.norbevia.viewer.model;

import com.norbevia.viewer.model.marshallers.IArgumentMarshaller;

/**
 * Norbevia Viewer Request.
 */
public class NorbeviaViewerRequest
{
	/**
	 * Holds one service call: method name, viewer state, argument marshallers, affinity and
	 * trusted flag. By default the strings are empty, the state and arguments are null, and the
	 * request is not trusted.
	 */
	private String					m_sMethod				= "";
	private INorbeviaViewerState		m_state					= null;
	private IArgumentMarshaller[]	m_argMarshaller			= null;
	private String					m_sAffinity				= "";
	private boolean					m_bTrustedRequest		= false;

	/**
	 * The default constructor for the Norbevia Viewer Request
	 */
	public NorbeviaViewerRequest()
	{
	}

	/**
	 * The argument constructor for the Norbevia Viewer Request
	 */
	public NorbeviaViewerRequest(String sMethod, INorbeviaViewerState state, IArgumentMarshaller[] aArguments, String sAffinity)
	{
		// This form leaves the request untrusted.
		setMethod(sMethod);
		setState(state);
		setArgMarshaller(aArguments);
		setAffinity(sAffinity);
	}
	
	/**
	 * The argument constructor for the Norbevia Viewer Request
	 */
	public NorbeviaViewerRequest(String sMethod, INorbeviaViewerState state, IArgumentMarshaller[] aArguments, String sAffinity, boolean bTrustedRequest)
	{
		setMethod(sMethod);
		setState(state);
		setArgMarshaller(aArguments);
		setAffinity(sAffinity);
		setTrustedRequest(bTrustedRequest);
	}
	
	/**
	 * gets the state
	 * 
	 * @return state
	 */
	public INorbeviaViewerState getState()
	{
		return m_state;
	}

	/**
	 * sets the state
	 * 
	 * @param state
	 */
	public void setState(INorbeviaViewerState state)
	{
		m_state = state;
	}

	/**
	 * getArgMarshaller
	 * 
	 * @return IArgumentMarshaller[]
	 */
	public IArgumentMarshaller[] getArgMarshaller()
	{
		// Returns the stored array itself, so changes made by the caller are seen by this request.
		return m_argMarshaller;
	}

	/**
	 * setArgMarshaller
	 * 
	 * @param marshaller
	 */
	public void setArgMarshaller(IArgumentMarshaller[] marshaller)
	{
		m_argMarshaller = marshaller;
	}
	
	/**
	 * getAffinity
	 * 
	 * @return affinity
	 */
	public String getAffinity()
	{
		return m_sAffinity;
	}

	/**
	 * setAffinity
	 * 
	 * @param affinity
	 */
	public void setAffinity(String affinity)
	{
		m_sAffinity = affinity;
	}

	/**
	 * setMethod
	 * 
	 * @param method the method
	 */
	public void setMethod(String method)
	{
		m_sMethod = method;
	}
	
	/**
	 * getMethod
	 * 
	 * @return String
	 */
	public String getMethod()
	{
		return m_sMethod;
	}
	
	/**
	 * setTrustedRequest
	 * 
	 * @param bTrustedRequest true if a trusted request
	 */
	public void setTrustedRequest(boolean bTrustedRequest)
	{
		m_bTrustedRequest = bTrustedRequest;
	}
	
	/**
	 * getTrustedRequest
	 * 
	 * @return true if a trusted request
	 */
	public boolean getTrustedRequest()
	{
		return m_bTrustedRequest;
	}

}
