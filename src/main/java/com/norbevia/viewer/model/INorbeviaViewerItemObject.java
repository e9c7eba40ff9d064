package com.norbevia.viewer.model;

/**
 * This interface represents an object item
 */
public interface INorbeviaViewerItemObject {
	String getName();

	/**
	 * An array is returned, so one name can carry several values.
	 */
	String[] getValue();
}
