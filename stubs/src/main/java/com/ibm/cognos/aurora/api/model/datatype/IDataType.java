// Stand-in for the chart recommendation library's IDataType (not served by any registry): the type of a data item's values.
package com.ibm.cognos.aurora.api.model.datatype;

import com.ibm.cognos.aurora.api.model.value.IValue;

public interface IDataType
{
	BaseDataType getBaseType();

	boolean isNumeric();

	/** A new, unset value of this type. */
	IValue newValue();
}
