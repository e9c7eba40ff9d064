// Stand-in for the input validation library's IParameter (not served by any registry): one named input with its values.
package com.norbevia.validator.api;

public interface IParameter
{
	String name();

	String[] values();

	void setValues(String[] values);
}
