// Stand-in for the chart recommendation library's IRARE (not served by any registry): ranks classification entries for a data container
// and resolves them to properties and report specs.
package com.ibm.aurora.rare;

import com.ibm.aurora.rare.core.exception.RAREException;
import com.ibm.aurora.rare.vcv5lib.input.V5InputManager;
import com.ibm.aurora.rare.vcv5lib.output.V5OutputManager;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IRARE
{
	/** Reads the data items of the input's model; the handle stands for them in the calls below. */
	IVariationsInitializationHandle initializeHandle(V5InputManager inputManager, V5OutputManager outputManager) throws RAREException;

	/**
	 * The entries of a classification ("group", "vistype" or "visualization"), best first. An entry is kept when,
	 * for each key of the filter, one of its values is among the entry's attribute values, and, when sets are given,
	 * its "set" attribute holds one of them. Without variations, a visualization comes with its preferred
	 * assignment of data items only.
	 */
	List<IClassificationEntry> getRanked(IVariationsInitializationHandle handle, String classification, Map<String, Set<String>> filter,
		Set<String> sets, boolean includeVariations) throws RAREException;

	/** The report spec with the handle's data container replaced by the entry's chart. */
	StringBuilder resolve(IVariationsInitializationHandle handle, IClassificationEntry entry) throws RAREException;

	/** One property of a visualization entry: title, description, icon, variation, uiInfoFields or uiInfoValues (XML). */
	StringBuilder resolve(IVariationsInitializationHandle handle, IClassificationEntry entry, String property) throws RAREException;

	String serializeCLassificationEntry(IClassificationEntry entry);

	IClassificationEntry deserializeCLassificationEntry(String serializedEntry) throws RAREException;
}
