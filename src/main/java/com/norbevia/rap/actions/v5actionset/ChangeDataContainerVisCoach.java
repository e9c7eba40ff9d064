/*
 * Asks a shared V5VisCoach engine to resolve or recommend a new display for a selected data
 * container, and writes the result back into the report. Each public method first checks that the
 * viscoach mode is 1. It then calls setupVisCoach, which feeds the report XML, the prepared
 * container XML and a smart-metadata model into input and output managers and initializes a
 * handle. updateContainer resolves a template, passes it through runPostProcessor to carry
 * conversion rules, the container name, the target argument and the saved layout onto the new
 * container, and then swaps the report root in replaceDocument. The other two methods turn the
 * same setup into JSON recommendations on a DataContainerInfo, and every exception is logged
 * rather than thrown.
 */
package com.norbevia.rap.actions.v5actionset;

import com.norbevia.rap.actions.ActionEnv;
import com.norbevia.rap.actions.BaseAction;
import com.norbevia.rap.actions.DataContainerInfo;
import com.norbevia.rap.actions.v5spechelpers.ChangeDisplayPrimaryLayout;
import com.norbevia.rap.actions.v5spechelpers.ChangeDisplayTypeHelper;
import com.norbevia.rap.actions.v5spechelpers.ChangeDisplayTypeRulesProcessor;
import com.norbevia.rap.actions.v5spechelpers.V5DataContainer;
import com.norbevia.rap.actions.v5spechelpers.V5DataContainerFactory;
import com.norbevia.rap.actions.v5spechelpers.V5SpecHelper;
import com.norbevia.rap.actions.viscoachhelpers.RecommenderInfo;
import com.norbevia.rap.actions.viscoachhelpers.SmartMetaDataProcessor;
import com.norbevia.rap.actions.viscoachhelpers.VisCoachParameterRegistrationHandler;
import com.norbevia.rap.controller.RAPReport;
import com.norbevia.rap.exceptions.ActionException;
import com.norbevia.rap.utility.RAPLogger;
import com.ibm.aurora.v5viscoach.V5InputManager;
import com.ibm.aurora.v5viscoach.V5OutputManager;
import com.ibm.aurora.v5viscoach.V5VisCoach;
import com.ibm.aurora.visCoach.core.IVariationsInitializationHandle;
import com.ibm.aurora.visCoach.core.output.variationMatchRec;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * @cm.name com.norbevia.rap.actions.v5actionset.ChangeDataContainerVisCoach
 */

public class ChangeDataContainerVisCoach extends BaseAction {
    
    /**
     * Bundles what one setupVisCoach call builds: the handle from initializeFromInput, the two
     * managers it came from, and the shared engine.
     */
    private class VisCoachInitializationInfo {
        public IVariationsInitializationHandle handle;
        public V5InputManager inputManager;
        public V5OutputManager outputManager;
        public V5VisCoach v5VisCoach;
    }
    
	/**
	 * Source of the viscoach mode, product locale, action arguments and primary layout used by
	 * every method here.
	 */
	protected ActionEnv m_env = null;
	/**
	 * Builds the smart-metadata model string that setupVisCoach passes as its third input.
	 */
	protected SmartMetaDataProcessor m_smdProcessor = null;
	/**
	 * A single engine shared by every instance; it is created lazily and only read or written
	 * inside the class-level lock in setupVisCoach.
	 */
	private static V5VisCoach m_cachedV5VisCoach = null;
	/**
	 * Static and true, so every SmartMetaDataProcessor built here gets debug on, and code that
	 * tests the flag takes its debug branch.
	 */
	protected static boolean m_debugEnabled = true; // debug setting
	
	/**
	 * Prefixes matched against the old container name in runPostProcessor; the first match decides
	 * the target text, with Chart as the fallback.
	 */
	private static final String CONTAINER_TYPE_LIST = "List";
	private static final String CONTAINER_TYPE_CROSSTAB = "Crosstab";
	private static final String CONTAINER_TYPE_CHART = "Chart";
	/**
	 * Element name of a new container that runPostProcessor returns untouched.
	 */
	private static final String CONTAINER_TYPE_VIZ = "viz";
	
	/**
	 * Child element of the action arguments; runPostProcessor fills it only when it is absent.
	 */
	private static final String ARGUMENT_TARGET = "target";
	
    /**
     * @param env
     * @cm.name <init>
     */
    public ChangeDataContainerVisCoach(ActionEnv env) {

		m_env = env;
        // The debug setting is read from the static flag at construction time.
        m_smdProcessor = new SmartMetaDataProcessor(m_debugEnabled);
    }

    /**
     * @param reportDoc
     * @param selectedDataContainer
     * @param actionArgs
     * @cm.name updateContainer
     */
    public void updateContainer(Document reportDoc, V5DataContainer selectedDataContainer, Element actionArgs) {
    	
    	// Any viscoach mode other than 1 makes this a no-op.
    	if (m_env.getViscoachMode() != 1) 
    		return;

    	try {
    		VisCoachInitializationInfo v5VisCoachInfo = setupVisCoach(reportDoc, selectedDataContainer, actionArgs);

            String resolvedTemplate = null;
            String templateID = actionArgs.elementText("templateId");
            String variationID = actionArgs.elementText("variationId");

            // If both ids are absent, the engine picks the best resolved variation. If a template
            // id is given with no or an empty variation id, the first variation listed for that
            // template is used; an empty list leaves resolvedTemplate null and the report
            // unchanged. If both ids are present, that exact pair is resolved.
            if ((templateID == null) && (variationID == null)) {
                resolvedTemplate = v5VisCoachInfo.v5VisCoach.getBestResolvedVariation(v5VisCoachInfo.handle, v5VisCoachInfo.outputManager, m_env.getProductLocale());
            } else if ((variationID == null) || variationID.equals("")) {
                List<variationMatchRec> variations = v5VisCoachInfo.v5VisCoach.getTemplateVariations(v5VisCoachInfo.handle, v5VisCoachInfo.outputManager, templateID, m_env.getProductLocale());
                if (!variations.isEmpty()) {
                    resolvedTemplate = v5VisCoachInfo.v5VisCoach.resolveTemplate(v5VisCoachInfo.handle, v5VisCoachInfo.outputManager, templateID, variations.get(0).variationId);
                }
            } else {
                resolvedTemplate = v5VisCoachInfo.v5VisCoach.resolveTemplate(v5VisCoachInfo.handle, v5VisCoachInfo.outputManager, templateID, variationID);
            }
    		// Post-processing runs before the swap, so the name, target and layout are already on
    		// the new spec when it replaces the report root.
    		resolvedTemplate = runPostProcessor(selectedDataContainer, resolvedTemplate);
    		replaceDocument(reportDoc, resolvedTemplate);
		} catch (Exception ex) {
			RAPLogger.error(ex, ChangeDataContainerVisCoach.class);
		}
    }
    
    /**
     * Runs a post processor on the resolved template to make sure that the
     * data container is specified properly in the action args
     *
     * @param selectedDataContainer The original selected data container
     * @param resolvedTemplate The resolved template output by VCv5
     * @return The output XML for the template that was set
     * @throws DocumentException
     * @throws ActionException
     */
    protected String runPostProcessor(V5DataContainer selectedDataContainer, String resolvedTemplate) throws DocumentException, ActionException {
    	
    	
    	// A null template passes straight through, and replaceDocument then does nothing.
    	if (resolvedTemplate == null)
    		return null;
    	
    	// Get an instance of the new target
                
        Document doc = DocumentHelper.parseText(resolvedTemplate);
        
        if(doc != null) {
	        
	        	// The original container is copied before anything changes, so the conversion
	        	// rules can compare the old container with the new one.
	        	Element originalChart = selectedDataContainer.getContainerElement().createCopy();
	        	// The new container is found by the action's id argument; if the resolved spec has
	        	// no match, the spec's default container is used.
	        	V5DataContainer dataContainer = V5DataContainerFactory.create(doc.getRootElement(), m_env.getActionArguments().getArgument("id"));
	        	if(dataContainer == null)
					dataContainer = V5SpecHelper.getDefaultDataContainer(doc);
	        	
	        	// if this ends up to be a viz... just put it back
	        		
	ChangeDisplayPrimaryLayout primaryLayout; 
						
    		// If no container is found, or the new one is a viz element, the engine output is
    		// returned as is, with no rules, name, target or layout applied.
    		if (dataContainer == null || dataContainer.getContainerElement().getName().equals(CONTAINER_TYPE_VIZ)) {
    			return resolvedTemplate;
    		} else {

    			Element newDataContainerElement = dataContainer.getContainerElement();

    			ChangeDisplayTypeRulesProcessor rulesProcessor = new ChangeDisplayTypeRulesProcessor(m_env);
    			rulesProcessor.applyChartConversionRules(originalChart, newDataContainerElement, true);
    			// Conversion-rule nodes are stripped after the rules have run, so they do not
    			// remain in the returned spec.
    			ChangeDisplayTypeHelper.stripConversionRulesNodes(newDataContainerElement);
	        	
	        	// set the container name
	        	String newContainerName = selectedDataContainer.getContainerElement().attributeValue("name"); 
	        	
	    		// set the type
	    		Element target = m_env.getActionArguments().getActionArgs().element(ARGUMENT_TARGET);
	    		
	    		// An existing target argument is kept. A missing one is derived case-sensitively
	    		// from the old name: List1 gives List, Crosstab2 gives Crosstab, and Pie3 or list1
	    		// fall through to Chart.
	    		if (target == null) {
	    			target = m_env.getActionArguments().getActionArgs().addElement(ARGUMENT_TARGET);
	    			
	                if (newContainerName.startsWith(CONTAINER_TYPE_LIST)) {
	                    target.setText(CONTAINER_TYPE_LIST);
	                } else if (newContainerName.startsWith(CONTAINER_TYPE_CROSSTAB)) {
	                    target.setText(CONTAINER_TYPE_CROSSTAB);
	                } else {
	                    target.setText(CONTAINER_TYPE_CHART);
	                }	
	    		}
	    		
	    		// The old container's name is carried onto the new container element, together
	    		// with the action arguments.
	    		ChangeDisplayTypeHelper.setDataContainerName(newDataContainerElement, newContainerName, m_env.getActionArguments());	    		
	    		
				// re-apply full layout to the new data container
				primaryLayout = m_env.getChangeDisplayPrimaryLayout();
				// When a primary layout is saved, replace is tried first; if it returns false,
				// save is called with the new container instead.
				if (primaryLayout != null) {
					if (!primaryLayout.replace(newDataContainerElement)) {
						primaryLayout.save(newDataContainerElement);
					}
				}
				
				// Only this branch reserializes the parsed document, so only here do the edits
				// made to it reach the caller.
				resolvedTemplate = doc.asXML();
    		}
        }
        
    	return resolvedTemplate;	
    }
    
    /**
     * Replaces the document with a new document as a string
     *
     * @param originalDocument The original orignalDocument. The entire root element will be removed and replaced with
     *                         the root element from the newDocumentAsString
     * @param newDocumentAsString The new document as a string
     */
    protected void replaceDocument(Document originalDocument, String newDocumentAsString) {

    	// Null means nothing was resolved, so the original document is kept.
    	if (newDocumentAsString == null)
    		return;
    	
        Document newDoc = null;
        try {
            newDoc = DocumentHelper.parseText(newDocumentAsString);

        } catch (DocumentException e1) {
			// A parse failure is logged and leaves newDoc null.
			RAPLogger.error(e1, ChangeDataContainerVisCoach.class);
        }

        // keep the original document when the new one could not be parsed
        if (newDoc == null)
        	return;

        // The old root is removed first because a dom4j Document holds a single root element. A
        // clone of the new root is added because the parsed root still belongs to newDoc.
        originalDocument.remove(originalDocument.getRootElement());
        originalDocument.add((Node)newDoc.getRootElement().clone());
    }

    /**
     * @param rapReport
     * @param containerInfo
     * @param container
     * @param actionArgs
     * @cm.name updateRecommendedDisplayTypes
     */
    public void updateRecommendedDisplayTypes(RAPReport rapReport, DataContainerInfo containerInfo, V5DataContainer container, Element actionArgs) {

    	if (m_env.getViscoachMode() != 1)
    		return;

    	try {
    		// Each call builds a fresh setup for the given container, and RecommenderInfo turns it
    		// into JSON display types stored on containerInfo.
    		VisCoachInitializationInfo v5VisCoachInfo = setupVisCoach(rapReport.getDOM(), container, actionArgs);
        	RecommenderInfo recInfo = new RecommenderInfo(v5VisCoachInfo.handle, v5VisCoachInfo.outputManager, v5VisCoachInfo.v5VisCoach, actionArgs, m_env.getProductLocale());    	
    		containerInfo.setRecommendedDisplayTypes(recInfo.generateJSONDisplayTypes());
		} catch (Exception ex) {
			RAPLogger.error(ex, ChangeDataContainerVisCoach.class);
		}
    }

    /**
     * @param rapReport
     * @param containerInfo
     * @param container
     * @param actionArgs
     * @cm.name updateRecommendedDisplayVariations
     */
    public void updateRecommendedDisplayVariations(RAPReport rapReport, DataContainerInfo containerInfo, V5DataContainer container, Element actionArgs) {

    	if (m_env.getViscoachMode() != 1)
    		return;
    	
		try {
    		// Same setup as updateRecommendedDisplayTypes, but the JSON stored lists display
    		// variations.
    		VisCoachInitializationInfo v5VisCoachInfo = setupVisCoach(rapReport.getDOM(), container, actionArgs);
        	RecommenderInfo recInfo = new RecommenderInfo(v5VisCoachInfo.handle, v5VisCoachInfo.outputManager, v5VisCoachInfo.v5VisCoach, actionArgs, m_env.getProductLocale());    	
        	containerInfo.setRecommendedDisplayVariations(recInfo.generateJSONDisplayVariations());
		} catch (Exception ex) {
			RAPLogger.error(ex, ChangeDataContainerVisCoach.class);
		}    	
    }

    /**
     * @param reportSpec
     * @param container
     * @param actionArgs
     * @return VisCoachInitializationInfo
     * @cm.name setupVisCoach
     */
	private VisCoachInitializationInfo setupVisCoach(Document reportSpec, V5DataContainer container, Element actionArgs) throws Exception {
		
		VisCoachInitializationInfo initInfo = new VisCoachInitializationInfo();
    	ArrayList<String> inputs = new ArrayList<String>();
    	// Input order is the whole report spec, then the container XML, then the smart-metadata
    	// model.
    	inputs.add(reportSpec.asXML());
    	
    	// This must run before the container is serialized, so that the second input reflects the
    	// prepared container.
    	container.prepareForVisCoach(m_env);
    	inputs.add(container.getContainerElement().asXML());
    	
    	String smdModel = m_smdProcessor.run(container, m_env);
    	inputs.add(smdModel);
    	
    	initInfo.inputManager = new V5InputManager(inputs, container.getID());
    	// The output manager is built on the input manager and given the product locale.
    	initInfo.outputManager = new V5OutputManager(initInfo.inputManager);
    	initInfo.outputManager.setLocale(m_env.getProductLocale());
    	
    	// the VisCoach instance is created once and shared
    	synchronized (ChangeDataContainerVisCoach.class) {
    		// The check is made under the lock, and parameters are registered before the engine is
    		// published, so no caller gets an engine without them.
    		if (m_cachedV5VisCoach == null) {
    			V5VisCoach visCoach = new V5VisCoach(V5VisCoach.createXPathRulesManager(null));
    			new VisCoachParameterRegistrationHandler().register(visCoach.getParameterFactory());
    			m_cachedV5VisCoach = visCoach;
    		}
    		initInfo.v5VisCoach = m_cachedV5VisCoach;
    	}
    	// The handle is per call: it is built outside the lock, on the shared engine, from this
    	// call's inputs.
    	initInfo.handle = initInfo.v5VisCoach.initializeFromInput(initInfo.inputManager);
    	
    	return initInfo; 
	}

}
