package com.norbevia.viewer.model;

import com.norbevia.developer.schemas.bibus._3.BoundRangeParmValueItem;
import com.norbevia.developer.schemas.bibus._3.HierarchicalParmValueItem;
import com.norbevia.developer.schemas.bibus._3.ParameterValue;
import com.norbevia.developer.schemas.bibus._3.ParmValueItem;
import com.norbevia.developer.schemas.bibus._3.SimpleParmValueItem;
import com.norbevia.developer.schemas.bibus._3.UnboundedEndRangeParmValueItem;
import com.norbevia.developer.schemas.bibus._3.UnboundedStartRangeParmValueItem;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.marshallers.ParameterValuesMarshaller;
import com.norbevia.viewer.utility.XMLUtility;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Holds parameter values keyed by parameter name. Reads through getParameterValues, toArray,
 * getCredentialParameters and hasNonCredentialParameters also drop every name queued by
 * addParametersToClear.
 */
public class ParameterValueManager
{

	/** Internal storage of ParameterValue objects.  
	 *  Keys are parameter names, values are ParameterValue objects. 
	 */
	private HashMap m_parameterValues;
	
	/** List of cascading parameters whose values are removed from m_parameterValues
	 *  whenever the parameter values are retrieved.
	 */
	private ArrayList<String> m_cascadingPromptParametersToClear;

	/** Map of Report-as-Prompt (RAP) parameter updates. This is similar to <code>m_parameterValues</code>, 
	 *  but if a value is null, the it represents a parameter that is no longer a RAP and should be deleted from 
	 *  <code>m_parameterValues</code> before sending the next report request. Otherwise it represents a new or updated RAP.
	 */
	private HashMap<String, String> m_RAPParameterUpdateMap = new HashMap<String, String>();

	/** Default constructor
	 */	
	public ParameterValueManager()
	{
		m_parameterValues = new HashMap();
		m_cascadingPromptParametersToClear = new ArrayList<String>();
	}

	/** 
     * Supports adding a parameter value string specification
     * @param sName value name.  Strips p_ if included
     * @param sValue value or select choices "<selectChoices>...</selectChoices>"
     * @throws NorbeviaViewerException if the value or select choices is in the incorrect format
	 */
	public void addParameterValue(String sName, String sValue) throws NorbeviaViewerException
	{
		// Only a leading "p_" is removed, once: "p_Year" becomes "Year", and "p_p_Year" becomes
		// "p_Year". A null name or value throws NullPointerException here or on the next check.
		if (sName.startsWith("p_"))
		{
			sName = sName.substring(2, sName.length());
		}
			
		// Only a value that starts with "<selectChoices" is parsed as XML. Any other string,
		// including one with leading whitespace, is stored as a single simple value.
		if (sValue.startsWith("<selectChoices"))
		{
			try
			{
				processSelectChoices(sName, sValue);
			}
			catch (Exception ex)
			{
				// Callers see one exception type whether parsing or reflection failed. The cause
				// keeps the original error.
				NorbeviaViewerException norbeviaViewerException = new NorbeviaViewerException(null, ex.getMessage(), ex);
				throw norbeviaViewerException;
			}
		}
		else
		{
			addSimpleParmValueItem(sName, sValue);
		}
	}

	/**
	 * A leading "cp_" is removed, so "cp_Region" queues "Region". Names are never taken off this
	 * list, so a value later added under a queued name is dropped again on every retrieval.
	 * Duplicates are kept.
	 */
	public void addParametersToClear(String sName)
	{
		if (sName.startsWith("cp_"))
			sName = sName.substring(3, sName.length());
		m_cascadingPromptParametersToClear.add(sName);
	}
	
    /** 
     * Adds a simple SimpleParmValueItem from the specified name and value strings
     * @param sName parameter name
     * @param sValue selected value
	 */
	public void addSimpleParmValueItem(String sName, String sValue)
	{
		addSimpleParmValueItem(sName, sValue, sValue);
	}	
	
    /** 
     * Adds a simple SimpleParmValueItem from the specified name and value strings
     * @param sName parameter name
	 * @param sDisplayValue display string of the parameter value
	 * @param sUseValue string of the parameter value that will be used in the request
     */
	public void addSimpleParmValueItem(String sName, String sDisplayValue, String sUseValue)
	{
		// The entry is created before the emptiness check. An empty display or use value still
		// registers the name, with no items.
		ParameterValue parameterValue = makeParameterValue(sName);
	
		if (sDisplayValue.length() > 0 && sUseValue.length() > 0)
		{
			SimpleParmValueItem simpleParmValueItem = new SimpleParmValueItem();
			// Simple values from this path are always inclusive.
			simpleParmValueItem.setInclusive(true);
			simpleParmValueItem.setDisplay(sDisplayValue);
			simpleParmValueItem.setUse(sUseValue);
	
			addParmValueItems(parameterValue, new ParmValueItem[]{simpleParmValueItem});
		}
	}
	
    /** 
     * Returns an existing ParameterValue or creates a new empty one and stores it in the internal hashMap
     * @param sName parameter name
     * @return the existing or newly created ParameterValue
	 */
	public ParameterValue makeParameterValue(String sName)
	{
		// Does a parameter value with the same name already exist? 
		ParameterValue parameterValue = getParameterValue(sName);

		// No, so create it.
		if (parameterValue == null)
		{
			parameterValue = new ParameterValue();
			parameterValue.setName(sName);
			// Starts with an empty array so later additions append to it.
			parameterValue.setValue(new ParmValueItem[0]);
				
			// Add it to this ParameterValueManager.
			m_parameterValues.put(sName, parameterValue);
		}
			
		return parameterValue;
	}
		
    /** 
     * Puts the array of ParmValueItems into the ParameterValue.  If the ParameterValue already 
     * has an array of ParmValueItems it will append the new ones to those, rather than overwriting 
     * @param parameterValue the parameter to add or update
     * @param appendParmValueItems the new parameter value items to add to the ParameterValue
	 */
	public void addParmValueItems(ParameterValue parameterValue, ParmValueItem[] appendParmValueItems)
	{
		ParmValueItem[] parmValueItems = null;

		ParmValueItem[] currentParmValueItems = parameterValue.getValue();
		
		if (currentParmValueItems != null)
		{
			// Existing items come first and new ones follow: 2 existing plus 3 new gives 5, with
			// the new items at indexes 2 to 4.
			parmValueItems = new ParmValueItem[currentParmValueItems.length + appendParmValueItems.length];

			System.arraycopy(currentParmValueItems, 0, parmValueItems, 0, currentParmValueItems.length);
			System.arraycopy(appendParmValueItems, 0, parmValueItems, currentParmValueItems.length, appendParmValueItems.length);
		}
		else
		{
			// With no current items, the caller's array itself is stored. Later writes to that
			// array change this parameter.
			parmValueItems = appendParmValueItems;
		}

		parameterValue.setValue(parmValueItems);		
	}	
		
    /** 
     * Returns an existing ParameterValue from the parameterValues Map.
     * @param sName parameter name
     * @return if the name exists, otherwise null
	 */
	public ParameterValue getParameterValue(String sName)
	{
			return (ParameterValue)m_parameterValues.get(sName);
	}

    /** 
     * Returns parameterValues Map.  This will clear out any cascading parameters that have potentially
     * been clicked on in the tree.
     * @return HashMap  
	 */
	public HashMap getParameterValues() 
	{
		// This clears out any cascading parameters that have potentially been clicked on in the tree.
		Iterator paramsToRemove = m_cascadingPromptParametersToClear.iterator();
		while (paramsToRemove.hasNext())
		{
			String paramName = (String)paramsToRemove.next();
			if (m_parameterValues.containsKey(paramName))
			{
				m_parameterValues.remove(paramName);
			}
		}
		// This returns the live map, not a copy. Changes made by the caller change this manager.
		return m_parameterValues;
	}

    /** 
     * Returns an ParameterValue array of the parameters in m_parameterValues HashMap
     * @return ParameterValue[] 
	 */
	public ParameterValue[] toArray() 
	{
		// Goes through getParameterValues so queued cascading names are removed first. Array order
		// follows HashMap iteration, not insertion order.
		HashMap parameterValuesMap = getParameterValues();
		
		int iLength = parameterValuesMap.size();
		ParameterValue[] parameterValues = new ParameterValue[iLength];
		
		Iterator parameterValuesIterator = parameterValuesMap.values().iterator();
		
		for (int iCurrentParameterIndex = 0; iCurrentParameterIndex < iLength; iCurrentParameterIndex++)
		{
			ParameterValue parameterValue = (ParameterValue)parameterValuesIterator.next(); 
			
			parameterValues[iCurrentParameterIndex] = parameterValue;
		}

		return parameterValues;
	}	
	
	private void processSelectChoices(String sName, String sValue) throws NorbeviaViewerException
	{
		try
		{
			org.dom4j.Document document = XMLUtility.createXMLDocument(sValue);
			Element selectChoices = document.getRootElement();
			
			List selectChoicesList = selectChoices.elements();
			
			int iNumberOfSelectChoicesNodes = selectChoicesList.size();
			
			// The entry is created before any choice is read. If a choice fails, the name stays
			// registered with whatever items it had before, possibly none.
			ParameterValue parameterValue = makeParameterValue(sName);

			ParmValueItem[] parmValueItems = new ParmValueItem[iNumberOfSelectChoicesNodes];
			
			for (int iIndex = 0; iIndex < iNumberOfSelectChoicesNodes; iIndex++)
			{
				Element selectChoice = (Element)selectChoicesList.get(iIndex);
				
				String sParmValueItemType = selectChoice.getName();
				
				String sFirstChar = sParmValueItemType.substring(0, 1);
				
				String sUpperCaseChar = sFirstChar.toUpperCase();
				
				// Each choice element is handled by the matching public load<ElementName> method.
				String sMethodName = "load" + sParmValueItemType.replaceFirst(sFirstChar, sUpperCaseChar);
				
				try
				{
					// getMethod finds only public methods. Each load method must therefore stay
					// public, take exactly one Element and keep its name in step with the element
					// it handles. An unknown element name fails with NoSuchMethodException.
					Method method = getClass().getMethod(sMethodName, new Class[]{Element.class});
					
					parmValueItems[iIndex] = (ParmValueItem)method.invoke(this, new Object[]{selectChoice});
				}
				catch (Exception exception)
				{
					parmValueItems[iIndex] = null;
					NorbeviaViewerException norbeviaViewerException = new NorbeviaViewerException(null, exception.getMessage(), exception);
					// One bad choice aborts the whole list, and none of its items are added.
					throw norbeviaViewerException;
				}
			}
			
			// Now add the new ParmValueItem array to the parameterValues object, either as a new addition to the array,
			// or into a new array.
			addParmValueItems(parameterValue, parmValueItems);
		}
		catch (Exception ex)
		{
			NorbeviaViewerException norbeviaViewerException = new NorbeviaViewerException (null, ex.getMessage(), ex);
			throw norbeviaViewerException;
		}
	}
	
	public ParmValueItem loadSelectOption(Element selectOption)
	{
		SimpleParmValueItem simpleParmValueItem = new SimpleParmValueItem();
		
		// An element without attributes yields an item with no use value, no display value and no
		// inclusive flag set.
		if (selectOption.attributeCount() > 0)
		{
			// The presence of nullUse, whatever its value, gives a null use value, and useValue is
			// then ignored.
			if (selectOption.attribute("nullUse") != null)
			{
				simpleParmValueItem.setUse(null);
			}
			else
			{
				simpleParmValueItem.setUse(selectOption.attributeValue("useValue"));
			}
			simpleParmValueItem.setDisplay(selectOption.attributeValue("displayValue"));
			simpleParmValueItem.setInclusive(true);
		}
		
		return simpleParmValueItem;
	}

	public ParmValueItem loadSelectBoundRange(Element selectBoundRange)
	{
		BoundRangeParmValueItem boundRangeParmValueItem = new BoundRangeParmValueItem();

		boundRangeParmValueItem.setInclusive(true);
		
		// A missing start or end element leaves that bound unset rather than failing.
		Element startRange = selectBoundRange.element("start");
		if (startRange != null)
		{
			boundRangeParmValueItem.setStart((SimpleParmValueItem)loadSelectOption(startRange));
		}
		
		Element endRange = selectBoundRange.element("end");
		if (endRange != null)
		{
			boundRangeParmValueItem.setEnd((SimpleParmValueItem)loadSelectOption(endRange));
		}
		
		return boundRangeParmValueItem;
	}


	public ParmValueItem loadSelectUnboundedEndRange(Element selectUnboundedEndRange)
	{
		UnboundedEndRangeParmValueItem unboundedEndRangeParmValueItem = new UnboundedEndRangeParmValueItem();

		unboundedEndRangeParmValueItem.setInclusive(true);
		
		Element startRange = selectUnboundedEndRange.element("start");
		if (startRange != null)
		{
			unboundedEndRangeParmValueItem.setStart((SimpleParmValueItem)loadSelectOption(startRange));
		}
		
		return unboundedEndRangeParmValueItem;
	}

	
	public ParmValueItem loadSelectUnboundedStartRange(Element selectUnboundedStartRange)
	{
		UnboundedStartRangeParmValueItem unboundedStartRangeParmValueItem = new UnboundedStartRangeParmValueItem();
			
		unboundedStartRangeParmValueItem.setInclusive(true);
		
		Element endRange = selectUnboundedStartRange.element("end");
		if (endRange != null)
		{
			unboundedStartRangeParmValueItem.setEnd((SimpleParmValueItem)loadSelectOption(endRange));
		}
		
		return unboundedStartRangeParmValueItem;
	}


	public ParmValueItem loadSelectTreeOption(Element selectTreeOption)
	{
		HierarchicalParmValueItem hierarchicalParmValueItem = new HierarchicalParmValueItem();
		
		hierarchicalParmValueItem.setInclusive(true);
		// The node's own attributes give its value. Only direct selectTreeOption children become
		// sub-nodes, each loaded recursively, so depth follows the XML nesting.
		hierarchicalParmValueItem.setValue((SimpleParmValueItem)loadSelectOption(selectTreeOption));

		List subNodesList = selectTreeOption.elements("selectTreeOption");
		// An empty child list sets an empty subNodes array on a leaf.
		if (subNodesList != null)
		{
			int iListSize = subNodesList.size();
			HierarchicalParmValueItem[] subNodes = new HierarchicalParmValueItem[iListSize];
			
			for (int iIndex = 0; iIndex < iListSize; iIndex++)
			{
				Element selectTreeOptionSubNode = (Element)subNodesList.get(iIndex);
				subNodes[iIndex] = (HierarchicalParmValueItem)loadSelectTreeOption(selectTreeOptionSubNode);
			}
			
			hierarchicalParmValueItem.setSubNodes(subNodes);
		}
		
		return hierarchicalParmValueItem;
	}


	/**
	 * Merges into the current values and appends to existing names. Use setParameterValues to
	 * replace instead.
	 */
	public void addParameterValues(String sSoapSpecification) throws NorbeviaViewerException
	{		
		ParameterValue[] parameterValues = parseXMLSpecification(sSoapSpecification);
		if (parameterValues != null)
		{
			addParameterValues(parameterValues);
		}
	}	
	
	public void addParametersValues(Element parameters) throws NorbeviaViewerException
	{
		addParametersValues(parameters, true);
	}

	
	/**
	 * Each child element is unmarshalled on its own. With append false, names already present keep
	 * their current items.
	 */
	public void addParametersValues(Element parameters, boolean append) throws NorbeviaViewerException
	{
		List parameterValuesList = parameters.elements();
		
		int size = parameterValuesList.size();

		for (int index = 0; index < size; index++)
		{
			Element parameterValuesNode = (Element)parameterValuesList.get(index);
			
			ParameterValuesMarshaller parameterValuesMarshaller = new ParameterValuesMarshaller(null);
			
			ParameterValue[] parameterValues = parameterValuesMarshaller.unmarshall(parameterValuesNode);
			
			addParameterValues(parameterValues, append);
		}
	}
	
    /** 
     * Supports adding a soap parameterValue string specification
     * @param sSoapSpecification parameter SOAPXML element
     * @exception NorbeviaViewerException
	 */
	public void setParameterValues(String sSoapSpecification) throws NorbeviaViewerException
	{		
		// Replaces whole entries for the names in the specification. Other names are left
		// untouched.
		ParameterValue[] parameterValues = parseXMLSpecification(sSoapSpecification);
		if (parameterValues != null)
		{
			setParameterValues(parameterValues);
		}
	}

	
    /** 
     * Parses SOAP XML and add each parameterValues element into an array
     * @param sSoapSpecification parameter SOAPXML element
     * @return ParameterValue[]
     * @exception NorbeviaViewerException
	 */	
	public ParameterValue[] parseXMLSpecification(String sSoapSpecification) throws NorbeviaViewerException
	{
		try
		{
			// Embed the Biclass xml document in a root node so that the XML document parser doesn't choke.
			sSoapSpecification = "<root xmlns:bus=\"http://developer.norbevia.com/schemas/bibus/3/\" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">" + sSoapSpecification + "</root>";
		
			// The wrapper lets several sibling parameterValues elements parse as one well-formed
			// document. It also declares the bus, SOAP-ENC and xsi prefixes the fragment may use
			// without declaring them.
			Document document = XMLUtility.createXMLDocument(sSoapSpecification);
			Element rootNode = document.getRootElement();

			// A separate manager merges repeats: the same name in two elements becomes one
			// ParameterValue with both item lists concatenated. This manager is not changed.
			ParameterValueManager localCopy = new ParameterValueManager();
			
			List parameterValuesList = rootNode.elements();
			
			int size = parameterValuesList.size();

			for (int index = 0; index < size; index++)
			{
				Element parameterValuesNode = (Element)parameterValuesList.get(index);
				
				ParameterValuesMarshaller parameterValuesMarshaller = new ParameterValuesMarshaller(null);
				
				ParameterValue[] paramterValues = parameterValuesMarshaller.unmarshall(parameterValuesNode);
				
				localCopy.addParameterValues(paramterValues);
			}
			
			return localCopy.toArray();
		}
		catch (Exception ex)
		{
			// Malformed XML and unmarshalling errors all surface as NorbeviaViewerException.
			NorbeviaViewerException norbeviaViewerException = new NorbeviaViewerException(null, ex.getMessage(), ex);
			throw norbeviaViewerException;
		}
	}
	
	public void addParameterValues(ParameterValue[] parameterValues)
	{
		addParameterValues(parameterValues, true);
	}
	
    /** 
     * Supports adding multiple parameter values
     * @param parameterValues the parameter to add or update
     * @param append if false only adds a ParameterValue that does not exist already
	 */	
	public void addParameterValues(ParameterValue[] parameterValues, boolean append)
	{
		for (int index = 0; index < parameterValues.length; index++)
		{
			addParameterValue(parameterValues[index], append);
		}
	}
	
	public void setParameterValues(ParameterValue[] parameterValues)
	{
		for (int index = 0; index < parameterValues.length; index++)
		{
			setParameterValue(parameterValues[index]);
		}
	}	

	public void addParameterValue(ParameterValue parameterValue)
	{
		addParameterValue(parameterValue, true);
	}
	
    /** 
     * Adds an individual parameter value
     * @param parameterValue the parameter to add or update
     * @param append if true add ParamterValue (potentially to end of existing values)
	 */	
	public void addParameterValue(ParameterValue parameterValue, boolean append)
	{
		// With append false, an existing name keeps its items and the incoming value is ignored.
		// With append true, only its items are copied onto the stored object.
		if (m_parameterValues.containsKey(parameterValue.getName()))
		{
			if (append)
			{
				ParameterValue existingParameterValue = (ParameterValue)m_parameterValues.get(parameterValue.getName());				
				addParmValueItems(existingParameterValue, parameterValue.getValue());
			}
		}
		else
		{
			// A new name stores the caller's object itself, so later appends under that name
			// modify it.
			setParameterValue(parameterValue);
		}
	}
	
	public void removeParameterValue(String parameterName)
	{
		m_parameterValues.remove(parameterName);
	}
	
	public void setParameterValue(ParameterValue parameterValue)	
	{
		// A null value is ignored without error.
		if (parameterValue != null)
		{
			m_parameterValues.put(parameterValue.getName(), parameterValue);
		}
	}	
	
	/** 
	 * Returns any credential parameters in the ParameterValueManager's m_parameterValues hashmap
	 * @return an array of ParameterValues
	 */
	public ParameterValue[] getCredentialParameters()
	{
		// The matching ParameterValue objects are shared with this manager, not copied.
		ParameterValueManager credentialPlaceHolder = new ParameterValueManager();
		
		HashMap parameterValuesMap = getParameterValues();
	
		int length = parameterValuesMap.size();
	
		Iterator parameterValuesIterator = parameterValuesMap.values().iterator();
			
		for (int index = 0; index < length; index++)
		{
			ParameterValue parameterValue = (ParameterValue)parameterValuesIterator.next();
			String sName = parameterValue.getName();
			
			// Credential parameters are recognised only by the "credential:" name prefix.
			if (sName.startsWith("credential:"))
			{
				credentialPlaceHolder.addParameterValue(parameterValue);
			}
		}
	
		return credentialPlaceHolder.toArray();
	}
	
	
	/**
	 * Returns true if this ParameterValueManager contains any non-credential parameters.
	 * @return <code>true</code> if at least one parameter name does not start with "credential:"
	 */
	public boolean hasNonCredentialParameters()
	{
		HashMap parameterValuesMap = getParameterValues();
		
		Iterator parameterValuesIterator = parameterValuesMap.values().iterator();
		while(parameterValuesIterator.hasNext())
		{
			ParameterValue parameterValue = (ParameterValue)parameterValuesIterator.next();
			if (!parameterValue.getName().startsWith("credential:"))
				return true;	
		}
		
		return false;
	}

	/**
	 * Returns the <code>Report-as-prompt</code> update parameter map.
	 * @return the <code>m_RAPParameterUpdateMap</code>
	 */
	public HashMap<String, String> getRAPParameterUpdateMap()
	{
		// This returns the live map: callers fill it, and applyRAPParameterUpdates drains it. A
		// null value means "remove this parameter".
		return m_RAPParameterUpdateMap;
	}

	/**
	 * Returns <code>true</code> if the <code>m_RAPParameterUpdateMap</code> map contains any RAP updates.
	 * @return <code>true</code> if <code>m_RAPParameterUpdateMap</code> has more than 0 elements
	 */
	public boolean containsRAPParameterValues()
	{
		return m_RAPParameterUpdateMap.size() > 0;
	}

	/**
	 * Applies the updates stored in the map <code>m_RAPParameterUpdateMap</code> to the <code>m_parameterValues</code>
	 * map.
	 * @exception NorbeviaViewerException: If the contents of one of the parameter values strings are not in the correct 
	 * select choices format.
	 */
	public void applyRAPParameterUpdates() throws NorbeviaViewerException
	{
		try
		{
			for (Map.Entry<String, String> paramUpdate: m_RAPParameterUpdateMap.entrySet())
			{
				// Removing first makes the update a replacement. processSelectChoices would
				// otherwise append to the old items.
				removeParameterValue(paramUpdate.getKey());
				
				if (paramUpdate.getValue() != null)
					processSelectChoices(paramUpdate.getKey(), paramUpdate.getValue());
			}
			
			// The map is cleared only after every update succeeds. After a failure, earlier
			// entries are already applied but remain queued. Because removal comes first, applying
			// them again gives the same result.
			m_RAPParameterUpdateMap.clear();
		}
		catch (Exception ex)
		{
			NorbeviaViewerException norbeviaViewerException = new NorbeviaViewerException(null, ex.getMessage(), ex);
			throw norbeviaViewerException;
		}
	}

	
    /** 
	* Looks for the first occurrence of @soapenv:Body/@result/@details/@item/@parameters via xPath
    * @param soapResponse soapResponse that contains the details
	* @exception NorbeviaViewerException
	*/	
	public void addCredentialParametersFromSOAPResponse(SOAPResponse soapResponse) throws NorbeviaViewerException
	{
		if (soapResponse != null)
		{
			Element soapBody = soapResponse.getBusEnvelope().getBody();
			
			if (soapBody != null)
			{
				// Matching by local-name ignores namespace prefixes. The node returned is the
				// first item under details that has a parameters child, not the parameters element
				// itself.
				Element parametersNode = (Element)soapBody.selectSingleNode("./*/*[local-name()='result']/*[local-name()='details']/*[local-name()='item' and ./*[local-name()='parameters']]");	
				
				if (parametersNode != null)
				{
					ParameterValueManager parameterValueManager = new ParameterValueManager();
					parameterValueManager.addParametersValues(parametersNode);			
					// Only "credential:" parameters from the response are merged, appending to any
					// existing values of the same name.
					addParameterValues(parameterValueManager.getCredentialParameters());
				}
			}
		}
	}
}
