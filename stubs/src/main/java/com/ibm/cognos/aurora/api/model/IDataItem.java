// Stand-in for the chart recommendation library's IDataItem (not served by any registry): a named column of values with properties.
package com.ibm.cognos.aurora.api.model;

import com.ibm.cognos.aurora.api.model.datatype.IDataType;
import com.ibm.cognos.aurora.api.model.value.IValue;

public interface IDataItem
{
	String getName();

	IDataType getDataType();

	IDataItemStats getStats();

	/** The named property, or null when it is not set. */
	IValue getProperty(String name);
}
