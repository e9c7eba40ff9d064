// Stand-in for the chart recommendation library's visualization coach IIndividualParameterFactory (not served by any registry): creates the parameters of one type.
package com.ibm.aurora.visCoach.core.parameter.parameterFactory;

import com.ibm.aurora.visCoach.core.parameter.VisCoachParameterCreationException;
import com.ibm.aurora.visCoach.core.parameter.VisParameter;

import java.util.Map;

public interface IIndividualParameterFactory
{
	VisParameter createVisParameter(String name, Map<String, String> arguments) throws VisCoachParameterCreationException;
}
