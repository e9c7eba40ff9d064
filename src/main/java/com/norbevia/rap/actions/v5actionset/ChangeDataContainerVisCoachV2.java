/*
 * Swaps the base class's VisCoach engine for a RARE engine reached through VCV5Lib managers, while
 * reusing the inherited post-processing and document swap. All three public methods override the
 * base ones, skip the viscoach-mode check and call this class's own setupVisCoach. That method
 * remembers the last spec XML, container id, metadata model and initialization, so a repeated
 * request on the same instance reuses the handle. updateContainer ranks or deserializes a
 * classification entry and resolves it to a spec, timing and logging the work when a viewer logger
 * is present.
 */
package com.norbevia.rap.actions.v5actionset;

import com.norbevia.rap.actions.ActionEnv;
import com.norbevia.rap.actions.DataContainerInfo;
import com.norbevia.rap.actions.v5spechelpers.V5DataContainer;
import com.norbevia.rap.actions.viscoachhelpers.RecommenderInfoV2;
import com.norbevia.rap.actions.viscoachhelpers.ViewerRAREProviderFactory;
import com.norbevia.rap.actions.viscoachhelpers.VisCoachLogger;
import com.norbevia.rap.actions.viscoachhelpers.VisCoachModeUtil;
import com.norbevia.rap.controller.RAPReport;
import com.norbevia.rap.utility.RAPLogger;
import com.ibm.aurora.rare.IClassificationEntry;
import com.ibm.aurora.rare.IRARE;
import com.ibm.aurora.rare.IVariationsInitializationHandle;
import com.ibm.aurora.rare.core.RAREPerProviderSingletonFixture;
import com.ibm.aurora.rare.vcv5lib.VCV5Lib;
import com.ibm.aurora.rare.vcv5lib.input.V5InputManager;
import com.ibm.aurora.rare.vcv5lib.output.V5OutputManager;
import com.ibm.cognos.aurora.api.model.IAssociativeModel;

import java.util.HashSet;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * @cm.name com.norbevia.rap.actions.v5actionset.ChangeDataContainerVisCoachV2
 */
public class ChangeDataContainerVisCoachV2 extends ChangeDataContainerVisCoach {
	/**
	 * Cache key for m_initInfo: the spec XML, container id and model object from the last build.
	 */
	private String m_cachedSpec;
	private String m_cachedContainerID;
	private	IAssociativeModel m_cachedModel;
	private RAREInitializationInfo m_initInfo;
	/**
	 * Static, so each new instance replaces the logger that all instances pass to the managers and
	 * to RARE.
	 */
	private static VisCoachLogger m_logger;

    /**
     * @param env
     * @cm.name <init>
     */
    public ChangeDataContainerVisCoachV2(ActionEnv env) {
		super(env);
		m_logger = new VisCoachLogger();
	}

    /**
     * Holds what setupVisCoach builds; it is cached in m_initInfo and returned again on a key
     * match.
     */
    private class RAREInitializationInfo {
        public IVariationsInitializationHandle handle;
        public V5InputManager inputManager;
        public V5OutputManager outputManager;
        public VCV5Lib vcV5Lib;
        public IRARE rare;
    }

    /**
     * @param reportDoc
     * @param selectedDataContainer
     * @param actionArgs
     * @cm.name updateContainer
     */
    @Override
    public void updateContainer(Document reportDoc, V5DataContainer selectedDataContainer, Element actionArgs) {
    	try {
    		if (m_env.getViewerLogger() != null) {
    			// The timed event is ended on the normal path and again in the catch block,
    			// whichever runs.
    			m_env.getViewerLogger().startTimedEvent("Other", "Time spent in VisCoach", "Other");
    		}
            RAREInitializationInfo rareInitInfo = setupVisCoach(reportDoc, selectedDataContainer, actionArgs);

            String resolvedTemplate = null;
            String templateID = actionArgs.elementText("templateId");
            String variationID = actionArgs.elementText("variationId");
            if ((templateID == null) && (variationID == null)) { // no templateID or variationID: use the best ranked visualization
                // Two ranking passes: first the top vistype entry, then the top visualization
                // entry limited by that vistype's map and the set holding default. An empty
                // ranking makes get(0) throw, and the catch block logs it.
                IClassificationEntry bestVisType = (IClassificationEntry) rareInitInfo.rare.getRanked(rareInitInfo.handle, "vistype", null, null, false).get(0);
                Set<String> defaultSet = new HashSet<String>();
                defaultSet.add("default");
                IClassificationEntry best = (IClassificationEntry) rareInitInfo.rare.getRanked(rareInitInfo.handle, "visualization", RecommenderInfoV2.getVisTypeMap(bestVisType), defaultSet, false).get(0);
                StringBuilder output = rareInitInfo.rare.resolve(rareInitInfo.handle, best);
                resolvedTemplate = output.toString();
            } else if (variationID == null || variationID.equals("")) { 				 // only a template is given: resolve the selected entry
                // The templateId text is deserialized directly into a classification entry, which
                // is then resolved.
                IClassificationEntry selectedGroup = rareInitInfo.rare.deserializeCLassificationEntry(templateID);
                StringBuilder output = rareInitInfo.rare.resolve(rareInitInfo.handle, selectedGroup);
                resolvedTemplate = output.toString();
            } // we don't do for the case where we want to resolve a variation

            // The debug flag is static and true, so both dumps run on every call.
            if (m_debugEnabled) {
                m_smdProcessor.dump(resolvedTemplate, "v5VCoutput.xml");
                m_smdProcessor.dump(reportDoc.asXML(), "v5Vieweroutput.xml");
            }
            // With a variation id given, resolvedTemplate is still null here, so the
            // post-processor and replaceDocument both leave the report as it is.
            resolvedTemplate = runPostProcessor(selectedDataContainer, resolvedTemplate);
        	if (m_env.getViewerLogger() != null) {
                m_env.getViewerLogger().endTimedEvent("Other");
            	// This is logged before replaceDocument, so originalReport.xml holds the spec as
            	// it stood before the change.
            	m_env.getViewerLogger().logXML(reportDoc.asXML(), "originalReport.xml", true, "visCoach");
            	m_env.getViewerLogger().logXML(resolvedTemplate, "afterVisCoachReport.xml", false, "");
        	}
            replaceDocument(reportDoc, resolvedTemplate);
		} catch (Exception ex) {
			if (m_env.getViewerLogger() != null) {
				m_env.getViewerLogger().endTimedEvent("Other");
			}
			RAPLogger.error(ex, ChangeDataContainerVisCoachV2.class);
		}
    }

    /**
     * @param rapReport
     * @param containerInfo
     * @param container
     * @param actionArgs
     * @cm.name updateRecommendedDisplayTypes
     */
    @Override
    public void updateRecommendedDisplayTypes(RAPReport rapReport, DataContainerInfo containerInfo, V5DataContainer container, Element actionArgs) {
		try {
    		RAREInitializationInfo v5VisCoachInfo = setupVisCoach(rapReport.getDOM(), container, actionArgs);
            // Unlike the base class, the recommender also receives the viscoach mode.
            RecommenderInfoV2 recInfo = new RecommenderInfoV2(v5VisCoachInfo.handle, v5VisCoachInfo.outputManager, v5VisCoachInfo.vcV5Lib, actionArgs, m_env.getProductLocale(), m_env.getViscoachMode());
    		containerInfo.setRecommendedDisplayTypes(recInfo.generateJSONDisplayTypes());
		} catch (Exception ex) {
			RAPLogger.error(ex, ChangeDataContainerVisCoachV2.class);
		}
    }

    /**
     * @param rapReport
     * @param containerInfo
     * @param container
     * @param actionArgs
     * @cm.name updateRecommendedDisplayVariations
     */
    @Override
    public void updateRecommendedDisplayVariations(RAPReport rapReport, DataContainerInfo containerInfo, V5DataContainer container, Element actionArgs) {
		try {
    		RAREInitializationInfo v5VisCoachInfo = setupVisCoach(rapReport.getDOM(), container, actionArgs);
            RecommenderInfoV2 recInfo = new RecommenderInfoV2(v5VisCoachInfo.handle, v5VisCoachInfo.outputManager, v5VisCoachInfo.vcV5Lib, actionArgs, m_env.getProductLocale(), m_env.getViscoachMode());
        	containerInfo.setRecommendedDisplayVariations(recInfo.generateJSONDisplayVariations());
		} catch (Exception ex) {
			RAPLogger.error(ex, ChangeDataContainerVisCoachV2.class);
		}
    }

    /**
     * @param reportSpec
     * @param container
     * @param actionArgs
     * @return RAREInitializationInfo
     * @cm.name setupVisCoach
     */
    @SuppressWarnings("unused")
    private RAREInitializationInfo setupVisCoach(Document reportSpec, V5DataContainer container, Element actionArgs) throws Exception {
    	// Preparation and the metadata run happen on every call, even when the cached setup is
    	// then returned.
    	container.prepareForVisCoach(m_env);

        m_smdProcessor.run(container, m_env);
    	IAssociativeModel smdModel = m_smdProcessor.getModel();
    	// A cache hit needs equal spec XML, an equal container id and the very same model object;
    	// a new model that is merely equal still forces a rebuild.
    	if (reportSpec.asXML().equals(m_cachedSpec) &&
    			container.getID().equals(m_cachedContainerID) &&
    			m_cachedModel == smdModel) {    
    		return m_initInfo;
    	}

    	// better get a new one
    	m_initInfo = new RAREInitializationInfo();
    	
    	// Unlike the base class, the model object itself goes to the input manager, along with the
    	// spec XML and the container id.
    	m_initInfo.inputManager = new V5InputManager(smdModel, reportSpec.asXML(), container.getID(), m_logger);
    	m_initInfo.outputManager = new V5OutputManager(m_initInfo.inputManager, m_env.getProductLocale(), m_logger);
    	
    	// Looked up on each build, using the provider for the viscoach mode of this call.
    	m_initInfo.rare = RAREPerProviderSingletonFixture.getRare(ViewerRAREProviderFactory.getRAREProvider(VisCoachModeUtil.getVisCoachMode(m_env.getViscoachMode())),m_logger);
    	
    	// The handle is built from this build's managers and the engine looked up just above.
    	m_initInfo.handle = m_initInfo.rare.initializeHandle(m_initInfo.inputManager, m_initInfo.outputManager);

    	// The key is recorded after the handle is built, so the next call with the same inputs
    	// returns this m_initInfo.
    	m_cachedSpec = reportSpec.asXML();
    	m_cachedContainerID = container.getID();
    	m_cachedModel = smdModel;
    	return m_initInfo;
	}
    
}
