/*
 * Applies page adornments to a report document: each adornment in the array, in array order, is
 * asked whether the action arguments allow it. Each one that agrees adds itself to the document
 * using the action's locale.
 */
package com.norbevia.rap.actions.v5actionset;

import com.norbevia.rap.actions.BaseAction;
import com.norbevia.rap.actions.v5spechelpers.AnnotationAdornment;
import com.norbevia.rap.actions.v5spechelpers.IV5PageAdornment;
import com.norbevia.rap.actions.v5spechelpers.InfoBarAdornment;
import com.norbevia.rap.actions.v5spechelpers.SortIndicatorAdornment;
import com.norbevia.rap.exceptions.ActionException;

import org.dom4j.Document;
import org.dom4j.Element;

public class AddPageAdornments extends BaseAction {
	private IV5PageAdornment m_pageAdornments[] = new IV5PageAdornment[] { new InfoBarAdornment(),
			new SortIndicatorAdornment(), new AnnotationAdornment() };

	/**
	 * Replaces the default three-adornment array, which is used as given, so it must not be null
	 * or hold null entries that apply would call.
	 */
	public void setPageAdorments(IV5PageAdornment pageAdornments[]) {
		this.m_pageAdornments = pageAdornments;
	}

	public void apply(Document reportToModify, Element actionArgs) throws ActionException {
		for (int index = 0; index < m_pageAdornments.length; index++) {
			IV5PageAdornment pageAdornment = m_pageAdornments[index];
			if (pageAdornment.canAdd(actionArgs)) {
				m_pageAdornments[index].add(reportToModify, actionArgs, this.getLocale());
			}
		}
	}
}
