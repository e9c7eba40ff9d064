package com.norbevia.viewer.model;

import com.norbevia.ccs.content.RDSSchema;
import com.norbevia.developer.schemas.bibus._3.BoundRangeParmValueItem;
import com.norbevia.developer.schemas.bibus._3.ParameterValue;
import com.norbevia.developer.schemas.bibus._3.ParmValueItem;
import com.norbevia.developer.schemas.bibus._3.SimpleParmValueItem;
import com.norbevia.developer.schemas.bibus._3.UnboundedEndRangeParmValueItem;
import com.norbevia.developer.schemas.bibus._3.UnboundedStartRangeParmValueItem;
import com.norbevia.viewer.utility.XMLUtility;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Preprocesses XML parameters send to the Go Dashboard viewer
 * to represent a prompt page answer value
 * 
 */
public class GoDashboardPreprocessor
{
	private RDSSchema m_Schema;
	private INorbeviaViewerState m_state = null;
	
	/**
	 * Constructor. Initialize the translator with state.
	 * 
	 * @param state This is the current request state.
	 */
	public GoDashboardPreprocessor(INorbeviaViewerState state)
	{
		m_Schema = RDSSchema.getInstance();
		m_state = state;
	}
	
	/**
	 * Translates the incoming prompt answer values into an array of ParameterValue objects.
	 * 
	 * @param promptAnswers This should be in XML format.
	 * @return ParameterValue[]
	 */
	public ParameterValue[] parsePromptAnswers(String promptAnswers)
	{
		// Any failure, including a missing required element, is logged and null is returned, so
		// callers must handle null rather than an exception.
		try
		{
			// prompt answers should be in XML format at this point
			Document doc = XMLUtility.createXMLDocument(promptAnswers);
			Element eRoot = doc.getRootElement();
			// Only direct children of the root are read; if there are none, the result is a
			// zero-length array, not null.
			List<Element> promptValues = eRoot.elements(m_Schema.getPValuesQN().getName());
			Vector<ParameterValue> parameterValues = new Vector<ParameterValue>();
			
			// populate the parameter list
			for (Element promptValue : promptValues)
			{
				parameterValues.add(parsePromptValues(promptValue));
			}
			
			// convert the ParameterValue vector to array
			ParameterValue[] parameterValuesArray = new ParameterValue[parameterValues.size()];
			return parameterValues.toArray(parameterValuesArray);
		}
		catch (Exception exception)
		{
			m_state.getIPFLogger().error(exception.getMessage(), exception, this.getClass().getName());
		}
		return null;
	}
	
	/**
	 * Converts xml prompt values into ParameterValue objects
	 * 
	 * @param ePromptValue
	 * @return ParameterValue
	 */
	private ParameterValue parsePromptValues(Element ePromptValue)
	{
		ParameterValue parameterValue = new ParameterValue();
		
		Element eName = ePromptValue.element(m_Schema.getPNameQN().getName());
		// Without a name element, the parameter is returned with no name set.
		if (eName != null)
		{
			parameterValue.setName(eName.getTextTrim());
		}
		
		Element eValues = ePromptValue.element(m_Schema.getPItemValuesQN().getName());
		// The item values element is required; if it is missing, the NullPointerException is
		// caught by parsePromptAnswers.
		List items = eValues.elements(m_Schema.getPItemQN().getName());
		Iterator it = items.iterator();
		Element eItem = null;
		Element eItemValue = null;
		// The array has one slot per item element, and iCount advances even for unknown types, so
		// slots keep XML order and unknown items stay null.
		ParmValueItem[] parmValueItems = new ParmValueItem[items.size()];
		int iCount = 0;
		while (it.hasNext())
		{
			eItem = (Element) it.next();
			if (eItem.element(m_Schema.getSimplePValueQN().getName()) != null)
			{
				eItemValue = eItem.element(m_Schema.getSimplePValueQN().getName());
				parmValueItems[iCount] = parseSimpleValue(eItemValue);
			}
			else if (eItem.element(m_Schema.getRangePValueQN().getName()) != null)
			{
				eItemValue = eItem.element(m_Schema.getRangePValueQN().getName());
				Element eStart = eItemValue.element(m_Schema.getStartQN().getName());
				Element eEnd = eItemValue.element(m_Schema.getEndQN().getName());
				// A range must carry its own inclusive element; without one, the whole parse
				// fails.
				String inclusive = eItemValue.element(m_Schema.getInclusiveQN().getName()).getTextTrim();
				// Start and end give a bound range, start alone an unbounded end, and otherwise an
				// unbounded start.
				if (eStart != null && eEnd != null)
				{
					BoundRangeParmValueItem item = new BoundRangeParmValueItem();
					item.setStart(parseSimpleValue(eStart));
					item.setEnd(parseSimpleValue(eEnd));
					item.setInclusive(inclusive.equals("true") || inclusive.equals("1")); // allow both true/1
					parmValueItems[iCount] = item;
				}
				else if (eStart != null)
				{
					UnboundedEndRangeParmValueItem item = new UnboundedEndRangeParmValueItem();
					item.setStart(parseSimpleValue(eStart));
					item.setInclusive(inclusive.equals("true") || inclusive.equals("1")); // allow both true/1
					parmValueItems[iCount] = item;
				}
				else
				{
					// only an end value is given
					UnboundedStartRangeParmValueItem item = new UnboundedStartRangeParmValueItem();
					item.setEnd(parseSimpleValue(eEnd));
					item.setInclusive(inclusive.equals("true") || inclusive.equals("1")); // allow both true/1
					parmValueItems[iCount] = item;
				}
			}
			else
			{
				m_state.getIPFLogger().error("Unknown prompt type", this.getClass().getName());
			}
			
			iCount++;
		}
		
		parameterValue.setValue(parmValueItems);
		
		return parameterValue;
	}
	
	/**
	 * Converts xml values into SimpleParmValueItem objects
	 * 
	 * @param eItemValue
	 * @return SimpleParmValueItem
	 */
	private SimpleParmValueItem parseSimpleValue(Element eItemValue)
	{
		SimpleParmValueItem parmItem = new SimpleParmValueItem();
		
		// Every simple value, including each range start and end, must carry an inclusive element;
		// the check against "true" and "1" is case-sensitive.
		Element eInclusive = eItemValue.element(m_Schema.getInclusiveQN().getName());
		String inclusive = eInclusive.getTextTrim();
		
		if (inclusive.equals("true") || inclusive.equals("1")) // allow both true/1
		{
			parmItem.setInclusive(true);
		}
		else
		{
			parmItem.setInclusive(false);
		}
		
		Element eUseValue = eItemValue.element(m_Schema.getUseValueQN().getName());
		
		Attribute nill = eUseValue.attribute("nill");
		// Only nill="TRUE" exactly gives a null use value; any other value, or no attribute, keeps
		// the element text.
		if(nill != null && "TRUE".equals(nill.getValue()))
		{
			parmItem.setUse(null);
			
		}
		else
		{
			// Unlike the display value, the use value is not trimmed, so surrounding whitespace is
			// kept.
			String useValue = eUseValue.getText();
			parmItem.setUse(useValue);
		}
		
		// The display value is optional; if it is absent, display is left unset.
		if (eItemValue.element(m_Schema.getDisplayValueQN().getName()) != null)
		{
			
			String displayValue = eItemValue.element(m_Schema.getDisplayValueQN().getName()).getTextTrim();
			parmItem.setDisplay(displayValue);
		}
		return parmItem;
	}
	


	
}
