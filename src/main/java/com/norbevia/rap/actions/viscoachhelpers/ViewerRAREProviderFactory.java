/*
 * Maps a vis coach mode to a new provider on each call, each built over the chart templates from
 * ChangeDisplayTypeHelper. THREE gives the extended provider, TWO the plain one, and any other
 * mode null. If loading the templates raises ActionException, it is logged and null is returned.
 */
package com.norbevia.rap.actions.viscoachhelpers;

import com.norbevia.rap.actions.v5spechelpers.ChangeDisplayTypeHelper;
import com.norbevia.rap.exceptions.ActionException;
import com.norbevia.rap.utility.RAPLogger;
import com.ibm.aurora.rare.IRAREProvider;

public class ViewerRAREProviderFactory {
	private ViewerRAREProviderFactory() {
		
	}
	
	public static IRAREProvider getRAREProvider(VisCoachModeUtil.VisCoachMode mode) {
		IRAREProvider o = null;
		try {
			// A null mode throws NullPointerException here, which the ActionException handler does
			// not catch.
			if (mode.equals(VisCoachModeUtil.VisCoachMode.THREE)) {
				o =  new ViewerRAREExtendedProvider(ChangeDisplayTypeHelper.getChartTemplates());		
			} else if (mode.equals(VisCoachModeUtil.VisCoachMode.TWO)) {			
				o =  new ViewerRAREProvider(ChangeDisplayTypeHelper.getChartTemplates());		
			}
		} catch (ActionException e) {
			RAPLogger.error(e, RecommenderInfoV2.class);
			e.printStackTrace();
		}
		return o;
	}
	
}
