/*
 * Collects link tags and script references for a page fragment in insertion order, keeping
 * duplicates; the getters return the live lists, so changes callers make to them alter this state.
 */
package com.norbevia.viewer.model.fragments;

import com.norbevia.viewer.utility.UrlType;

import java.util.ArrayList;

public class FragmentState {
	private ArrayList<UrlType> m_linkTags;
	private ArrayList<String> m_scriptHref;

	public FragmentState() {
		m_linkTags = new ArrayList<UrlType>();
		m_scriptHref = new ArrayList<String>();
	}

	public void addLinkTag(UrlType urlType)
	{
		m_linkTags.add(urlType);
	}
	
	public ArrayList<UrlType> getLinkTags() {
		return m_linkTags;
	}
	
	public void addScriptHref(String href) {
		m_scriptHref.add(href);
	}

	public ArrayList<String> getScriptHrefs() {
		return m_scriptHref;
	}

}
