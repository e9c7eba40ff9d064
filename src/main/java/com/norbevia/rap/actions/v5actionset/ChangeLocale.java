/*
 * Applies the base action, then updates the locale-based query filters under the report root for
 * the environment's locale.
 */
package com.norbevia.rap.actions.v5actionset;

import com.norbevia.rap.actions.BaseAction;
import com.norbevia.rap.actions.v5spechelpers.V5QueryFilters;
import com.norbevia.rap.exceptions.ActionException;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * @cm.name com.norbevia.rap.actions.v5actionset.ChangeLocale
 */

public class ChangeLocale extends BaseAction {

	@Override
	public void apply(Document reportToModify, Element actionArgs) throws ActionException {
		// Base processing runs first, and the filter pass follows it.
		super.apply(reportToModify, actionArgs);

		//update the locale for the filters
		V5QueryFilters.updateLocaleBasedFilters(this.getEnv().getLocale(), reportToModify.getRootElement());
	}

	
}
