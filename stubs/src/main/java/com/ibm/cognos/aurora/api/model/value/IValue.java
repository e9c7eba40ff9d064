// Stand-in for the chart recommendation library's IValue (not served by any registry): one typed value of a data item or property.
package com.ibm.cognos.aurora.api.model.value;

public interface IValue
{
	/** True while no value has been set. */
	boolean isNull();

	boolean booleanValue();

	int intValue();

	/** The value as text; an unset value gives the empty string. */
	String toString();
}
