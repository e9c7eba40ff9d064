/*
 * Emits a script block that attaches a CNorbeviaViewerFragment to the page's viewer object and
 * copies fragment sharing settings from form fields onto it. The constructor derives the namespace
 * from cv.id once. render then opens the script tag, constructs the fragment, writes the prompt,
 * drill, authored-drill and bux settings, and closes the tag. Every emitted line addresses
 * window.oCV plus that namespace, so constructObject must run before the other writers. String
 * values from form fields and the transient spec pass through XTSExt.javascriptencode, while the
 * namespace goes through toIdentifierPart instead.
 */
package com.norbevia.viewer.view;

import com.norbevia.viewer.action.INorbeviaViewerActionResponse;
import com.norbevia.viewer.utility.IPFLogger;
import com.norbevia.viewer.utility.TransientSpec;
import com.norbevia.xts.ext.XTSExt;

import java.util.List;

import org.dom4j.Element;

public class NorbeviaViewerFragmentJavaScriptObject {
	private INorbeviaViewerActionResponse m_actionResponse = null;
	private StringBuilder m_sbOutput = null;
	/**
	 * Stays empty when no action response is given, which yields the bare window.oCV name in every
	 * emitted line.
	 */
	private String m_sNamespace = "";
	
	/**
	 * construct the class
	 * 
	 * @param actionResponse
	 * @param sbOutput
	 */
	public NorbeviaViewerFragmentJavaScriptObject( INorbeviaViewerActionResponse actionResponse, StringBuilder sbOutput) {
		m_actionResponse = actionResponse;
		m_sbOutput = sbOutput;
		
		if(m_actionResponse != null) {
			m_sNamespace = NorbeviaViewerJavaScriptObject.toIdentifierPart(m_actionResponse.getFormFieldAsString("cv.id"));//$NON-NLS-1$
		}
	}
	
	/**
	 * write the script block with the fragment object and its settings
	 */
	public void render() {
		ReportBodyGenerator.writeScriptOpeningTag(m_sbOutput, false);
		
		// Order matters: the later writers assign properties on m_viewerFragment, which fails in
		// the browser if that object has not been created first.
		constructObject();		
		renderSharedPrompts();
		renderSharedDrillEvents();
		renderSharedAuthoredDrillEvents();
		renderBUXFlag();
		
		ReportBodyGenerator.writeScriptClosingTag(m_sbOutput, false);
	}
	
	/**
	 * write the construct of CNorbeviaViewerFragment
	 * it will check if the m_sbOutput is not null then write the content into it
	 */
	public void constructObject() {
		if (m_sbOutput != null) {
			// With namespace X, this writes window.oCVX.m_viewerFragment = new
			// CNorbeviaViewerFragment(window.oCVX);
			m_sbOutput.append("window.oCV" + m_sNamespace + ".m_viewerFragment = new CNorbeviaViewerFragment(" + "window.oCV" + m_sNamespace + ");\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}
	
	/**
	 * write the shared prompt settings into the output
	 */
	public void renderSharedPrompts() {
		// Unlike the drill writers, this method dereferences m_actionResponse and m_sbOutput
		// without checking, so both must be non-null.
		String sSharePromptEvents = m_actionResponse.getFormFieldAsString("fragment.sharePromptValues");//$NON-NLS-1$
		if ("true".equals(sSharePromptEvents)){ //$NON-NLS-1$
			String sPromptChannel = m_actionResponse.getFormFieldAsString("fragment.promptChannel");//$NON-NLS-1$
			// The prefix applies only to keys built inside this block: channel A and parameter p
			// give the key PROMPTCHANNEL_Ap, while an empty channel leaves the bare parameter
			// name.
			if (sPromptChannel.length() > 0)
				sPromptChannel = "PROMPTCHANNEL_" + sPromptChannel; //$NON-NLS-1$
				
			m_sbOutput.append("window.oCV" + m_sNamespace + ".m_viewerFragment.m_bSharePromptValues = true;\n"); //$NON-NLS-1$ //$NON-NLS-2$
			m_sbOutput.append("window.oCV" + m_sNamespace + ".m_viewerFragment.m_bMatchOnParameterNameOnly = "); //$NON-NLS-1$ //$NON-NLS-2$
			if ("true".equals(m_actionResponse.getFormFieldAsString("fragment.matchOnParameterNameOnly"))){ //$NON-NLS-1$ //$NON-NLS-2$
				m_sbOutput.append("true;\n"); //$NON-NLS-1$
			} else {
				m_sbOutput.append("false;\n"); //$NON-NLS-1$
			}

			TransientSpec transientSpec = new TransientSpec(m_actionResponse);	
			// If the transient spec cannot be initialized, both lists are treated as absent, so
			// only the two boolean flags are written.
			boolean bSpecInitialized = true;
			try {
				transientSpec.initialize(m_actionResponse.getFormFieldAsString("cv.transientSpec"));//$NON-NLS-1$
			}
			catch (Exception exception) {
				IPFLogger.getInstance().error("Caught exception in renderSharedPrompts: " + exception.getMessage(),this.getClass().getName());//$NON-NLS-1$
				bSpecInitialized = false;
			}			
			@SuppressWarnings("unchecked")
			List reportParameterList = bSpecInitialized ? transientSpec.getReportParameterList() : null;
			if (reportParameterList != null) {
				int reportParameterListSize = reportParameterList.size();
				for(int index = 0; index < reportParameterListSize; index++) {
					Element reportParameter = (Element) reportParameterList.get(index);
					String sParameterName = reportParameter.attributeValue("parameterName"); //$NON-NLS-1$
					String sModelItem = reportParameter.attributeValue("modelItem"); //$NON-NLS-1$
					// Each parameter maps its channel-prefixed name to its modelItem attribute,
					// with both encoded for use inside a JavaScript string literal.
					m_sbOutput.append("window.oCV" + m_sNamespace + ".m_viewerFragment.m_reportParameters[\"" + XTSExt.javascriptencode(sPromptChannel + sParameterName) + "\"] = \"" + XTSExt.javascriptencode(sModelItem) + "\";\n");
				}
			}
			@SuppressWarnings("unchecked")
			List burstItemList = bSpecInitialized ? transientSpec.getBurstItemList() : null;
			if (burstItemList != null) {
				int burstItemListSize = burstItemList.size();
				for(int index = 0; index < burstItemListSize; index++) {
					Element burstItem = (Element) burstItemList.get(index);

					String sBurstName = burstItem.attributeValue("burstName");//$NON-NLS-1$
					String sModelItem = burstItem.attributeValue("modelItem");//$NON-NLS-1$
					m_sbOutput.append("window.oCV" + m_sNamespace + ".m_viewerFragment.m_burstItems[\"" + XTSExt.javascriptencode(sPromptChannel + sBurstName) + "\"] = \"" + XTSExt.javascriptencode(sModelItem) + "\";\n");
				}
			}
		}

		// Written whenever the channel is set, even with prompt sharing off, and without the
		// PROMPTCHANNEL_ prefix used for the parameter and burst keys.
		String sPromptChannel = m_actionResponse.getFormFieldAsString("fragment.promptChannel"); //$NON-NLS-1$
		if(!"".equals(sPromptChannel)) { //$NON-NLS-1$
			m_sbOutput.append("window.oCV" + m_sNamespace + ".m_viewerFragment.m_promptChannel = \"" + XTSExt.javascriptencode(sPromptChannel) + "\";\n"); //$NON-NLS-1$ //$NON-NLS-2$
		}			
	}
	
	/**
	 * write the shared drill event settings into the output
	 */
	public void renderSharedDrillEvents() {
		// Both guards make this method do nothing when the object was built without a response or
		// without a buffer.
		if(m_actionResponse != null && m_sbOutput != null) {
			String sShareDrillEvents = m_actionResponse.getFormFieldAsString("fragment.shareDrillEvents");//$NON-NLS-1$
			if("true".equals(sShareDrillEvents)) { //$NON-NLS-1$
				m_sbOutput.append("window.oCV" + m_sNamespace + ".m_viewerFragment.m_bShareDrillEvents = true;\n"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			// The channel is written independently of the shareDrillEvents flag.
			String sDrillChannel = m_actionResponse.getFormFieldAsString("fragment.drillChannel"); //$NON-NLS-1$
			if(!"".equals(sDrillChannel)) { //$NON-NLS-1$
				m_sbOutput.append("window.oCV" + m_sNamespace + ".m_viewerFragment.m_drillChannel = \"" + XTSExt.javascriptencode(sDrillChannel) + "\";\n"); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}
	
	/**
	 * write the shared authored drill event settings into the output
	 */
	public void renderSharedAuthoredDrillEvents() {
		if(m_actionResponse != null && m_sbOutput != null) {
			String sShareAuthoredDrillEvents = m_actionResponse.getFormFieldAsString("fragment.shareAuthoredDrillEvents");//$NON-NLS-1$
			if ("true".equals(sShareAuthoredDrillEvents)) { //$NON-NLS-1$
				m_sbOutput.append("window.oCV" + m_sNamespace + ".m_viewerFragment.m_bShareAuthoredDrillEvents = true;\n"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			
			String sAuthoredDrillChannel = m_actionResponse.getFormFieldAsString("fragment.authoredDrillChannel"); //$NON-NLS-1$
			// As with drill events, an authored drill channel is emitted even when sharing is off.
			if (!"".equals(sAuthoredDrillChannel)) { //$NON-NLS-1$
				m_sbOutput.append("window.oCV" + m_sNamespace + ".m_viewerFragment.m_authoredDrillChannel = \"" + XTSExt.javascriptencode(sAuthoredDrillChannel) + "\";\n"); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}
	
	/**
	 * if BUX flag is true then write it into the output
	 */
	public void renderBUXFlag() {
		if(m_actionResponse != null) {
			String bux = m_actionResponse.getFormFieldAsString("bux"); //$NON-NLS-1$
			if ( "true".equals(bux) ) { //$NON-NLS-1$
				// Only the exact value true sets the flag; anything else, including an empty
				// value, leaves it unwritten.
				m_sbOutput.append("window.oCV" + m_sNamespace + ".m_viewerFragment.m_bBux = true;");//$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}
}
