// Stand-in for the chart recommendation library's IIndividualParameterFactory (not served by any registry): creates the parameters of one type.
package com.ibm.aurora.rare;

import com.ibm.aurora.rare.core.exception.ParameterCreationException;
import com.ibm.aurora.rare.core.parameter.Parameter;

import java.util.Map;

public interface IIndividualParameterFactory
{
	Parameter createVisParameter(String name, Map<String, String> attributes) throws ParameterCreationException;
}
