package com.norbevia.viewer.model;

import com.norbevia.ccs.annotations.AAnnotationSession;
import com.norbevia.ccs.annotations.AnnotationSession;
import com.norbevia.ccs.exceptions.CCSAnnAuthenticationException;
import com.norbevia.ccs.exceptions.CCSAnnGeneralException;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.utility.DebugLogger;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.apache.commons.httpclient.Cookie;
import org.dom4j.Element;

public class CommentManager {
    
    
    private INorbeviaViewerState m_state;
    private AAnnotationSession m_session;
    
    public CommentManager(INorbeviaViewerState state) {
        m_state = state;
        m_session = null;
    }
    
    
    protected AAnnotationSession getSession() throws NorbeviaViewerException {
        if (m_session == null) {
            // check if a mock annotation class is requested
            String mockSessionName = System.getProperty("mock.test.annotation", "");
            if (mockSessionName.length() > 0) 
            {
                try {
                    // get the mock annotation class
                    Class mockSession = Class.forName(mockSessionName, false, CommentManager.class.getClassLoader());
                    if (!AAnnotationSession.class.isAssignableFrom(mockSession)) {
                        handleException(new ClassCastException(mockSession.getName()));
                    }
                    createSession(mockSession);
                }
                catch (ClassNotFoundException e) {
                    handleException(e);
                }
            } 
            else // production mode 
            {
                createSession(AnnotationSession.class);
            }
        }
        return m_session;
    }
   
    /**
     * Create an AAnnotationSession for CCS. 
     * If delegateClass is not an instance of AAnnotationSession (and not its
     * subclass), then a ClassCastException will occur.
     * 
     * @param delegateClass
     * @throws NorbeviaViewerException
     */
    private void createSession(Class delegateClass) throws NorbeviaViewerException {
        try { 
            // will throw NoSuchMethodException exception, if 4 argument constructor does not exist
            Constructor con = delegateClass.getConstructor(String.class, String.class, Cookie[].class, BIBusEnvelope.class);          
            // Get the widgetStoreID, if any
            String widgetStoreID =  m_state.getFormFieldAsString("widgetStoreID");
            // get an instance of the annotation Session
            m_session = (AAnnotationSession)con.newInstance(widgetStoreID,	null, new Cookie[0], m_state.getBusEnvelope());
        }catch(InvocationTargetException e) { 
            Throwable cause = e.getCause();
            if (cause != null && cause instanceof CCSAnnAuthenticationException) { 
                throw new NorbeviaViewerException(m_state.getBusEnvelope(), (CCSAnnAuthenticationException)cause);                
            }
            // if the exception cause is an "Exception" object then handle the cause itself
            if (cause != null && cause instanceof Exception) 
                handleException((Exception)cause);                
            else 
                handleException(e);            
        }catch(Exception e) { 
            handleException(e);
        }      
    }

    
    
    
    
    /**
     * Add a comment using the CCS Annotation API.
     * 
     * @return The annotation string that was added.
     * @throws NorbeviaViewerException
     */
    public String addComment() throws NorbeviaViewerException {
        String result = "";
        try {
            
            String commentId = m_state.getFormFieldAsString("cv.commentId");
			String commentDesc = m_state.getFormFieldAsString("cv.commentDesc");
			String commentLayoutId = m_state.getFormFieldAsString("cv.commentLayoutId");
            String contextJSON = m_state.getFormFieldAsString("cv.context");			
            String metadataJSON = m_state.getFormFieldAsString("cv.metatdata");	
			String parameterValues = m_state.getFormFieldAsString("cv.filterContext_prompts");
            String sliderDetails = m_state.getFormFieldAsString("cv.filterContext_sliders");
            String filterDetails = m_state.getFormFieldAsString("cv.filterContext_filter");
			result = getSession().addAnnotation(contextJSON, metadataJSON, commentId, commentDesc, commentLayoutId,  parameterValues, sliderDetails, filterDetails);       
        }       
        catch (CCSAnnAuthenticationException authenticationException) {            
            throw new NorbeviaViewerException(m_state.getBusEnvelope(), authenticationException);            
        }
        catch (Exception e) {
            handleException(e);            
        } 
        return result;
    }

     
    /**
     * Get the comments using the CCS Annotation API.
     * 
     * @return A JSON representation of the comments. An empty string is returned when the
     *         context or metadata is not JSON, and null when the service reports no comments.
     * @throws NorbeviaViewerException
     */
    public String getComments() throws NorbeviaViewerException {	
        String jsonObject = "";
        String contextJSON = m_state.getFormFieldAsString("cv.context");
        String metadataJSON = m_state.getFormFieldAsString("cv.metatdata");
        
        try {            
            cleanSOAPHeader();
            
            if  (isJSON(contextJSON) && isJSON(metadataJSON)) {
                DebugLogger logger = m_state.getDebugLogger();
        		if (logger != null) {
        			logger.startTimedEvent("Other",
        					"Time spent in Annotation Service",
        					"Other");
        		}
                jsonObject = getSession().getAnnotations(contextJSON, metadataJSON);
                if(logger != null){
                    logger.endTimedEvent("Other");
                }

                String firstFiveChars= "";
                if(jsonObject != null && jsonObject.length() >= 5)
                {
                    firstFiveChars = jsonObject.substring(0,5);
                }

                if("empty".equals(firstFiveChars))
                {
                    jsonObject = null;
                }
            }
        }
        catch (CCSAnnAuthenticationException authenticationException) {            
            throw new NorbeviaViewerException(m_state.getBusEnvelope(), authenticationException);                        
        }
        catch (CCSAnnGeneralException ccsAnnGeneralException) {
            Element fault = ccsAnnGeneralException.getSourceFault();
            handleException(ccsAnnGeneralException, fault.elementText("faultstring"));            
        } catch (Exception e) {
            handleException(e);           
        }
        return jsonObject;
    }
    
    /**
     * Remove the context and metadata form values from the envelope to save on the
     * amount of data that gets passed in the webservice call.
     */
    private void cleanSOAPHeader() {
        BIBusEnvelope biBusEnvelope = m_state.getBusEnvelope();
        if(biBusEnvelope != null) {
            biBusEnvelope.removeFormValue("cv.context");
            biBusEnvelope.removeFormValue("cv.metatdata");
        }
    }

    
    private void handleException(Exception e) throws NorbeviaViewerException {
        handleException( e , e.getMessage());
    }
        
    private void handleException(Exception e, String message) throws NorbeviaViewerException {
        throw new NorbeviaViewerException(m_state.getBusEnvelope(), message, e);        
    }
    
    private boolean isJSON(String json) {
        return (json != null && json.startsWith("{"));    
    }

}
