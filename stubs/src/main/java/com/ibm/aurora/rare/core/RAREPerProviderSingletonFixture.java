// Stand-in for the chart recommendation library's RAREPerProviderSingletonFixture (not served by any registry): keeps one recommender for each
// provider class; the recommender ranks and resolves the V5 chart library's visualizations for a handle's data items.
package com.ibm.aurora.rare.core;

import com.ibm.aurora.rare.IClassificationEntry;
import com.ibm.aurora.rare.IIndividualParameterFactory;
import com.ibm.aurora.rare.IRARE;
import com.ibm.aurora.rare.IRARELibrary;
import com.ibm.aurora.rare.IRAREProvider;
import com.ibm.aurora.rare.IVariationsInitializationHandle;
import com.ibm.aurora.rare.core.exception.RAREException;
import com.ibm.aurora.rare.core.parameter.Parameter;
import com.ibm.aurora.rare.core.parameter.interfaces.IValueParameter;
import com.ibm.aurora.rare.core.rule.RulesLibrary;
import com.ibm.aurora.rare.logging.ILogger;
import com.ibm.aurora.rare.vcv5lib.VCV5Lib;
import com.ibm.aurora.rare.vcv5lib.input.V5InputManager;
import com.ibm.aurora.rare.vcv5lib.output.V5OutputManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class RAREPerProviderSingletonFixture
{
	private static final String VISUALIZATION = "visualization";
	private static final String VISTYPE = "vistype";
	private static final String GROUP = "group";

	private static final Map<Class<?>, Rare> s_rares = new HashMap<Class<?>, Rare>();

	private RAREPerProviderSingletonFixture()
	{
	}

	public static IRARE getRare(IRAREProvider provider) throws RAREException
	{
		return getRare(provider, null);
	}

	/** The recommender of the provider's class, made from this provider on the first call. */
	public static synchronized IRARE getRare(IRAREProvider provider, ILogger logger) throws RAREException
	{
		if (provider == null)
			throw new RAREException("No RARE provider given");
		Rare rare = s_rares.get(provider.getClass());
		if (rare == null)
		{
			rare = new Rare(provider);
			s_rares.put(provider.getClass(), rare);
		}
		if (logger != null)
			rare.m_logger = logger;
		return rare;
	}

	private static class Handle implements IVariationsInitializationHandle
	{
		private final List<VCV5Lib.Item> m_items;
		private final String m_reportSpec;
		private final String m_containerId;

		Handle(List<VCV5Lib.Item> items, String reportSpec, String containerId)
		{
			m_items = items;
			m_reportSpec = reportSpec;
			m_containerId = containerId;
		}
	}

	private static class Entry implements IClassificationEntry
	{
		private final String m_classification;
		private final String m_name;
		private final int m_variation;
		private final double m_score;
		private final List<String> m_scoreDescriptions;
		private final Map<String, Set<String>> m_attributes = new LinkedHashMap<String, Set<String>>();

		Entry(String classification, String name, int variation, double score, List<String> scoreDescriptions)
		{
			m_classification = classification;
			m_name = name;
			m_variation = variation;
			m_score = score;
			m_scoreDescriptions = scoreDescriptions;
			put("name", name);
		}

		private Entry put(String attribute, String value)
		{
			m_attributes.put(attribute, Collections.singleton(value));
			return this;
		}

		public String getName()
		{
			return m_name;
		}

		public Map<String, Set<String>> getAttributes()
		{
			return m_attributes;
		}

		public double getScore()
		{
			return m_score;
		}

		public List<String> getScoreDescriptions()
		{
			return m_scoreDescriptions;
		}

		private boolean matches(Map<String, Set<String>> filter, Set<String> sets)
		{
			if (filter != null)
			{
				for (Map.Entry<String, Set<String>> condition : filter.entrySet())
				{
					if (!intersects(m_attributes.get(condition.getKey()), condition.getValue()))
						return false;
				}
			}
			return sets == null || intersects(m_attributes.get("set"), sets);
		}

		private static boolean intersects(Set<String> values, Set<String> wanted)
		{
			if (values == null || wanted == null)
				return false;
			for (String value : values)
			{
				if (wanted.contains(value))
					return true;
			}
			return false;
		}
	}

	private static class Rare implements IRARE
	{
		private final boolean m_extended;
		private final Map<String, IIndividualParameterFactory> m_factories = new HashMap<String, IIndividualParameterFactory>();
		private ILogger m_logger = null;

		Rare(IRAREProvider provider) throws RAREException
		{
			m_extended = provider.isExtended();
			try
			{
				for (IRARELibrary library : provider.getLibraries())
				{
					if (library.hasParameterFactories())
						m_factories.putAll(library.getParameterFactories(new RulesLibrary()));
				}
			}
			catch (Exception e)
			{
				throw new RAREException("The provider's libraries could not be added", e);
			}
		}

		public IVariationsInitializationHandle initializeHandle(V5InputManager inputManager, V5OutputManager outputManager) throws RAREException
		{
			if (inputManager.getModel() == null)
				throw new RAREException("The input has no data model");
			List<VCV5Lib.Item> items = VCV5Lib.readItems(inputManager.getModel());
			debug("Data container " + inputManager.getContainerId() + ": " + items.size() + " data items");
			return new Handle(items, inputManager.getReportSpec(), inputManager.getContainerId());
		}

		public List<IClassificationEntry> getRanked(IVariationsInitializationHandle handle, String classification, Map<String, Set<String>> filter,
			Set<String> sets, boolean includeVariations) throws RAREException
		{
			List<IClassificationEntry> ranked = new ArrayList<IClassificationEntry>();
			Set<String> seen = new HashSet<String>();
			for (VCV5Lib.Visualization vis : VCV5Lib.rank(handle(handle).m_items, m_extended))
			{
				Entry entry;
				if (VISUALIZATION.equals(classification))
				{
					if (vis.variation > 0 && !includeVariations)
						continue;
					entry = visualizationEntry(vis.id, vis.group, vis.vistype, vis.variation, vis.score, vis.scoreDescriptions);
				}
				else if (VISTYPE.equals(classification))
				{
					if (!seen.add(vis.vistype))
						continue;
					entry = new Entry(VISTYPE, vis.vistype, 0, vis.score, vis.scoreDescriptions).put(GROUP, vis.group);
				}
				else if (GROUP.equals(classification))
				{
					if (!seen.add(vis.group))
						continue;
					entry = groupEntry(vis.group, vis.score, vis.scoreDescriptions);
				}
				else
				{
					throw new RAREException("Unknown classification: " + classification);
				}
				if (entry.matches(filter, sets))
					ranked.add(entry);
			}
			debug("Ranked " + classification + ": " + ranked.size() + " entries");
			return ranked;
		}

		private static Entry visualizationEntry(String id, String group, String vistype, int variation, double score, List<String> descriptions)
		{
			return new Entry(VISUALIZATION, id, variation, score, descriptions).put(GROUP, group).put(VISTYPE, vistype)
				.put("variation", String.valueOf(variation)).put("set", variation == 0 ? "default" : "variation");
		}

		private static Entry groupEntry(String group, double score, List<String> descriptions)
		{
			return new Entry(GROUP, group, 0, score, descriptions).put("label", VCV5Lib.getGroupLabel(group))
				.put("iconClass", VCV5Lib.getGroupIconClass(group));
		}

		public StringBuilder resolve(IVariationsInitializationHandle handle, IClassificationEntry entry) throws RAREException
		{
			Handle h = handle(handle);
			VCV5Lib.Visualization vis = find(h, entry);
			try
			{
				return new StringBuilder(VCV5Lib.resolve(h.m_reportSpec, h.m_containerId, vis, this::palette));
			}
			catch (Exception e)
			{
				throw new RAREException("The visualization " + vis.id + " could not be resolved", e);
			}
		}

		public StringBuilder resolve(IVariationsInitializationHandle handle, IClassificationEntry entry, String property) throws RAREException
		{
			VCV5Lib.Visualization vis = find(handle(handle), entry);
			if ("title".equals(property))
				return new StringBuilder(vis.title);
			if ("description".equals(property))
				return new StringBuilder(vis.description);
			if ("icon".equals(property) || "variation".equals(property))
				return new StringBuilder(vis.id);
			if ("uiInfoFields".equals(property))
				return xmlList("fields", "field", vis.fields);
			if ("uiInfoValues".equals(property))
				return xmlList("values", "value", vis.fieldValues);
			throw new RAREException("Unknown property: " + property);
		}

		private static StringBuilder xmlList(String listName, String itemName, List<String> values)
		{
			Element list = DocumentHelper.createElement(listName);
			for (String value : values)
			{
				list.addElement(itemName).setText(value);
			}
			return new StringBuilder(list.asXML());
		}

		/** "classification:name:variation", e.g. "visualization:v2_pie:0". */
		public String serializeCLassificationEntry(IClassificationEntry entry)
		{
			if (entry instanceof Entry)
				return ((Entry) entry).m_classification + ":" + entry.getName() + ":" + ((Entry) entry).m_variation;
			return VISUALIZATION + ":" + entry.getName() + ":0";
		}

		public IClassificationEntry deserializeCLassificationEntry(String serializedEntry) throws RAREException
		{
			String[] parts = serializedEntry == null ? new String[0] : serializedEntry.split(":");
			if (parts.length == 3)
			{
				try
				{
					int variation = Integer.parseInt(parts[2]);
					String[] chart = VCV5Lib.getChart(parts[1]);
					if (VISUALIZATION.equals(parts[0]) && chart != null)
						return visualizationEntry(parts[1], chart[0], chart[1], variation, 0, Collections.<String>emptyList());
					if (VISTYPE.equals(parts[0]) || GROUP.equals(parts[0]))
						return new Entry(parts[0], parts[1], 0, 0, Collections.<String>emptyList());
				}
				catch (NumberFormatException e)
				{
					// not a serialized entry
				}
			}
			throw new RAREException("Not a serialized classification entry: " + serializedEntry);
		}

		private static Handle handle(IVariationsInitializationHandle handle) throws RAREException
		{
			if (!(handle instanceof Handle))
				throw new RAREException("Not a handle of this recommender");
			return (Handle) handle;
		}

		/** The ranked visualization the entry stands for: itself, or the best one of its group or vistype. */
		private VCV5Lib.Visualization find(Handle handle, IClassificationEntry entry) throws RAREException
		{
			String classification = entry instanceof Entry ? ((Entry) entry).m_classification : VISUALIZATION;
			int variation = entry instanceof Entry ? ((Entry) entry).m_variation : 0;
			for (VCV5Lib.Visualization vis : VCV5Lib.rank(handle.m_items, m_extended))
			{
				if ((VISUALIZATION.equals(classification) && vis.id.equals(entry.getName()) && vis.variation == variation)
					|| (VISTYPE.equals(classification) && vis.vistype.equals(entry.getName()))
					|| (GROUP.equals(classification) && vis.group.equals(entry.getName())))
					return vis;
			}
			throw new RAREException("The " + classification + " " + entry.getName() + " does not fit the data items");
		}

		/** The palette XML that the library's "v5palette" parameter gives for a chart template, or null. */
		private String palette(String chartTemplate)
		{
			IIndividualParameterFactory factory = m_factories.get("v5palette");
			if (factory == null)
				return null;
			try
			{
				Parameter parameter = factory.createVisParameter(chartTemplate, new HashMap<String, String>());
				if (parameter instanceof IValueParameter)
					return ((IValueParameter) parameter).valueToString();
			}
			catch (Exception e)
			{
				debug("No palette for " + chartTemplate + ": " + e);
			}
			return null;
		}

		private void debug(String message)
		{
			if (m_logger != null && m_logger.isDebugEnabled())
				m_logger.debug(message);
		}
	}
}
