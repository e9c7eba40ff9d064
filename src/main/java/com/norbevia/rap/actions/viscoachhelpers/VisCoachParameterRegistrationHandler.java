/*
 * Registers a "V5palette" parameter factory with a ParameterFactory, so each palette parameter it
 * creates is a VisCoachPaletteParameter built from the parameter name, its arguments and the chart
 * templates element. The constructor loads that element and wraps any failure in
 * IllegalStateException, so register can only be called on a handler whose templates loaded.
 */
package com.norbevia.rap.actions.viscoachhelpers;

import com.norbevia.rap.actions.v5spechelpers.ChangeDisplayTypeHelper;
import com.ibm.aurora.visCoach.core.parameter.VisCoachParameterCreationException;
import com.ibm.aurora.visCoach.core.parameter.VisParameter;
import com.ibm.aurora.visCoach.core.parameter.parameterFactory.IIndividualParameterFactory;
import com.ibm.aurora.visCoach.core.parameter.parameterFactory.ParameterFactory;

import java.util.Map;

import org.dom4j.Element;

public class VisCoachParameterRegistrationHandler
{   
    /**
     * Loads chart templates once per instance. On failure an IllegalStateException is thrown
     * carrying the original cause.
     */
    public VisCoachParameterRegistrationHandler() 
    {
        if(_RAPChartGroupsNode == null){
        	try{
        	_RAPChartGroupsNode =  ChangeDisplayTypeHelper.getChartTemplates();
        	}catch(Exception e){
        		throw new IllegalStateException("Unable to load chart templates", e);
        	}
        }
    }   
    
    public void register(final ParameterFactory factory) {
        
        factory.checkAndRegisterIndividualParameterFactory("V5palette",
            new IIndividualParameterFactory() {  
                public VisParameter createVisParameter(final String name, final Map<String, String> arguments) throws VisCoachParameterCreationException {
                    // The field is read at each creation, not at registration, so a subclass that
                    // reassigns it changes the parameters created afterwards.
                    return new VisCoachPaletteParameter(name, arguments, _RAPChartGroupsNode);
                }
            }
        );
    }
    
    protected Element _RAPChartGroupsNode = null;
}
