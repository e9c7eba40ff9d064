// Stand-in for the chart recommendation library's IValueParameter (not served by any registry): a parameter that stands for a text value.
package com.ibm.aurora.rare.core.parameter.interfaces;

public interface IValueParameter
{
	String valueToString();
}
