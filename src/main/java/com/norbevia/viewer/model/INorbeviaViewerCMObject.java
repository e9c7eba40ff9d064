package com.norbevia.viewer.model;

/**
 * This interface represents a content model object
 */
public interface INorbeviaViewerCMObject {
	/**
	 * The interface declares getters only, so it offers no way to change the object.
	 */
	String getObjectClass();

	String getSearchPath();

	String getStoreId();

	String getTitle();
}
