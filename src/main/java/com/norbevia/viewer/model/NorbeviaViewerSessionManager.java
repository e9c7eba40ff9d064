/*
 * Resolves the viewer session string when constructed and exposes its parameters by name. It first
 * tries the cc_session cookie and then the viewer_session cookie, validating each against the
 * envelope's passport. If neither survives, it runs three content-manager queries and builds a new
 * protected session string from the user, namespace and identity results. The chosen string is
 * split with the configured delimiters into a name/value map read through getSessionParam.
 * Delimiters are loaded before any parsing, so building and parsing use the same separators.
 */
package com.norbevia.viewer.model;

import com.norbevia.developer.schemas.bibus._3.PropEnum;
import com.norbevia.developer.schemas.bibus._3.QueryRequest;
import com.norbevia.viewer.configuration.NorbeviaViewerSystemParams;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.marshallers.IArgumentMarshaller;
import com.norbevia.viewer.model.marshallers.QueryRequestMarshaller;
import com.norbevia.viewer.utility.EncodingUtility;
import com.norbevia.viewer.utility.IPFLogger;
import com.norbevia.xts.ext.XTSExt;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

/**
 * NorbeviaViewerSessionManager
 * 
 * This class holds the current CC Session Cookie in both a String format, and as
 * parsed parameters in a HashMap.
 *
 */

public class NorbeviaViewerSessionManager
{
    /**
     * Session key under which part of the passport ID is stored in a newly built session.
     */
    private static final String SESSION_PASSPORT_NAME = "pp";

    /**
     * Parsed session values keyed by name; values of "e_" names and "uig" are stored decoded.
     */
    private HashMap m_params = new HashMap();    
    private NorbeviaViewerServiceFactory m_serviceFactory = null;
    private INorbeviaViewerState m_state = null;
    /**
     * Set only when a session is built here or through setViewerSession; a cookie accepted from
     * the envelope leaves it null.
     */
    private String m_sViewerSession = null;
    private boolean m_bNewlyBuiltSession = false;
    /**
     * Defaults used unless the "delimiters" system parameters supply non-empty d2 (name/value) or
     * d1 (item) values.
     */
    private String m_sNameValueDelimiter = ":";
    private String m_sParameterDelimiter = "|";
    
    /**
     * Leaves the factory and state null and the map empty, so getSessionParam returns "" for every
     * name.
     */
    public NorbeviaViewerSessionManager()    {   }
        
    
    public NorbeviaViewerSessionManager(NorbeviaViewerServiceFactory serviceFactory, INorbeviaViewerState state) throws NorbeviaViewerException
    {
        m_serviceFactory = serviceFactory;
        m_state = state;
        String sSessionCookie = null;
        
        /**
         * Retrieve CC Session related delimeter strings from the system parameters
         * If found, save.
         */
        if (NorbeviaViewerSystemParams.getSystemParamAttribute("delimiters", "d1").length() != 0)
        {
            // Must run before the cookie checks, because validation and parsing both receive these
            // delimiters.
            m_sParameterDelimiter = NorbeviaViewerSystemParams.getSystemParamAttribute("delimiters", "d1");
        }

        if (NorbeviaViewerSystemParams.getSystemParamAttribute("delimiters", "d2").length() != 0)
        {
            m_sNameValueDelimiter = NorbeviaViewerSystemParams.getSystemParamAttribute("delimiters", "d2");
        }

       /** 
         * Validate the PP in the CC Session Cookie against the PP in the Bus Envelope
         * header. If they are not equal, discard the CC Session Cookie
         */ 
       
        if (m_state.getBusEnvelope().getCookieValue("cc_session") != null)
        {
 
            sSessionCookie = m_state.getBusEnvelope().getCookieValue("cc_session");
            
            if (sSessionCookie != null)
            {
                try
                {
                    // When isMasters() returns true, the cc_session cookie is kept without
                    // passport validation.
                    if (NorbeviaViewerDispatcherHandlerState.isMasters() != true)
                    {
                        if (XTSExt.isCCSessionValid(sSessionCookie, m_state.getBusEnvelope().getPassportID(), m_sParameterDelimiter, m_sNameValueDelimiter) != true)
                        {
                            sSessionCookie = null;
                        }
                    }
                }

                catch (Exception e)
                {
                    // Any validation failure discards the cookie and is only logged at info level,
                    // so the code falls back to the next source.
                    sSessionCookie   = null;
                    IPFLogger.getInstance().info("Exception in validating CC session", this.getClass().getName());
                }
            }
        }

        if (sSessionCookie == null)
        {
            // Fallback cookie; unlike cc_session, it is always validated, with no isMasters
            // bypass.
            sSessionCookie = m_state.getBusEnvelope().getCookieValue("viewer_session");

            if (sSessionCookie != null)
            {
                try
                {
                    if (XTSExt.isCCSessionValid(sSessionCookie, m_state.getBusEnvelope().getPassportID(), m_sParameterDelimiter, m_sNameValueDelimiter) != true)
                    {
                        sSessionCookie = null;
                    } 
                 }
                catch (Exception e)
                {
                    sSessionCookie   = null;
                    IPFLogger.getInstance().info("Exception in validating CC session", this.getClass().getName());
                }
            }
        }

        if (sSessionCookie == null)
        {
            // Returns null when there is no service factory or the query fails.
            // createViewerSession then does nothing, and the map stays empty.
            CMServerResponse cmResponse = getSessionInfoFromCM();
            createViewerSession(cmResponse);

            if (m_sViewerSession != null)
            {
                // Parses the string returned by protectCCSessionCookie, so the new session's
                // values become readable immediately.
                setParamsFromSession(m_sViewerSession, m_sParameterDelimiter, m_sNameValueDelimiter);
            }
        }
        else
        {
            setParamsFromSession(sSessionCookie, m_sParameterDelimiter, m_sNameValueDelimiter);
        }
    }
    
    /**
     * Build a CC Session Cookie from the CM Server's response to the current request
     * 
     * @param cmResponse the CM Server's response containing the session settings
     * @throws NorbeviaViewerException
     */
     public void createViewerSession(CMServerResponse cmResponse) throws NorbeviaViewerException
    {
        if (cmResponse != null)
        {
            String sEncodedUserName = "";
            String sEncodedSearchPath = "";
            try
            {
                // Index 1 matches the first query built in getSessionInfoFromCM, the "~" request
                // for defaultName and searchPath.
                String sUserName = cmResponse.getProperty("defaultName", 1);
                // Empty values are not encoded, so the session carries "e_user" with an empty
                // value.
                if (sUserName.length() > 0)
                {
                    sEncodedUserName = EncodingUtility.encodeCCSessionValue(sUserName);
                }

                String sSearchPath = cmResponse.getProperty("searchPath", 1);
                if (sSearchPath.length() > 0)
                {
                    sEncodedSearchPath = EncodingUtility.encodeCCSessionValue(sSearchPath);
                }
            }
            catch(Exception ex)
            {
                NorbeviaViewerException norbeviaViewerException = new NorbeviaViewerException(null, ex.getMessage(), ex);
                throw norbeviaViewerException;
            }
            String sUIg = buildUIGroupList(cmResponse);
            // Both counts read the second query's namespace results.
            int iActiveNamespaceCount = cmResponse.getCount("*[local-name()='queryResponse']/returns/item[position() = 2]/queryResult/item/active[value = 'true']");
            int iTraversableNamespaces = cmResponse.getCount("*[local-name()='queryResponse']/returns/item[position() = 2]/queryResult/item/permissions/value[item = 'traverse']");
            // Shows logon when more namespaces are active than carry a traverse permission; for
            // example, 3 active and 2 traversable gives true.
            boolean bShowLogon = iActiveNamespaceCount > iTraversableNamespaces;
            StringBuffer sbViewerSession = new StringBuffer();

            // With the default delimiters this yields
            // "uig:<g>|e_hp:<p>|e_user:<u>|show_logon:true". That is the same shape
            // setParamsFromSession splits.
            sbViewerSession.append("uig").append(m_sNameValueDelimiter).append(sUIg);
            sbViewerSession.append(m_sParameterDelimiter).append("e_hp").append(m_sNameValueDelimiter).append(sEncodedSearchPath);
            sbViewerSession.append(m_sParameterDelimiter).append("e_user").append(m_sNameValueDelimiter).append(sEncodedUserName);
            sbViewerSession.append(m_sParameterDelimiter).append("show_logon").append(m_sNameValueDelimiter).append(bShowLogon);

            String sCAMPassport = m_state.getBusEnvelope().getPassportID();

            if (sCAMPassport != null)
            {
                // Stores only what substringAfterLast returns for the passport and ":", not the
                // full passport ID.
                sbViewerSession.append(m_sParameterDelimiter).append(SESSION_PASSPORT_NAME).append(m_sNameValueDelimiter).append(XTSExt.substringAfterLast(sCAMPassport, ":"));
            }

            // The full passport ID is passed for protection, matching the ID later passed to
            // isCCSessionValid.
            m_sViewerSession = XTSExt.protectCCSessionCookie(sbViewerSession.toString(), m_state.getBusEnvelope().getPassportID(), m_sParameterDelimiter, m_sNameValueDelimiter, null);
            // Marks the session as built during this request, in contrast to one read from a
            // cookie.
            setIsNewSession(true);
        }
    }  
      
    /**
     * Build the "uig" parameter for the CC Session Cookie
     * 
     * @param cmResponse the CM Server's response
     * @throws NorbeviaViewerException
     */
      public String buildUIGroupList(CMServerResponse cmResponse) throws NorbeviaViewerException
    {
        // Collects configured UI group ids that the user's identity belongs to, each padded with
        // spaces. For example, ids "a1" and "b2" give " a1  b2 ".
        StringBuffer sUIGroupList = new StringBuffer("");
        Element systemUIGroups = NorbeviaViewerSystemParams.getSystemParamNode("ui_groups");
        // Index 3 matches the third query, the "~~" identity request.
        Element identity = cmResponse.getComplexProperty("identity", 3);
        if ((systemUIGroups != null) && (identity != null))
        {
            List uiGroups =  systemUIGroups.selectNodes("group");
            for (Iterator iterator = uiGroups.iterator();iterator.hasNext();)
            {
                Element uiGroup = (Element)iterator.next();

                String sGroupStoreID = uiGroup.getStringValue();
                String sId = uiGroup.attributeValue("id");
                // Only group ids shorter than three characters are considered; longer ids are
                // skipped silently.
                if (sId.length() < 3)
                {
                    // A group matches when the identity holds an item whose storeID value equals
                    // the group element's text.
                    if (identity.selectSingleNode("value/item[storeID/value = '" + sGroupStoreID + "']") != null)
                    {
                        sUIGroupList.append(' ');
                        sUIGroupList.append(sId);
                        sUIGroupList.append(' ');
                    }
                }
            }
        }

        String sEncodedUIGroup = "";
        try
        {
            // With no matching groups, or no ui_groups or identity node, an empty string is
            // returned unencoded.
            if (sUIGroupList.length() > 0)
            {
                sEncodedUIGroup = EncodingUtility.encodeCCSessionValue(sUIGroupList.toString());
            }
        }
        catch(Exception exception)
        {
            NorbeviaViewerException norbeviaViewerException = new NorbeviaViewerException(null, exception.getMessage(), exception);
            throw norbeviaViewerException;
        }
        return sEncodedUIGroup;
    }

    
    /**
     * Retrieve the information required to build the CC Session Cookie
     * 
     * @return CMServerResponse object containing the session data
     */
    private CMServerResponse getSessionInfoFromCM()
    {
        CMServerResponse cmResponse = null;

        if (m_serviceFactory != null)
        {
            // The order of these three requests fixes the result positions that
            // createViewerSession and buildUIGroupList read: 1 for the user, 2 for namespaces, 3
            // for identity.
            QueryRequest userNameRequest = new QueryRequest();
            userNameRequest.setSearch("~");
            userNameRequest.setProperties(new PropEnum[] {PropEnum.defaultName, PropEnum.searchPath});

            QueryRequest namespaceRequest = new QueryRequest();
            namespaceRequest.setSearch("/directory/*[@objectClass='namespace']");
            namespaceRequest.setProperties(new PropEnum[] {PropEnum.defaultName, PropEnum.permissions, PropEnum.active});

            QueryRequest userIdentityRequest = new QueryRequest();
            userIdentityRequest.setSearch("~~");
            userIdentityRequest.setProperties(new PropEnum[] {PropEnum.identity});

            IArgumentMarshaller[] arguments = new IArgumentMarshaller[1];
            arguments[0] = new QueryRequestMarshaller(new QueryRequest[] {userNameRequest, namespaceRequest, userIdentityRequest});

            try
            {
                INorbeviaViewerRequest cmRequest = m_serviceFactory.getService(NorbeviaViewerServiceFactory.CMSERVICEREQUEST);
                cmResponse = (CMServerResponse) cmRequest.executeRequest("queryMultiple", m_state, arguments, "");
            }
            catch (NorbeviaViewerException norbeviaViewerException)
            {
                m_state.getIPFLogger().error(norbeviaViewerException.getMessage(), norbeviaViewerException, this.getClass().getName());
                // A failed query is logged and turned into null instead of propagating, so
                // construction continues without a built session.
                return null; //No CM response in the state
            }
        } 
        return cmResponse;
    }

   /**
    * Retrieve parameters from the CC Session Cookie and store them 
    * (and their values) in the parameters HashMap object
    * 
    * @param sSession the CC Session Cookie
    * @param sArrayDelimeter the string used to delimit the items in the CC Session Cookie (eg: 'name1:value1|name2:value2')
    * @param sNameValuePairDelimeter the string used to delimit the name:value pairs in the session.  (eg: name1:value1)
    * @throws NorbeviaViewerException
    */
    private void setParamsFromSession(String sSession, String sArrayDelimeter, String sNameValuePairDelimeter) throws NorbeviaViewerException
    {
        // iArrayItemDelimeterIndex = index of the first occurence of sArrayDelimeter
        int iArrayItemDelimeterIndex = 0;
        // Consumes the string item by item until nothing remains.
        String sSessionCookie = sSession;
        while (sSessionCookie.length() > 0) 
        {
            iArrayItemDelimeterIndex = sSessionCookie.indexOf(sArrayDelimeter);
            // A delimiter at the front marks an empty item, which is skipped; for example, "||a:b"
            // is reduced to "a:b".
            if (iArrayItemDelimeterIndex == 0) 
            {
                sSessionCookie = sSessionCookie.substring(sArrayDelimeter.length());
            }
            else 
            {
                String sNameValuePairItem;
                if (iArrayItemDelimeterIndex != -1) // found sArrayDelimeter
                {
                    // Takes the text before the delimiter as one item and keeps the rest for the
                    // next pass.
                    sNameValuePairItem = sSessionCookie.substring(0, iArrayItemDelimeterIndex);
                    sSessionCookie = sSessionCookie.substring(iArrayItemDelimeterIndex+sArrayDelimeter.length());
                }
                else // not found sArrayDelimeter
                {
                    // The last item has no trailing delimiter, so it takes the remainder and ends
                    // the loop.
                    sNameValuePairItem = sSessionCookie;
                    sSessionCookie = "";
                }
                    
                // iNameValuePairDelimeterIndex = index of the first occurence of sNameValuePairDelimeter
                int iNameValuePairDelimeterIndex = sNameValuePairItem.indexOf(sNameValuePairDelimeter);
                // Items with no name/value delimiter, or with an empty name, are ignored. Later
                // duplicates of a name overwrite earlier ones.
                if (iNameValuePairDelimeterIndex > 0)
                {
                    String sName = sNameValuePairItem.substring(0, iNameValuePairDelimeterIndex);
                    String sValue = sNameValuePairItem.substring(iNameValuePairDelimeterIndex+sNameValuePairDelimeter.length());
                    // Only these names are decoded, mirroring the values createViewerSession
                    // encodes. For example, "show_logon:false" is stored raw as "false".
                    if (sName.startsWith("e_") || (sName.equals("uig")))
                    {   
                         try 
                         {
                            String sDecodedValue = EncodingUtility.decodeCCSessionValue(sValue);
                            m_params.put(sName, sDecodedValue);
                         }
                         catch(Exception exception)
                         {
                           NorbeviaViewerException norbeviaViewerException = new NorbeviaViewerException(null, exception.getMessage(), exception);
                           throw norbeviaViewerException;
                         }
                    }
                    else
                    {
                        m_params.put(sName, sValue);
                    }
                }
            }
        }        
    }
       
    
    /**
     * Returns "" rather than null for a missing name, so callers can test length directly.
     */
    public String getSessionParam(String name) {
        if (m_params.containsKey(name))
            return (String)m_params.get(name);
        return "";
    }
    
    /**
     * Stores the value as given, with no encoding, and does not change the session string.
     */
    public void setSessionParam(String key, String value) {
        m_params.put(key, value);
    }
    
    public String getViewerSession() {
        return m_sViewerSession;
    }
    
    /**
     * Replaces the string without reparsing it, so the parameter map and the new-session flag are
     * left unchanged.
     */
    public void setViewerSession(String session) {
        m_sViewerSession = session; 
    }
    
    public boolean isNewSession() {
        return m_bNewlyBuiltSession;
    }
    
    public void setIsNewSession(boolean isNew) {
        m_bNewlyBuiltSession = isNew;
    }    
}
