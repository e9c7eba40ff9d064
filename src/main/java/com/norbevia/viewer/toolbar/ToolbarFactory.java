/*
 * Loads toolbar and context-menu XML specs into a static map keyed by name, registers each spec's
 * resource bundles with MessageManager, and hands out rule objects named by an element's rule
 * attribute. The constructor loads the eight fixed specs; because the maps are static and
 * loadToolbarSpec skips keys already present, building the factory again does not reload them. All
 * static access goes through synchronized static methods, so the spec map and rule cache share the
 * class lock. Callers read specs with getToolbarSpec and pick a rule with getRuleObject, which
 * falls back to one shared NorbeviaViewerRules instance.
 */
package com.norbevia.viewer.toolbar;

import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.utility.IPFLogger;
import com.norbevia.viewer.utility.MessageManager;
import com.norbevia.viewer.utility.XMLUtility;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

public class ToolbarFactory{
    
    public static final String VIEWER_BANNER = "viewerBanner";
    public static final String VIEWER_TOOLBAR = "viewerToolbar";
    public static final String BUX_TOOLBAR = "buxToolbar";
    public static final String BUX_TOOLBAR_CONSUME = "buxToolbarConsume";
    public static final String BUX_TOOLBAR_INTERACT = "buxToolbarInteract";
    public static final String BUX_SAVED_OUTPUT_TOOLBAR = "buxSavedOutputToolbar";
    public static final String BUX_CONTEXT_MENU = "buxContextMenu";
    public static final String BUX_SAVED_OUTPUT_CONTEXT_MENU = "buxSavedOutputContextMenu";
    public static final String BUX_ACTIVE_REPORT_CONTEXT_MENU = "buxActiveReportContextMenu";
    public static final String MOBILE_CONTEXT_MENU = "mobileContextMenu";
    
    private static final String VIEWER_BANNER_PATH = "../templates/ps/portal/viewer-banner.xml";
    private static final String VIEWER_TOOLBAR_PATH = "../templates/ps/portal/viewer-toolbar.xml";
    private static final String BUX_TOOLBAR_PATH = "../templates/ps/portal/bux-toolbar.xml";
    private static final String BUX_SAVED_OUTPUT_TOOLBAR_PATH = "../templates/ps/portal/bux-savedOutput-toolbar.xml";
    private static final String BUX_CONTEXT_MENU_PATH = "../templates/ps/portal/bux-contextMenu.xml";
    private static final String BUX_SAVED_OUTPUT_CONTEXT_MENU_PATH = "../templates/ps/portal/bux-contextMenu-savedOutput.xml";
    private static final String BUX_ACTIVE_REPORT_TOOLBAR_PATH = "../templates/ps/portal/bux-activeReport-toolbar.xml";
    private static final String MOBILE_CONTEXT_MENU_PATH = "../templates/ps/portal/mobile-contextMenu.xml";

    /**
     * Shared default returned whenever no specific rule class can be used.
     */
    private static NorbeviaViewerRules m_norbeviaViewerRules = new NorbeviaViewerRules();
    
    //rule objects never change so we keep them all in a hash map
    private static HashMap m_aObjects = new HashMap();

    /**
     * Maps each toolbar key to the root element of its parsed XML, not to the whole Document.
     */
    private static HashMap m_aToolbarSpecs = new HashMap();

    public ToolbarFactory(){
        initializeToolbar(VIEWER_BANNER, VIEWER_BANNER_PATH);
        initializeToolbar(VIEWER_TOOLBAR, VIEWER_TOOLBAR_PATH);
        initializeToolbar(BUX_TOOLBAR, BUX_TOOLBAR_PATH);
        initializeToolbar(BUX_SAVED_OUTPUT_TOOLBAR, BUX_SAVED_OUTPUT_TOOLBAR_PATH);
        initializeToolbar(BUX_CONTEXT_MENU, BUX_CONTEXT_MENU_PATH);
        initializeToolbar(BUX_SAVED_OUTPUT_CONTEXT_MENU, BUX_SAVED_OUTPUT_CONTEXT_MENU_PATH);
        initializeToolbar(BUX_ACTIVE_REPORT_CONTEXT_MENU, BUX_ACTIVE_REPORT_TOOLBAR_PATH);
        initializeToolbar(MOBILE_CONTEXT_MENU, MOBILE_CONTEXT_MENU_PATH);
    }

    /**
     * Failures are logged rather than thrown, so one unreadable file leaves only its key absent
     * and getToolbarSpec then returns null for it.
     */
    private void initializeToolbar(String hashKey, String path){
        try
        {
            // resolve the path we were passed
            String sPath = CCLConfigurationFactory.getInstance().resolveEffectivePath( path );
            
            // load the appropriate resources
            loadToolbarSpec(hashKey, sPath);
        }
        catch (Exception e)
        {
            IPFLogger.getInstance().error("Caught exception in constructor of " + "ToolbarFactory: " + e.toString(), getClass().getName());
        }
    }

    /**
     * The first load for a key wins: a later call with the same key and a different path returns
     * at once and changes nothing.
     */
    public synchronized static void loadToolbarSpec(String sKey, String sFilePath) throws IOException, FileNotFoundException
    {
        if( m_aToolbarSpecs.containsKey(sKey) )
            return;
        
        // Resolves the path itself, so callers may pass an unresolved template path.
        sFilePath = CCLConfigurationFactory.getInstance().resolveEffectivePath(sFilePath);
        
        Document toolbarSpec = XMLUtility.createXMLDocument(new File(sFilePath));
        m_aToolbarSpecs.put(sKey, toolbarSpec.getRootElement());
        
        // The spec is already in the map here, before its bundles are registered.
        loadResourceBundles(toolbarSpec.getRootElement());
    }

    private synchronized static void loadResourceBundles(Element toolbarSpec) {
        // The relative XPath selects only direct resourceBundle children of the root element.
        List resourceBundles = toolbarSpec.selectNodes("resourceBundle");
        for( int iIndex = 0; iIndex < resourceBundles.size(); iIndex++)
        {
            Element resourceBundle = (Element) resourceBundles.get(iIndex);
            String bundleName = resourceBundle.attributeValue("name");
            // Bundles with a missing or empty name attribute are skipped.
            if((bundleName!=null) && !("".equals(bundleName)))
            {
                MessageManager.addMessageFile(bundleName);
            }
        }
    }

    /**
     * Returns null for an unknown key or for a key whose load failed.
     */
    public synchronized static Element getToolbarSpec(String sKey) {
        if (m_aToolbarSpecs.get(sKey)!=null)
        {
            return (Element) m_aToolbarSpecs.get(sKey);
        }
        else
        {
            return null;
        }
    }

    /**
     * A null element, a missing or empty rule attribute, or a class that cannot be built all lead
     * to the shared default rules object.
     */
    public synchronized static ToolbarRule getRuleObject(Element element) {
        ToolbarRule ruleObject = null;

        if (element!= null && element.attribute("rule") !=null)
        {
            String sRuleClass = element.attribute("rule").getStringValue();
            if (sRuleClass.length() > 0)
            {
                // hash map is not thread safe, so access to it is guarded by the class lock
                ruleObject = (ToolbarRule) m_aObjects.get(sRuleClass);
                if (ruleObject != null)
                {
                    return ruleObject;
                }
                else
                {
                    // attempt to instantiate the rule object
                    try
                    {
                        // Failed classes are not cached, so every later call for the same name
                        // retries and logs again.
                        ruleObject = instantiateObject(sRuleClass);
                    }
                    catch (NorbeviaViewerException ex)
                    {
                        IPFLogger.getInstance().error("Caught exception in getRuleObject: " + ex.toString(), ToolbarFactory.class.getName());
                    }

                    if (ruleObject!=null)
                    {
                        return ruleObject;
                    }
                }
            }
        }
        return m_norbeviaViewerRules;
    }

    /**
     * The named class needs a public no-argument constructor and must be a ToolbarRule; a cast
     * failure is caught like any other and wrapped. Only called from getRuleObject, so the cache
     * write runs under the class lock.
     */
    private static ToolbarRule instantiateObject(String sObject) throws NorbeviaViewerException {
        try
        {
            Class serviceClass = Class.forName(sObject);
            Class[] paramTypes = {};
            Constructor ruleConstructor = serviceClass.getConstructor(paramTypes);
            Object[] args = {};
            ToolbarRule rule = (ToolbarRule) ruleConstructor.newInstance(args);
            // Cached only after a successful build, so each rule class is created once.
            m_aObjects.put(sObject, rule );
            return rule;
        }
        catch (Exception ex)
        {
            NorbeviaViewerException norbeviaViewerException = new NorbeviaViewerException(null, ex.getMessage(), ex);
            throw norbeviaViewerException;
        }
    }
}
