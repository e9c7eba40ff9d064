// Stand-in for the chart recommendation library's SMDAPI (not served by any registry): the smart metadata entry point, with an in-memory
// associative model and a decoration step that marks time-like categories.
package com.ibm.cognos.aurora.api.smd;

import com.ibm.cognos.aurora.api.model.ECardinality;
import com.ibm.cognos.aurora.api.model.ENodeType;
import com.ibm.cognos.aurora.api.model.IAssociativeModel;
import com.ibm.cognos.aurora.api.model.IDataContainer;
import com.ibm.cognos.aurora.api.model.IDataItem;
import com.ibm.cognos.aurora.api.model.IEdge;
import com.ibm.cognos.aurora.api.model.INode;
import com.ibm.cognos.aurora.api.model.value.IValue;
import com.ibm.cognos.aurora.api.smd.kb.IConcept;
import com.ibm.cognos.aurora.api.smd.kb.IConceptInventory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class SMDAPI
{
	/** Concept given by decorate to a category whose data item is named like a time unit. */
	private static final String TIME_CONCEPT = "cTime";
	/** English names of time units, as whole words: "Year", "Order month", "Ship date". */
	private static final Pattern TIME_WORDS = Pattern.compile("(?i).*\\b(year|quarter|month|week|day|date|period)s?\\b.*");

	private static final ISmartMetadata INSTANCE = new SmartMetadata();

	private SMDAPI()
	{
	}

	/** The shared smart metadata; the properties are not read. */
	public static ISmartMetadata getInstance(Properties properties)
	{
		return INSTANCE;
	}

	private static class SmartMetadata implements ISmartMetadata
	{
		public void initialize(Properties properties)
		{
		}

		public IAssociativeModel createModel()
		{
			return new Model();
		}

		/**
		 * Each category node whose attribute data item is named like a time unit (label, caption or name) gets the
		 * time concept; every change is one activity element.
		 */
		public Document decorate(IAssociativeModel model, Map<String, Object> parameters)
		{
			Document activities = DocumentHelper.createDocument();
			Element root = activities.addElement("activities");
			Object locale = parameters == null ? null : parameters.get("CONTENT_LOCALE_NAME");
			if (locale != null)
				root.addAttribute("locale", locale.toString());
			decorateContainer(model, model.getRootContainer(), root);
			return activities;
		}

		private void decorateContainer(IAssociativeModel model, IDataContainer container, Element activities)
		{
			for (INode node : container.getNodes())
			{
				if (!node.isCategory() || !(node instanceof Node))
					continue;
				for (IEdge edge : node.getOutEdges(new String[0]))
				{
					IDataItem dataItem = edge.getEnd().getDataItem();
					if (edge.getEnd().isAttribute() && dataItem != null && isTimeName(dataItem))
					{
						((Node) node).m_concept = model.getConceptInventory().getConcept(TIME_CONCEPT);
						((Node) node).m_confidence = 0.8f;
						activities.addElement("activity").addAttribute("node", node.getId())
							.addAttribute("concept", TIME_CONCEPT).addAttribute("dataItem", dataItem.getName());
						break;
					}
				}
			}
			for (IDataContainer child : container.getChildren())
			{
				decorateContainer(model, child, activities);
			}
		}

		private boolean isTimeName(IDataItem dataItem)
		{
			for (String property : new String[] { "label", "caption" })
			{
				IValue value = dataItem.getProperty(property);
				if (value != null && TIME_WORDS.matcher(value.toString()).matches())
					return true;
			}
			return dataItem.getName() != null && TIME_WORDS.matcher(dataItem.getName()).matches();
		}
	}

	private static class Model implements IAssociativeModel
	{
		private final Container m_root = new Container("root");
		private final Map<String, INode> m_nodes = new HashMap<String, INode>();
		private final ConceptInventory m_inventory = new ConceptInventory();

		public IDataContainer getRootContainer()
		{
			return m_root;
		}

		public IConceptInventory getConceptInventory()
		{
			return m_inventory;
		}

		public INode createNode(ENodeType type, IConcept concept, IDataItem dataItem, float confidenceLevel)
		{
			Node node = new Node("n" + (m_nodes.size() + 1), type, concept, dataItem, confidenceLevel);
			m_nodes.put(node.getId(), node);
			return node;
		}

		public IEdge createEdge(INode start, INode end, String label, ECardinality cardinality, boolean wholePart)
		{
			Edge edge = new Edge(end, label, wholePart);
			((Node) start).m_out.add(edge);
			((Node) end).m_in.add(edge);
			return edge;
		}

		public INode findNode(String id)
		{
			return m_nodes.get(id);
		}
	}

	private static class Container implements IDataContainer
	{
		private final String m_name;
		private final List<INode> m_nodes = new ArrayList<INode>();
		private final List<IDataItem> m_dataItems = new ArrayList<IDataItem>();

		Container(String name)
		{
			m_name = name;
		}

		public String getName()
		{
			return m_name;
		}

		public String getType()
		{
			return null;
		}

		public List<INode> getNodes()
		{
			return m_nodes;
		}

		public List<IDataContainer> getChildren()
		{
			return Collections.emptyList();
		}

		public void addNode(INode node)
		{
			m_nodes.add(node);
		}

		public void addDataItem(IDataItem dataItem)
		{
			m_dataItems.add(dataItem);
		}
	}

	private static class Node implements INode
	{
		private final String m_id;
		private final ENodeType m_type;
		private final IDataItem m_dataItem;
		private IConcept m_concept;
		private float m_confidence;
		private final List<Edge> m_out = new ArrayList<Edge>();
		private final List<Edge> m_in = new ArrayList<Edge>();

		Node(String id, ENodeType type, IConcept concept, IDataItem dataItem, float confidence)
		{
			m_id = id;
			m_type = type;
			m_concept = concept;
			m_dataItem = dataItem;
			m_confidence = confidence;
		}

		public String getId()
		{
			return m_id;
		}

		public ENodeType getType()
		{
			return m_type;
		}

		public boolean isMetric()
		{
			return m_type == ENodeType.METRIC;
		}

		public boolean isCategory()
		{
			return m_type == ENodeType.CATEGORY;
		}

		public boolean isAttribute()
		{
			return m_type == ENodeType.ATTRIBUTE;
		}

		public IConcept getConcept()
		{
			return m_concept;
		}

		public float getConfidenceLevel()
		{
			return m_confidence;
		}

		public IDataItem getDataItem()
		{
			return m_dataItem;
		}

		public List<IEdge> getOutEdges(String[] labels)
		{
			return select(m_out, labels);
		}

		public List<IEdge> getInEdges(String[] labels)
		{
			return select(m_in, labels);
		}

		private static List<IEdge> select(List<Edge> edges, String[] labels)
		{
			List<IEdge> selected = new ArrayList<IEdge>();
			List<String> wanted = Arrays.asList(labels);
			for (Edge edge : edges)
			{
				if (wanted.isEmpty() || wanted.contains(edge.m_label))
					selected.add(edge);
			}
			return selected;
		}
	}

	private static class Edge implements IEdge
	{
		private final INode m_end;
		private final String m_label;
		private final boolean m_wholePart;

		Edge(INode end, String label, boolean wholePart)
		{
			m_end = end;
			m_label = label;
			m_wholePart = wholePart;
		}

		public boolean isWholePart()
		{
			return m_wholePart;
		}

		public INode getEnd()
		{
			return m_end;
		}
	}

	private static class Concept implements IConcept
	{
		private final String m_name;
		private final ENodeType m_kind;
		private final List<String> m_isAs;

		Concept(String name, ENodeType kind, String... isAs)
		{
			m_name = name;
			m_kind = kind;
			m_isAs = Arrays.asList(isAs);
		}

		public String getName()
		{
			return m_name;
		}

		public boolean isMetric()
		{
			return m_kind == ENodeType.METRIC;
		}

		public boolean isCategory()
		{
			return m_kind == ENodeType.CATEGORY;
		}

		public boolean isAttribute()
		{
			return m_kind == ENodeType.ATTRIBUTE;
		}

		public List<String> getIsAs()
		{
			return m_isAs;
		}

		public List<String> getPropertyNames()
		{
			return Collections.emptyList();
		}

		public String getProperty(String name)
		{
			return null;
		}
	}

	/** The generic metric and category, the identifier attribute and the time category. */
	private static class ConceptInventory implements IConceptInventory
	{
		private final Map<String, IConcept> m_concepts = new LinkedHashMap<String, IConcept>();

		ConceptInventory()
		{
			add(new Concept("cMetric", ENodeType.METRIC));
			add(new Concept("cCategory", ENodeType.CATEGORY));
			add(new Concept("cIdentifier", ENodeType.ATTRIBUTE));
			add(new Concept(TIME_CONCEPT, ENodeType.CATEGORY, "cCategory"));
		}

		private void add(IConcept concept)
		{
			m_concepts.put(concept.getName(), concept);
		}

		public IConcept getGenericMetric()
		{
			return m_concepts.get("cMetric");
		}

		public IConcept getGenericCategory()
		{
			return m_concepts.get("cCategory");
		}

		public IConcept getConcept(String name)
		{
			return m_concepts.get(name);
		}
	}
}
