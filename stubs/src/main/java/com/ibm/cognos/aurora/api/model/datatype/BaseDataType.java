// Stand-in for the chart recommendation library's BaseDataType (not served by any registry): the base kinds of data item types.
package com.ibm.cognos.aurora.api.model.datatype;

public enum BaseDataType
{
	DOUBLE, STRING
}
