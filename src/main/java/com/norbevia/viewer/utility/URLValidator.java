/*
 * Collects named input strings, rewrites proxy-wrapped URLs for two ids, and checks them against a
 * rule document through a verify session held in static fields. The static factory and session are
 * built by init, either from a namespace or from a classpath XML resource, and validate calls init
 * itself on first use. The expected order is buildInputData once per input, then validate. Proxy
 * prefixes live in a static map that the static block seeds and that every instance reads.
 */
package com.norbevia.viewer.utility;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.validator.api.Document;
import com.norbevia.validator.api.IParameter;
import com.norbevia.validator.api.IParameterUpdater;
import com.norbevia.validator.api.ValidatorException;
import com.norbevia.validator.api.ValidatorFactory;
import com.norbevia.validator.api.VerifyException;
import com.norbevia.validator.api.VerifySession;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.NorbeviaViewerDispatcherHandlerState;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class URLValidator {

    /**
     * Inputs belong to each instance, while the verify session below is shared by all instances.
     */
    private HashMapParameter m_hmParameters = new HashMapParameter();
    private static final String VALIDATION_RESOURCE = "com/norbevia/viewer/validation_rules.xml";
    private static final String VALIDATION_NAMESPACE = "urn:norbevia:viewer";
    /**
     * These three fields are only written by init, and stay null or false until an init call
     * succeeds.
     */
    private static ValidatorFactory m_factory = null;
    private static boolean m_isInitialized = false;
    private static VerifySession m_verifySession;
    /**
     * The key and value are the same string, so adding a prefix twice leaves a single entry.
     */
    private static HashMap<String, String> m_hmProxyPrefix = new HashMap<String, String>();

// *************** Static initializer block start ***************/

    static { // Static initializer block
        URLValidator.addProxyPrefix("/mum/proxy/");
        URLValidator.addProxyPrefix("/mum/norbeviaProxy/");
        URLValidator.addProxyPrefix("/wps/proxy/");
    }

// *************** Static initializer block end ***************/

    static public class HashMapParameter implements IParameterUpdater{

        /**
         * Wraps one map entry as a single-valued parameter. Values are fixed at construction;
         * setValues leaves them unchanged.
         */
        static class Parameter implements IParameter {
            private String m_name = null;
            private String[] m_values = null;

            Parameter(Map.Entry entry) {
                m_name = (String)entry.getKey();
                m_values = new String[1];
                m_values[0] = (String)entry.getValue();
            }

            /* (non-Javadoc)
             * @see com.norbevia.validator.api.IParameter#name()
             */
            public String name() {
                return m_name;
            }

            /* (non-Javadoc)
             * @see com.norbevia.validator.api.IParameter#values()
             */
            public String[] values() {
                return m_values;
            }

            /* (non-Javadoc)
             * @see com.norbevia.validator.api.IParameter#setValues(java.lang.String[])
             */
            public void setValues(String[] arg0) {

            }
        }

        /**
         * Only hasNext creates this, so next expects hasNext to have run since construction or
         * since the last reset.
         */
        private Iterator m_iterator = null;
        private HashMap m_hashMap = new HashMap();

        public void put(String name, String value) {
            // A repeated name replaces the earlier value.
            m_hashMap.put(name, value);
        }

        /* (non-Javadoc)
         * @see com.norbevia.validator.api.IParameterUpdater#hasNext()
         */
        public boolean hasNext() {
            if (m_iterator == null) {
                m_iterator = m_hashMap.entrySet().iterator();
            }
            return m_iterator.hasNext();
        }

        /* (non-Javadoc)
         * @see com.norbevia.validator.api.IParameterUpdater#next()
         */
        public IParameter next() {
            Map.Entry entry = (Map.Entry)m_iterator.next();
            return new Parameter(entry);
        }

        /* (non-Javadoc)
         * @see com.norbevia.validator.api.IParameterUpdater#reset()
         */
        public void reset() {
            // Clearing the iterator makes the next hasNext start again from the beginning of the
            // map.
            m_iterator = null;
        }
    }


    public void buildInputData(String id, String value) {

        // Proxy Content Check
        if ("cv.webcontent".equals(id) || "cv.gateway".equals(id)) {
            Iterator it = m_hmProxyPrefix.values().iterator();
            String sProxy = null;
            while (it.hasNext()) {
                sProxy = (String)it.next();
                if (value.startsWith(sProxy)) {
                    value = value.substring(sProxy.length());
                    // When no slash is left after stripping, the value is kept as it is, without
                    // decoding.
                    if (value.indexOf("/") != -1) {
                        String[] aProxyParts = value.split("/");
                        String sDecodedValue = "";
                        int iSize = aProxyParts.length;
                        for (int i=0; i<iSize; i++) {
                            // Empty segments are skipped, so doubled slashes collapse into one.
                            if (aProxyParts[i].length() > 0) {
                                if (i>0) {
                                    sDecodedValue += "/";
                                }
                                sDecodedValue += EncodingUtility.urldecode(aProxyParts[i]);
                            }
                        }

                        // Replace first occurrence of / with ://
                        value = sDecodedValue.replaceFirst("/", "://");
                    }
                    // Only the first matching prefix is stripped. HashMap gives no fixed order for
                    // trying the prefixes.
                    break;
                }
            }

        }
        m_hmParameters.put(id, value);
    }
    public IParameterUpdater getInputData() {
        return m_hmParameters;
    }

    /**
     * If a call fails, the flag stays false, so a later call tries again. Key 0 on the factory
     * receives the caller's mandatory-rules flag.
     */
    public static void init(boolean validationMandatoryRules) {
        if (m_isInitialized) {
            return;
        }
        try {
            m_factory = ValidatorFactory.newInstance();
            m_factory.put(0, validationMandatoryRules);
            Document doc = m_factory.createDocument();
            // The classpath resource is read only when the namespace cannot be loaded.
            if (!doc.loadFromNamespace(VALIDATION_NAMESPACE)) {
                ClassLoader cl = URLValidator.class.getClassLoader();
                InputStream is = cl.getResourceAsStream(VALIDATION_RESOURCE);
                Reader isr = new InputStreamReader(is);
                try {
                    doc.loadFromXML(isr);
                } finally {
                    try {
                        isr.close();
                    } catch (IOException ioe) {
                        // nothing more to release
                    }
                }
            }
            m_verifySession = m_factory.createVerifySession(doc);
            // The flag is set only after the session exists.
            m_isInitialized = true;
        }

        catch (ValidatorException ve) {
            // The error is logged and not rethrown, which leaves m_verifySession null for validate
            // to report.
            IPFLogger.getInstance().error("URLValidator::init() - ValidatorFactory initialisation failed." + ve.getMessage(), ve, URLValidator.class.getName());
        }
    }

    /**
     * Always throws. The RV_VALIDATION message is converted for the envelope's fault locale, and
     * MessageManager is initialized first if needed.
     */
    public void throwValidationError(BIBusEnvelope busEnvelope, Exception e) throws NorbeviaViewerException {
        if (!MessageManager.isInitialized()) {
            MessageManager.initialize();
        }
        NorbeviaViewerException norbeviaViewerException = new NorbeviaViewerException(busEnvelope,MessageManager.convert("RV_VALIDATION", NorbeviaViewerDispatcherHandlerState.getFaultLocale(busEnvelope)), e);
        throw norbeviaViewerException;
    }

    public void validate(BIBusEnvelope busEnvelope) throws NorbeviaViewerException {

        if (!m_isInitialized) {
            // On first use, validate initializes with mandatory rules off, unless an earlier init
            // call has already succeeded.
            init(false);
        }
        if (m_verifySession == null) {
            // throwValidationError always throws, so verification never runs without a session.
            throwValidationError(busEnvelope, new IllegalStateException("URLValidator::validate() - validator is not initialised."));
        }

        IParameterUpdater input_data = getInputData();
        try {
            m_verifySession.put(0, true);
            m_verifySession.verify(input_data);
        }
        catch (VerifyException e)   {
            // Unlike throwValidationError, this wraps the rule failure details along with the
            // message.
            NorbeviaViewerException norbeviaViewerException = new NorbeviaViewerException(busEnvelope,MessageManager.convert("RV_VALIDATION", NorbeviaViewerDispatcherHandlerState.getFaultLocale(busEnvelope)), e, e.getFailureDetails());
            throw norbeviaViewerException;
        }
        catch (ValidatorException e) {
            throwValidationError(busEnvelope, e);
        }
    }

    public static boolean IsInitialized() {
        // True only once an init call has created the verify session.
        return m_isInitialized;
    }

    public static void addProxyPrefix(String sPrefix) {
        // A prefix added here affects buildInputData in every instance.
        m_hmProxyPrefix.put(sPrefix,sPrefix);
    }

    public static HashMap getProxyPrefix() {
        // Returns the shared map itself, so changes made through it alter later prefix checks.
        return m_hmProxyPrefix;
    }
}
