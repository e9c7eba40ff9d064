/*
 * A V5VisCoachProvider that adds a ViewerRARELibrary over the chart groups element once the base
 * libraries are in. The provider factory picks it for mode TWO.
 */
package com.norbevia.rap.actions.viscoachhelpers;

import com.ibm.aurora.rare.vcv5lib.V5VisCoachProvider;

import org.dom4j.Element;

public class ViewerRAREProvider extends V5VisCoachProvider {

	Element m_nRAPChartGroupsNode = null;

	public ViewerRAREProvider(Element nRAPChartGroupsNode) {
		super();
		m_nRAPChartGroupsNode = nRAPChartGroupsNode;	
	}

	@Override
	protected void addLibraries() throws Exception {
		super.addLibraries();

		addLibrary(new ViewerRARELibrary(m_nRAPChartGroupsNode));
	}

}
