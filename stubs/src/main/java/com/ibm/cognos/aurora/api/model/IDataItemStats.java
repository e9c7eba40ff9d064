// Stand-in for the chart recommendation library's IDataItemStats (not served by any registry): counts over a data item's values.
package com.ibm.cognos.aurora.api.model;

public interface IDataItemStats
{
	long count();

	long distinctCount();

	boolean isNullable();
}
