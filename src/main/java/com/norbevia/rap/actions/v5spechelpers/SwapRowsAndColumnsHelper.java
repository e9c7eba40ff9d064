/*
 * Copies a filtered set of attributes from one dom4j element to another, and strips empty
 * ("puffed") nodes from a chart element tree. copyAttributes first turns its name arrays into a
 * name-to-boolean map with a "default" entry, then applies that map to each source attribute.
 * puffChart runs generic removal passes over body and point containers, then removal passes chosen
 * by the chart element's name, and ends by removing measure elements that lack a refDataItem
 * attribute. Each removal builds an XPath string from V5X fragments and hands it to
 * V5SpecHelper.removeNodes or XMLUtility.selectNodes.
 */
package com.norbevia.rap.actions.v5spechelpers;

import com.norbevia.rap.utility.XMLUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.QName;

public class SwapRowsAndColumnsHelper
{
	/**
	 * Works in two steps: build the include/exclude map, then apply it. Attributes are matched on
	 * their local name only, so a prefix on a source attribute plays no part.
	 */
	public static void copyAttributes(Element v_nTarget, Element v_nSource, String[] attrNamesToCopy, boolean bDontCopyDefaults, String[] attrNamesToDoNotCopy)
	{
		Map<String, Boolean> copyInstructionMap = createCopyInstruction(attrNamesToCopy, attrNamesToDoNotCopy);
		copyAttributesWithInstruction(v_nTarget,  v_nSource, copyInstructionMap); 
	}
	
	/**
	 * With no names to copy, "default" is true and each excluded name maps to false, so everything
	 * but the exclusions is copied. With names to copy, "default" is false, only those names map
	 * to true, and attrNamesToDoNotCopy is ignored. Example: copy null and exclude {"id"} give
	 * {default=true, id=false}.
	 */
	private static Map <String, Boolean> createCopyInstruction(String[] attrNamesToCopy, String[] attrNamesToDoNotCopy)
	{
		Map<String, Boolean> copyInstructionMap = new HashMap<String, Boolean>();
    	if (attrNamesToCopy==null || attrNamesToCopy.length==0)
    	{
        	copyInstructionMap.put("default",new Boolean(true));
        	if (attrNamesToDoNotCopy!=null)
        	{
        		for ( int i = 0; i < attrNamesToDoNotCopy.length; i++ )
        		{
        			copyInstructionMap.put(attrNamesToDoNotCopy[i],new Boolean(false));
        		}
        	}
    	}
    	else
    	{
    		copyInstructionMap.put("default",new Boolean(false));
    		for ( int i = 0; i < attrNamesToCopy.length; i++ )
    		{
    			copyInstructionMap.put(attrNamesToCopy[i],new Boolean(true));
    		}
    	}
    	return copyInstructionMap;
	}
	
	/**
	 * Picks each source attribute by its own map entry, or by the "default" entry when the name
	 * has none, then sets the picked list as the target's attributes. Example: with {default=true,
	 * id=false}, source attributes id and style yield only style.
	 */
	private static void copyAttributesWithInstruction(Element v_nTarget, Element v_nSource, Map<String, Boolean> copyInstructionMap)
	{
		List<Attribute> attributes = (List<Attribute>)v_nSource.attributes();
		List<Attribute> copiedAttributes = new ArrayList<Attribute>();
		// Precondition: the map holds "default". createCopyInstruction sets it in both branches;
		// without it the unboxing below throws for any attribute that has no entry of its own.
		Boolean defaultInstuction = (Boolean)copyInstructionMap.get("default");
		for (Attribute attr :  attributes)
		{
			QName qname = attr.getQName();
			String name = qname.getName();
			Boolean copyInstruction = copyInstructionMap.get(name);
			if (copyInstruction == null)
			{
				if (defaultInstuction)
				{
					copiedAttributes.add(attr);
				}
			}
			else if (copyInstruction)
			{
				copiedAttributes.add(attr);
			}
		}
		// The target ends up with exactly the picked attributes instead of gaining them alongside
		// its own.
		v_nTarget.setAttributes(copiedAttributes);
	}
	
   /**
     * Clean up puffed out nodes,
     * This involves nodes with no children and no attributes.
     * chartNode - the root of tree to process.
    */
	public static void puffChart( Element chartNode)
	{
		// The element's own name picks which chart-specific passes run below. A name that matches
		// no branch gets only the generic passes and the measure cleanup.
		String sChartName = chartNode.getName();

		// These generic passes run for every chart. Only v2_chartBody uses the looser test, under
		// which a node that has attributes is still removed when every attribute value is empty.
		puffNodesFromCurrentNode(chartNode, "chartBody", false);
		puffNodesFromCurrentNode(chartNode, "v2_chartBody", true);
		puffNodesFromCurrentNode(chartNode, "points", false);
		puffNodesFromCurrentNode(chartNode, "pointClusters", false);

		// clean up the rest of the points
		if( "pieChart".equals(sChartName ) )
		{
			puffNode(chartNode, V5X.selectImmediateChildren("pies"));
			puffNode(chartNode, V5X.selectImmediateChildren("pieSlices"));
		}
		else if( "paretoChart".equals(sChartName ))
		{
			puffNode(chartNode, V5X.selectImmediateChildren("paretoBars"));
			puffNode(chartNode, V5X.selectImmediateChildren("paretoBarClusters"));
		}
		else if( "marimekkoChart".equals(sChartName ))
		{
			puffNode(chartNode, V5X.selectImmediateChildren("marimekkoBars"));
			puffNode(chartNode, V5X.selectImmediateChildren("marimekkoBarClusters"));
		}
		else if( "radarChart".equals(sChartName ))
		{
			puffNode(chartNode, V5X.selectImmediateChildren("radialClusters"));
		}
		else if( "progressiveChart".equals(sChartName))
		{
			puffNode(chartNode, V5X.selectImmediateChildren("progressiveBars"));
		}
		else if( "combinationChart".equals(sChartName) )
		{
			puffNode(chartNode, V5X.selectImmediateChildren("commonClusters"));
		}
		else if( "threeDCombinationChart".equals(sChartName) )
		{
			puffNode(chartNode, V5X.selectImmediateChildren("commonClusters"));
		}
		else if( "gaugeChart".equals(sChartName))
		{
			puffNode(chartNode, V5X.selectImmediateChildren("gauges"));
			puffNode(chartNode, V5X.selectImmediateChildren("indicators"));
		}
		else if( "metricsChart".equals(sChartName))
		{
			puffNode(chartNode, V5X.selectImmediateChildren("commonClusters"));
		}
		else if( "winLossChart".equals(sChartName))
		{
			puffNode(chartNode, V5X.selectImmediateChildren("winLossBars"));
		}
		else if( "mapChart".equals(sChartName))
		{
			// The last two calls reach refinement locations nested under map locations that carry
			// a refDataItem attribute.
			puffNode(chartNode, V5X.selectPath("//V5X//SUBSELECT", "//V5X//CHILD", "pointLayer", "mapPointLocation"));
			puffNode(chartNode, V5X.selectPath("//V5X//SUBSELECT", "//V5X//CHILD", "regionLayer", "mapRegionLocation"));
			puffNode(chartNode, V5X.selectPath("//V5X//SUBSELECT", "//V5X//CHILD", "pointLayer", "mapPointLocation") + "[@refDataItem]" + V5X.subselectImmediateChildren("mapPointRefinementLocation"));
			puffNode(chartNode, V5X.selectPath("//V5X//SUBSELECT", "//V5X//CHILD", "regionLayer", "mapRegionLocation") + "[@refDataItem]" + V5X.subselectImmediateChildren("mapRegionRefinementLocation"));
		}
		else if( "v2_combinationChart".equals(sChartName))
		{
			puffNode(chartNode, V5X.selectImmediateChildren("v2_commonAxis"));
		}
		else if( "v2_pieChart".equals(sChartName))
		{
			puffNode(chartNode, V5X.selectImmediateChildren("v2_pieSlices"));
            puffNode(chartNode, V5X.selectImmediateChildren("v2_category"));
		}
        else if( "v2_scatterChart".equals(sChartName))
        {
            puffNode(chartNode, V5X.selectImmediateChildren("v2_series"));
            puffNode(chartNode, V5X.selectImmediateChildren("v2_category"));
            // Each puffNode call is a single pass. An axis kept here because it still holds an
            // axis range is not checked again if a later call removes that range.
            puffNode(chartNode, V5X.selectImmediateChildren("v2_xAxis"));
            puffNode(chartNode, V5X.selectImmediateChildren("v2_yAxis"));
            puffNode(chartNode, V5X.selectPath("//V5X//SUBSELECT", "//V5X//CHILD", "v2_xAxis", "v2_axisRange"));
            puffNode(chartNode, V5X.selectPath("//V5X//SUBSELECT", "//V5X//CHILD", "v2_yAxis", "v2_axisRange"));
            puffNode(chartNode, V5X.selectPath("//V5X//SUBSELECT", "//V5X//CHILD", "v2_xAxis", "v2_axisRange") + "[not(*)]" + V5X.subselectImmediateChildren("v2_automaticRange"));
            puffNode(chartNode, V5X.selectPath("//V5X//SUBSELECT", "//V5X//CHILD", "v2_yAxis", "v2_axisRange") + "[not(*)]" + V5X.subselectImmediateChildren("v2_automaticRange"));
        }
        else if( "v2_bubbleChart".equals(sChartName))
        {
            puffNode(chartNode, V5X.selectImmediateChildren("v2_series"));
            puffNode(chartNode, V5X.selectImmediateChildren("v2_category"));
            puffNode(chartNode, V5X.selectImmediateChildren("v2_xAxis"));
            puffNode(chartNode, V5X.selectImmediateChildren("v2_yAxis"));
            puffNode(chartNode, V5X.selectPath("//V5X//SUBSELECT", "//V5X//CHILD", "v2_xAxis", "v2_axisRange"));
            puffNode(chartNode, V5X.selectPath("//V5X//SUBSELECT", "//V5X//CHILD", "v2_yAxis", "v2_axisRange"));
            puffNode(chartNode, V5X.selectPath("//V5X//SUBSELECT", "//V5X//CHILD", "v2_xAxis", "v2_axisRange") + "[not(*)]" + V5X.subselectImmediateChildren("v2_automaticRange"));
            puffNode(chartNode, V5X.selectPath("//V5X//SUBSELECT", "//V5X//CHILD", "v2_yAxis", "v2_axisRange") + "[not(*)]" + V5X.subselectImmediateChildren("v2_automaticRange"));
        }
        else if( "v2_progressiveChart".equals(sChartName))
        {
            puffNode(chartNode, V5X.selectImmediateChildren("v2_series"));
        }
        else if( "v2_gaugeChart".equals(sChartName))
        {
            puffNode(chartNode, V5X.selectImmediateChildren("v2_category"));
            puffNode( chartNode, V5X.selectImmediateChildren("v2_gaugeAxes"));
            puffNode( chartNode, V5X.selectPath("//V5X//SUBSELECT", "//V5X//CHILD", "v2_gaugeAxes", "v2_gaugeAxis"));
        }

		// common charts
        puffChartMeasures(chartNode);
	}
	
	/**
	 * Removes matches that have no child elements and no attributes. Text content alone does not
	 * keep a node, since not(*) tests only for element children.
	 */
	private static void puffNode( Element v_nReport, String v_sChildNode)
	{
		V5SpecHelper.removeNodes(v_nReport, v_sChildNode + "[not(*) and not(@*)]");
	}
	
	private static void puffChartMeasures( Element v_nNode )
	{
		V5SpecHelper.removeNodes( v_nNode, puffedMeasuresCleanup( v_nNode.getName() + "//") );
		return;
	}
		
	private static String puffedMeasuresCleanup(String sPrefix )
	{
		return constructUnion(sPrefix, ChartElements.puffedMeasures, "[not(@refDataItem)]");
	}
	
	/**
	 * With the flag false, this is puffNode's test applied to the named immediate children. With
	 * it true, a candidate only needs no child elements, and it is detached unless some attribute
	 * has a non-empty value.
	 */
	private static void puffNodesFromCurrentNode(Element chartNode, String sChildNode,
			boolean bCheckSpecifiedAttributes)
	{
		if (!bCheckSpecifiedAttributes)
		{
			V5SpecHelper.removeNodes(chartNode, V5X.selectImmediateChildren(sChildNode)
					+ "[not(*) and not(@*)]");
		}
		else
		{
			String v_sRemovePath = V5X.selectImmediateChildren(sChildNode) + "[not(*)]";
			List<Element> v_nlRemoveCandidates = (List)XMLUtility.selectNodes(chartNode,
					v_sRemovePath);
			for (Element removeCandidate : v_nlRemoveCandidates)
			{
				List<Attribute> lAttributes = removeCandidate.attributes();
				boolean bHasContent = false;
				// Example: <v2_chartBody a=""/> and a bare <v2_chartBody/> are detached, while
				// <v2_chartBody a="x"/> stays.
				for (Attribute attribute : lAttributes)
				{
					String sValue = attribute.getValue();
					if (sValue != null && sValue.length() > 0)
					{
						bHasContent = true;
					}
				}
				if (!bHasContent)
				{
					removeCandidate.detach();
				}
			}
		}
	}
	
	private static String constructUnion( String sPrefix, Collection<String> nodeNames, String sPredicate)
	{
		StringBuffer sb = new StringBuffer();
		sb.append(sPrefix + "*[");
		for (Iterator<String> it = nodeNames.iterator(); it.hasNext();)
		{
			sb.append(V5X.selectSelf(it.next()));

			if (it.hasNext())
				sb.append("|");
		}
		sb.append("]");
		sb.append(sPredicate);
		return sb.toString();
	}	
}
