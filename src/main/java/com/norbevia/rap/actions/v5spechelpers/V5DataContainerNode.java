/*
 * Wraps one layout element of a data container so that header styles, fact cell styles and
 * conditional styles can be read and written through a shared interface. Subclasses locate the
 * concrete parent elements. The shared code here treats a style set as up to two children of that
 * parent, `conditionalStyles` and `conditionalStyleRefs`. Reading these from one node and writing
 * them to another copies the styling.
 */
package com.norbevia.rap.actions.v5spechelpers;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

public abstract class V5DataContainerNode
{
	private Element nodeElement;
	
	public V5DataContainerNode(Element nodeElement)
	{
		this.nodeElement=nodeElement;
	}
	
	public Element getNodeElement()
	{
		return nodeElement;
	}
	
	public abstract Element getHeaderStyle();
	public abstract Element getFactCellStyle();
	public abstract void setHeaderStyle(String style);
	public abstract void setFactCellStyle(String style);
	public abstract String getDataItemName();
	public abstract Element getConditonalStylesParent();
	/**
	 * The private reader below passes false, and `setFactCellConditionalStyles` passes true.
	 */
	public abstract Element getFactCellConditonalStylesParent(boolean createIfMissingOnly);
	
	private Element getFactCellConditonalStylesParent()
	{
		return getFactCellConditonalStylesParent(false);
	}

	public List<Element> getConditionaStyles()
	{
		return getConditionaStylesAndRefs(getConditonalStylesParent());
	}

	public List<Element> getFactCellConditionalStyles()
	{
		return getConditionaStylesAndRefs(getFactCellConditonalStylesParent());
	}

	/**
	 * Returns null when there is no parent, otherwise a list of zero to two elements, with
	 * `conditionalStyles` ahead of `conditionalStyleRefs`.
	 */
	private List<Element> getConditionaStylesAndRefs(Element parent)
	{
		if(parent == null)
		{
			return null;
		}
		
		List<Element> styles = new ArrayList<Element>();

		Element conditionalStyles = parent.element("conditionalStyles");
		if(conditionalStyles != null)
		{
			styles.add(conditionalStyles);
		}

		Element conditionalStyleRefs = parent.element("conditionalStyleRefs");
		if(conditionalStyleRefs != null)
		{
			styles.add(conditionalStyleRefs);
		}

		return styles;

	}

	public void setConditionalStyles(List<Element>conditionalStyles)
	{
		setConditionalStylesAndRefs(getConditonalStylesParent(),conditionalStyles);
	}
	
	public void setFactCellConditionalStyles(List<Element>conditionalStyles)
	{
		setConditionalStylesAndRefs(getFactCellConditonalStylesParent(true),conditionalStyles);
	}

	
	/**
	 * A null or empty list, or a null parent, leaves existing styles untouched, so an empty list
	 * cannot be used to clear styles. Otherwise both old children are detached before the new ones
	 * are added, so styles never accumulate.
	 */
	public void setConditionalStylesAndRefs(Element parent, List<Element>conditionalStyles)
	{
		if(conditionalStyles==null 
				|| conditionalStyles.size()==0
				|| parent==null)
		{
			return;
		}
		else
		{
			Element old = parent.element("conditionalStyleRefs");
			if(old!=null)
			{
				old.detach();
			}

			old = parent.element("conditionalStyles");
			if(old!=null)
			{
				old.detach();
			}

			for(Element style : conditionalStyles)
			{
				// Each element is copied, so the source elements stay attached where they are and
				// the same list can be applied to several nodes.
				parent.add(style.createCopy());
			}
		}
	}
	
	
	public boolean isRenamed()
	{
		return false;
	}
	
	public Element getHeaderTextItem()
	{
		return null;
	}
	
}
