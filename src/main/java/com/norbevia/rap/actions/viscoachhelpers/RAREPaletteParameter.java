package com.norbevia.rap.actions.viscoachhelpers;

import com.ibm.aurora.rare.core.exception.ParameterCreationException;
import com.ibm.aurora.rare.core.parameter.Parameter;
import com.ibm.aurora.rare.core.parameter.interfaces.IValueParameter;

import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Represents a Palette Parameter wrapper for the RARE Param framework
 * 
 * <p>The parameter name is the chart template name. Its value is a copy of the palette found in that chart template
 * under the chart groups node, for example:
 * 
 *   <v2_linePalette name="Blue">
 *   	<color>#4480B0</color>
 *   </v2_linePalette>
 *   
 * The shift attribute rotates the solid palette entries: shift=1 moves the first entry to the end, so the 2nd entry comes first.
 * </p>
 */
public class RAREPaletteParameter extends Parameter implements IValueParameter
{
    public static final String type = "V5palette";
    private String _chartTypeName;
    private final Element _RAPChartGroupsNode;
    private int _shift=0;
    
    public RAREPaletteParameter(String name, Map<String, String> attributes, Element nRAPChartGroupsNode) throws ParameterCreationException
    {
    	super(name);
    	_RAPChartGroupsNode = nRAPChartGroupsNode;
    	String chartType = getName();
        if (chartType != null)
        {
            _chartTypeName = chartType;
        }
        else
        {
        	// The name is the chart template name; without it no palette can be looked up.
        	throw new ParameterCreationException("RAPChartType attribute is missing", getName()); 
    	}
        
        if (attributes.containsKey("shift"))
        {
            // A shift value that is not an integer throws NumberFormatException.
            _shift = Integer.valueOf(attributes.get("shift"));
        }
    }
    
    public RAREPaletteParameter(RAREPaletteParameter parameter)
    {
        super(parameter);
        this._chartTypeName = parameter._chartTypeName;
        this._RAPChartGroupsNode = parameter._RAPChartGroupsNode;
        this._shift = parameter._shift;
    }

    @Override
    public String valueToString()
    {
    	// Only the first palette in document order is used, and the template name is placed inside
    	// single quotes as given.
    	Node paletteNode = _RAPChartGroupsNode.selectSingleNode("xmlFragment/chartTemplate[@name = '"+ _chartTypeName +"']/*/descendant::*[name() = 'v2_solidPalette' or name() = 'v2_linePalette' or name() = 'v2_pointPalette' or name() = 'chartPalette']");
    	if( paletteNode == null )
    	{
    		return null;
    	}
    	// The palette is cloned so that detaching the colour-by-value node and rotating entries
    	// leave the chart groups tree unchanged.
    	Node copiedPaletteNode = (Node)paletteNode.clone();
        //Remove color by value
        Node pointColor = copiedPaletteNode.selectSingleNode("v2_pointColorByValue");
        if( pointColor != null)
            pointColor.detach();
        if( _shift != 0)
        {//Rotate palette elements
            Element v2_solidPaletteEntries = (Element)copiedPaletteNode.selectSingleNode("v2_solidPaletteEntries");
            List<Element> elements = v2_solidPaletteEntries.elements();
            // Each pass moves the first entry to the end; shift=2 turns [A,B,C] into [C,A,B]. A
            // negative shift rotates nothing. A non-zero shift requires a v2_solidPaletteEntries
            // child. dom4j's elements() list is live, so editing it reorders the element.
            for( int i = 0; i < _shift; i++)
            {
                Element firstElement = elements.get(0);
                elements.remove( 0 );
                elements.add( firstElement );
            }            
        }
    	return copiedPaletteNode.asXML();
    }
    
    @Override
    protected Parameter copyImpl() throws ParameterCreationException
    {
    	RAREPaletteParameter copy = new RAREPaletteParameter(this);
        return copy;
    }    
}
