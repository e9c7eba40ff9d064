/*
 * Turns a V5DataContainer and ActionEnv into an SMD model XML string. run rebuilds m_model through
 * SMDDataItemLoader, has SMD decorate it with the content locale, and serializes it through
 * VisCoachModelTransformer. The result is cached against the exact container and env objects.
 * m_model is replaced on every populateSMDDataContainer call and is what getModel returns.
 */
package com.norbevia.rap.actions.viscoachhelpers;

import com.norbevia.rap.actions.ActionEnv;
import com.norbevia.rap.actions.v5spechelpers.V5DataContainer;
import com.norbevia.rap.utility.RAPLogger;
import com.ibm.cognos.aurora.api.model.IAssociativeModel;
import com.ibm.cognos.aurora.api.model.IDataContainer;
import com.ibm.cognos.aurora.api.smd.ISmartMetadata;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.Document;

public class SmartMetaDataProcessor {
	protected IAssociativeModel m_model = null;

	// Used to detect changes
	protected ActionEnv m_cachedEnv = null;
	protected String m_cachedSMDModelStr = null;
	protected V5DataContainer m_cachedContainer = null;
	protected boolean m_debugEnabled = false;

	// Constructor
	public SmartMetaDataProcessor(boolean debugEnabled) {
		m_debugEnabled = debugEnabled;
		// Triggers the one-time SMD creation at construction; the returned instance is discarded.
		getSMDInst();	
	}

	// Load SMD if necessary
	public ISmartMetadata getSMDInst(){
		return SMDLoader.getSMD();
	}
	
	// returns the m_model
	public IAssociativeModel getModel() {
		return m_model;
	}
	
	// Main entry point for running SMD logic
	public String run(V5DataContainer container, ActionEnv env) {
		// if the container and env are identical to the container/env used during previous call, 
		// then no need to re-run processSMD. Just return cached smd str.
		if( m_cachedContainer == container &&
				m_cachedEnv == env &&
				m_cachedSMDModelStr != null)
			return m_cachedSMDModelStr;

		// The cache check above compares references, so a different but equal container or env
		// runs everything again, and changes made inside the same objects are not detected.
		populateSMDDataContainer(container,env);
		Map<String, Object> params = new HashMap<String, Object>(1);
		params.put("CONTENT_LOCALE_NAME", env.getLocale());
		// The returned activities document is used only for the debug dump.
		Document activities = SMDLoader.getSMD().decorate(m_model, params);
		VisCoachModelTransformer vmt = new VisCoachModelTransformer(m_model);
		String smdModelStr = vmt.process().asXML();	

		if(m_debugEnabled) { // For debug
			dump(activities.asXML(), "smdActivities.xml");
			dump(smdModelStr, "smdOutput.xml");
		}
		// The cache is updated only after a full pass, so an exception leaves the previous cached
		// values in place.
		m_cachedContainer = container;
		m_cachedEnv = env;
		m_cachedSMDModelStr = smdModelStr;
		return smdModelStr;
	}	

	/**
	 * Replaces m_model with a fresh model before loading, so each call starts from an empty model.
	 */
	public IDataContainer populateSMDDataContainer(V5DataContainer container, ActionEnv env) {
		// Create Data Container
		m_model = SMDLoader.getSMD().createModel();
		SMDDataItemLoader smdDataItemLoader = new SMDDataItemLoader(m_model, container, env);
		return smdDataItemLoader.run();		
	}

	/**
	 * Writes the string as UTF-8 to fileName relative to the working directory, overwriting any
	 * existing file. IOExceptions are logged, not thrown, and the second close in finally has no
	 * effect on an already closed writer.
	 */
	public void dump(String smdModel, String fileName) { 		
		BufferedWriter out = null;  
		try {  
			OutputStreamWriter ostream = new OutputStreamWriter(new FileOutputStream(fileName), "UTF8");
			out = new BufferedWriter(ostream);
			out.write(smdModel);  			
			out.close();  
		}  
		catch (IOException ioe){  
			RAPLogger.error(ioe, SmartMetaDataProcessor.class);
		}
		finally {
			if (out != null) {
				try {
					out.close();
				}
				catch (IOException ioe) {
					RAPLogger.error(ioe, SmartMetaDataProcessor.class);
				}
			}
		}
	}
}
