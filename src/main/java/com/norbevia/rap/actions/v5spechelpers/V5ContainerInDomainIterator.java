package com.norbevia.rap.actions.v5spechelpers;

import java.util.List;
import java.util.ListIterator;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Walks the data containers of layout elements. A container covering several domains is returned
 * once per domain, and it is the same object each time.
 */
public class V5ContainerInDomainIterator {
	private List<Element> m_layoutElementList = null;
	private ListIterator m_layoutElementListIterator = null;
	private V5DataContainer m_currentContainer = null;

	/**
	*Constructor
	*@param report The document that contains the layout elements.
	*@param queryName the queryname of the domain to iterator over.
	*/
	public V5ContainerInDomainIterator(Document report, String queryName) {
		m_layoutElementList = V5SpecHelper.getLayoutComponentsByQuery(report.getRootElement(), queryName);
		// With a null list the iterator stays null, and hasNext, next and resetIterator must not
		// be called.
		if(m_layoutElementList != null) {
			m_layoutElementListIterator = m_layoutElementList.listIterator();
		}
	}

	/**
	*Constructor
	*@param layoutContainerElementList The list of layout elements to iterator over.
	*/
	public V5ContainerInDomainIterator(List<Element> layoutContainerElementList) {
		m_layoutElementList = layoutContainerElementList;
		if(m_layoutElementList != null) {
			m_layoutElementListIterator = m_layoutElementList.listIterator();
		}
	}

	/** Resets the list Iterator. The next() method will return the first element in the domain. */
	public void resetIterator() {
		m_layoutElementListIterator = m_layoutElementList.listIterator();
		m_currentContainer = null;
	}

	/**Returns the first element in the domain.*/
	public V5DataContainer first() {
		resetIterator();
		return next();
	}

	/**
	 * Returns true if the domain has more elements
	 * @return boolean true if the domain has more elements
	 */
	public boolean hasNext() {
		// hasNext can be true while next returns null, when every remaining element yields no
		// container.
		return m_layoutElementListIterator.hasNext() || (m_currentContainer != null && m_currentContainer.hasNextDomain());
	}

	/**
	 * Returns the next element in the domain
	 * @return V5DataContainer
	 **/
	public V5DataContainer next() {
		// Advancing the domain changes the previously returned container in place.
		if(m_currentContainer != null && m_currentContainer.focusNextDomain()) {
			return m_currentContainer;
		}
		else {
			// Elements for which the factory returns null are skipped.
			while(m_layoutElementListIterator.hasNext()) {
				m_currentContainer = V5DataContainerFactory.create((Element)m_layoutElementListIterator.next());
				if(m_currentContainer != null) {
					return m_currentContainer;
				}
			}
			return null;
		}
	}
}
