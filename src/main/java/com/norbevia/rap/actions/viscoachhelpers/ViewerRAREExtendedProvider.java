/*
 * A V5 vis coach extended provider that, after the base libraries, adds a ViewerRARELibrary over
 * the chart groups element. The provider factory picks it for mode THREE.
 */
package com.norbevia.rap.actions.viscoachhelpers;

import com.ibm.aurora.rare.vcv5lib.V5VisCoachExtendedProvider;

import org.dom4j.Element;

public class ViewerRAREExtendedProvider extends V5VisCoachExtendedProvider {
	
	Element m_nRAPChartGroupsNode = null;
		
	public ViewerRAREExtendedProvider(Element nRAPChartGroupsNode) {
		super();
		m_nRAPChartGroupsNode = nRAPChartGroupsNode;			
	}

	@Override
	protected void addLibraries() throws Exception {
		super.addLibraries();

		// Added after super.addLibraries so the base libraries are registered first.
		addLibrary(new ViewerRARELibrary(m_nRAPChartGroupsNode));
	}

}
