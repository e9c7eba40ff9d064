package com.norbevia.rap.actions.v5spechelpers;

import com.norbevia.rap.exceptions.ActionException;

/**
 * Implementations report through canAdd whether add applies to the given element.
 */
public interface IV5PageAdornment {

	// Can we add this content to the document.
	public boolean canAdd(org.dom4j.Element obj) throws ActionException;

	// Adds the content to the document.
	public void add(org.dom4j.Document doc, org.dom4j.Element obj, String content) throws ActionException;
}
