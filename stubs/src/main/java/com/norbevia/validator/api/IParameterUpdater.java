// Stand-in for the input validation library's IParameterUpdater (not served by any registry): the inputs to verify, walked like an iterator.
package com.norbevia.validator.api;

public interface IParameterUpdater
{
	boolean hasNext();

	IParameter next();

	void reset();
}
