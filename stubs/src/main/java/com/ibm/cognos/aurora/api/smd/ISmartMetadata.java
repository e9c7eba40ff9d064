// Stand-in for the chart recommendation library's ISmartMetadata (not served by any registry): builds data models and decorates them with concepts.
package com.ibm.cognos.aurora.api.smd;

import com.ibm.cognos.aurora.api.model.IAssociativeModel;

import java.util.Map;
import java.util.Properties;

import org.dom4j.Document;

public interface ISmartMetadata
{
	void initialize(Properties properties);

	/** A new, empty model with a root container. */
	IAssociativeModel createModel();

	/** Refines the concepts of the model's nodes and returns the steps taken as an activities document. */
	Document decorate(IAssociativeModel model, Map<String, Object> parameters);
}
