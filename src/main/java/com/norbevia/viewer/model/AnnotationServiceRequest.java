/*
 * Sends annotation service calls over SOAP. Each call puts the method name in the annotation
 * service namespace, gets a server connection from the viewer state, sends it with the inherited
 * executeSOAPRequest and wraps the returned envelope in a SOAPResponse. One overload takes a whole
 * NorbeviaViewerRequest; the other takes the method name, marshalled arguments and an affinity
 * string separately.
 */
package com.norbevia.viewer.model;

import com.norbevia.pogo.http.ServerConnection;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.marshallers.IArgumentMarshaller;

import java.net.URL;

import org.dom4j.DocumentHelper;
import org.dom4j.Namespace;
import org.dom4j.QName;

public class AnnotationServiceRequest extends SOAPRequest implements INorbeviaViewerRequest
{

	public static final Namespace NS_AS = Namespace.get("ans", "http://www.ibm.com/xmlns/prod/norbevia/internal/annotationService");

    /**
     * A null server URL throws NullPointerException at once instead of failing later at request
     * time.
     */
    public AnnotationServiceRequest(URL serverURL)
    {
        if(serverURL == null)
            throw new NullPointerException();
        
        setServerURL(serverURL);
    }
    
	/**
	 * The method name, state and arguments all come from the request object.
	 */
	public SOAPResponse executeRequest(NorbeviaViewerRequest request) throws NorbeviaViewerException
	{		
		QName method = DocumentHelper.createQName(request.getMethod(), NS_AS);
		
		ServerConnection connection = getServerConnection(request.getState());		
		
    	BIBusEnvelope SOAPEnvelope = executeSOAPRequest(connection, "http://www.ibm.com/xmlns/prod/norbevia/internal/annotationService/1", 
														method, request);
    	
    	return new SOAPResponse(request.getState(), SOAPEnvelope);	    	
 	}

	/**
	 * The caller supplies the arguments, which are passed on to the SOAP call unchanged together
	 * with the affinity.
	 */
	public SOAPResponse executeRequest(String sMethod, INorbeviaViewerState state, IArgumentMarshaller[] aArguments, String sAffinity) throws NorbeviaViewerException 
	{
		QName method = DocumentHelper.createQName(sMethod, NS_AS);
		
		ServerConnection connection = getServerConnection(state);
				
    	BIBusEnvelope SOAPEnvelope = executeSOAPRequest(connection, "http://www.ibm.com/xmlns/prod/norbevia/internal/annotationService/1", 
														method, state, aArguments, sAffinity); 
    	
    	return new SOAPResponse(state, SOAPEnvelope);
	}
}
