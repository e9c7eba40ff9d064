// Stand-in for the platform's service endpoints: one SOAP service that the stand-in dispatcher routes to.
package com.norbevia.pogo.impl.service;

public interface SOAPService {
    /** Answers one SOAP request envelope; returns the response envelope (a SOAP fault envelope for a fault). */
    org.dom4j.Document invoke(String soapAction, org.dom4j.Document request) throws Exception;
}
