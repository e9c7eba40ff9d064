/*
 * Turns dom4j report elements into wrapper objects by checking the element's local name against a
 * fixed set of container and node names. The `create` overloads and `createChildContainers` return
 * `V5DataContainer` subclasses, and `createNode` returns `V5DataContainerNode` subclasses. Any
 * name outside the recognised set gives null rather than an exception. `createChildContainers`
 * relies on that null to drop elements that carry a query reference but are not containers.
 */
package com.norbevia.rap.actions.v5spechelpers;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

public class V5DataContainerFactory
{
	public static V5DataContainer create(Element reportToModify, String layoutID)
	{
		if(layoutID != null)
		{
			// The search is scoped to the `layouts` element under the document root, so
			// `reportToModify` only serves to reach its document. The match is by the `name`
			// attribute equal to `layoutID`.
			Element dataContainer = V5X.selectSingleNode(reportToModify.getDocument().getRootElement().element("layouts"), "//V5X//CHILDATTR", "name", layoutID);
			if(dataContainer == null)
			{
				return null;
			}
			else
			{
				return create(dataContainer);
			}
		}
		else
		{
			return null;
		}
	}

	public static boolean isDataContainer(Element dataContainer)
	{
		// Decides by element name alone; the element's children and attributes are not inspected.
		if("list".equals(dataContainer.getName())
				|| "crosstab".equals(dataContainer.getName())
				|| "repeater".equals(dataContainer.getName())
				|| "repeaterTable".equals(dataContainer.getName())
				|| V5RSXChart.isChart(dataContainer.getName())
				|| "singleton".equals(dataContainer.getName())
				|| "viz".equals(dataContainer.getName()))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public static V5DataContainer create(Element dataContainer)
	{
		if("list".equals(dataContainer.getName()))
		{
			return new V5List(dataContainer);
		}
		else if("crosstab".equals(dataContainer.getName()))
		{
			return new V5Crosstab(dataContainer);
		}
		else if("repeater".equals(dataContainer.getName()))
		{
			return new V5Repeater(dataContainer);
		}
		else if("repeaterTable".equals(dataContainer.getName()))
		{
			return new V5RepeaterTable(dataContainer);
		}		
		else if("mapChart".equals(dataContainer.getName()))
		{
			// `mapChart` is tested before the general `V5RSXChart.isChart` check, so it gets
			// `V5MapChart` even if that check would also accept the name.
			return new V5MapChart(dataContainer);
		}
		else if(V5RSXChart.isChart(dataContainer.getName()))
		{
			return new V5Chart(dataContainer);
		}
		else if("singleton".equals(dataContainer.getName()))
		{
			return new V5Singleton(dataContainer);
		}
		else if("viz".equals(dataContainer.getName()))
		{
			return new V5VizChart(dataContainer);
		}
		else
		{
			// A null here is expected by `createChildContainers`, which skips such elements.
			return null;
		}

	}

	public static ArrayList<V5DataContainer> createChildContainers(Element parentElement)
	{
		ArrayList<V5DataContainer> childContainers = new ArrayList<V5DataContainer>();

		//Find every element with a refQuery. A vizDataSet stands for
		//the container it belongs to.

		List<Element> potentialChildContainers = V5X.selectNodes(parentElement,"//V5X//ANYCHILD","//V5X//ATTR_DEFINED","refQuery");

		for(Element potentialChildContainer:potentialChildContainers)
		{
			// A `vizDataSet` holds the `refQuery` itself but is not a container, so it is replaced
			// by its enclosing container before `create` is called.
			if("vizDataSet".equals(potentialChildContainer.getName()))
			{
				potentialChildContainer=V5SpecHelper.findParentContainer(potentialChildContainer);
			}
			
			V5DataContainer childContainer = V5DataContainerFactory.create(potentialChildContainer);
			if(childContainer!=null)
			{
				childContainers.add(childContainer);
			}
		}

		return childContainers;

	}

	public static V5DataContainerNode createNode(Element dataContainerNode)
	{
		// A null input gives null instead of a `NullPointerException` on `getName`.
		if(dataContainerNode==null)
		{
			return null;
		}
		
		if("listColumn".equals(dataContainerNode.getName()))
		{
			return new V5ListColumn(dataContainerNode);
		}
		else if("crosstabNodeMember".equals(dataContainerNode.getName()))
		{
			return new V5CrosstabNodeMember(dataContainerNode);
		}
		else if("defaultMeasure".equals(dataContainerNode.getName()))
		{
			return new V5CrosstabDefaultMeasure(dataContainerNode);
		}
		else
		{
			return null;
		}
	}



}
