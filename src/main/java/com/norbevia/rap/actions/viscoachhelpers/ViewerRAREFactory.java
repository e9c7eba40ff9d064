/*
 * A V5VisCoachProvider that registers a ViewerRARELibrary over the chart groups element after the
 * base libraries, built the same way as ViewerRAREProvider.
 */
package com.norbevia.rap.actions.viscoachhelpers;

import com.ibm.aurora.rare.vcv5lib.V5VisCoachProvider;

import org.dom4j.Element;

public class ViewerRAREFactory extends V5VisCoachProvider {
	Element m_nRAPChartGroupsNode = null;
	
	public ViewerRAREFactory(Element nRAPChartGroupsNode) {
		m_nRAPChartGroupsNode = nRAPChartGroupsNode;		
	}

	@Override
	protected void addLibraries() throws Exception {
		super.addLibraries();

		addLibrary(new ViewerRARELibrary(m_nRAPChartGroupsNode));
	}	
}
