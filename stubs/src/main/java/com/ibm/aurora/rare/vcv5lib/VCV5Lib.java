// Stand-in for the chart recommendation library's VCV5Lib (not served by any registry): the V5 chart library with its chart types,
// the rules that score them from the counts, kinds and cardinality of the data items, and the chart skeletons they resolve to.
package com.ibm.aurora.rare.vcv5lib;

import com.ibm.cognos.aurora.api.model.IAssociativeModel;
import com.ibm.cognos.aurora.api.model.IDataContainer;
import com.ibm.cognos.aurora.api.model.IDataItem;
import com.ibm.cognos.aurora.api.model.IEdge;
import com.ibm.cognos.aurora.api.model.INode;
import com.ibm.cognos.aurora.api.model.value.IValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

/**
 * Ranks chart types for a set of data items and rewrites a report spec to show the chosen one.
 * readItems collects measures and categories from a model or its XML form, keeping each label
 * once. rank splits them, builds one or two axis and series assignments, and scores each allowed
 * chart through score, with penalties for categories left out and for the swapped assignment. It
 * then sorts the results best first, and each Visualization fills in its slot descriptions when it
 * is built. resolve builds a chart element over the container's query in the container's
 * namespace, adds an optional palette, and puts the chart where the container was.
 */
public class VCV5Lib
{
	/** Concept that the smart metadata gives to time-like categories. */
	private static final String TIME_CONCEPT = "cTime";

	/**
	 * The chart types: display type id, group, vistype, title, description. The groups area, bubble and gauge
	 * are offered only by the extended library.
	 */
	private static final String[][] CHARTS = {
		{ "v2_column_rectangle_clustered", "column", "column_clustered", "Clustered column", "Compares values across categories" },
		{ "v2_column_rectangle_stacked", "column", "column_stacked", "Stacked column", "Shows how parts add up to each total" },
		{ "v2_column_rectangle_percent", "column", "column_percent", "100% stacked column", "Compares the share of each part in each total" },
		{ "v2_bar_rectangle_clustered", "bar", "bar_clustered", "Clustered bar", "Compares values across many or long categories" },
		{ "v2_bar_rectangle_stacked", "bar", "bar_stacked", "Stacked bar", "Shows how parts add up to each total" },
		{ "v2_bar_rectangle_percent", "bar", "bar_percent", "100% stacked bar", "Compares the share of each part in each total" },
		{ "v2_line_clustered_markers", "line", "line", "Line with markers", "Shows a trend over ordered categories" },
		{ "v2_pie", "pie", "pie", "Pie", "Shows the share of each part in the whole" },
		{ "v2_donut", "pie", "donut", "Donut", "Shows the share of each part in the whole" },
		{ "v2_area_stacked_flat", "area", "area_stacked", "Stacked area", "Shows a trend of totals and their parts" },
		{ "v2_area_percent_flat", "area", "area_percent", "100% stacked area", "Shows a trend of the shares of each part" },
		{ "v2_scatter", "scatter", "scatter", "Scatter", "Relates two measures across the categories" },
		{ "v2_bubble", "bubble", "bubble", "Bubble", "Relates three measures across the categories" },
		{ "v2_gauge", "gauge", "gauge", "Gauge", "Shows a few values against their range" },
	};

	/** Group name, label, icon class, extended only. */
	private static final String[][] GROUPS = {
		{ "column", "Column", "dtColumn", "false" },
		{ "bar", "Bar", "dtBar", "false" },
		{ "line", "Line", "dtLine", "false" },
		{ "pie", "Pie", "dtPie", "false" },
		{ "area", "Area", "dtArea", "true" },
		{ "scatter", "Scatter", "dtScatter", "false" },
		{ "bubble", "Bubble", "dtBubble", "true" },
		{ "gauge", "Gauge", "dtGauge", "true" },
	};

	private VCV5Lib()
	{
	}

	/** One data item of the container as the rules see it. */
	public static class Item
	{
		/** The data item name the chart refers to. */
		public final String name;
		public final String caption;
		public final boolean measure;
		/** Number of distinct values; 0 when unknown. */
		public final int cardinality;
		public final boolean time;

		Item(String name, String caption, boolean measure, int cardinality, boolean time)
		{
			this.name = name;
			this.caption = caption == null || caption.length() == 0 ? name : caption;
			this.measure = measure;
			this.cardinality = cardinality;
			this.time = time;
		}
	}

	/** One chart type with one assignment of the data items to its slots, and its score. */
	public static class Visualization
	{
		public final String id;
		public final String group;
		public final String vistype;
		public final String title;
		public final String description;
		/** 0 for the preferred assignment, 1 for the one with the two categories swapped. */
		public final int variation;
		public final double score;
		public final List<String> scoreDescriptions;
		public final List<String> fields = new ArrayList<String>();
		public final List<String> fieldValues = new ArrayList<String>();
		private final Item m_axis;
		private final Item m_series;
		private final List<Item> m_measures;

		Visualization(String[] chart, int variation, double score, List<String> scoreDescriptions, Item axis, Item series, List<Item> measures)
		{
			this.id = chart[0];
			this.group = chart[1];
			this.vistype = chart[2];
			this.title = chart[3];
			this.description = chart[4];
			this.variation = variation;
			this.score = Math.round(score * 100) / 100.0;
			this.scoreDescriptions = scoreDescriptions;
			m_axis = axis;
			m_series = series;
			m_measures = measures;
			describeSlots();
		}

		private void describeSlots()
		{
			String measures = captions(m_measures);
			String first = m_measures.get(0).caption;
			if ("scatter".equals(group) || "bubble".equals(group))
			{
				addField("Points", m_axis == null ? "" : m_axis.caption);
				addField("Series", m_series == null ? "" : m_series.caption);
				addField("X axis", first);
				addField("Y axis", m_measures.get(1).caption);
				if ("bubble".equals(group))
					addField("Size", m_measures.get(2).caption);
			}
			else if ("gauge".equals(group))
			{
				addField("Gauges", m_axis == null ? "" : m_axis.caption);
				addField("Needles", measures);
			}
			else
			{
				boolean pie = "pie".equals(group);
				addField(pie ? "Slices" : "Categories", m_axis == null ? measures : m_axis.caption);
				if (pie)
					addField("Pies", m_series == null ? "" : m_series.caption);
				else
					addField("Series", m_series != null ? m_series.caption : (m_axis != null && m_measures.size() > 1 ? measures : ""));
				addField("Measure", first);
			}
		}

		private void addField(String field, String value)
		{
			fields.add(field);
			fieldValues.add(value);
		}
	}

	/** The label of a group, or the name itself for an unknown group. */
	public static String getGroupLabel(String group)
	{
		String[] row = find(GROUPS, 0, group);
		return row == null ? group : row[1];
	}

	public static String getGroupIconClass(String group)
	{
		String[] row = find(GROUPS, 0, group);
		return row == null ? group : row[2];
	}

	/** The group and vistype of a display type id, or null for an unknown id. */
	public static String[] getChart(String id)
	{
		String[] row = find(CHARTS, 0, id);
		return row == null ? null : new String[] { row[1], row[2] };
	}

	private static String[] find(String[][] table, int column, String value)
	{
		for (String[] row : table)
		{
			if (row[column].equals(value))
				return row;
		}
		return null;
	}

	/**
	 * The data items of a smart metadata model: each metric node's item is a measure, each item on an attribute of
	 * a category node is a category (time-like when the category has the time concept). Edge roots and items
	 * without a name are left out, and a name is taken once.
	 */
	public static List<Item> readItems(IAssociativeModel model)
	{
		List<Item> items = new ArrayList<Item>();
		readContainer(model.getRootContainer(), items, new HashSet<String>());
		return items;
	}

	private static void readContainer(IDataContainer container, List<Item> items, Set<String> names)
	{
		for (INode node : container.getNodes())
		{
			if (node.isMetric() && node.getDataItem() != null)
			{
				addItem(items, names, node.getDataItem(), true, false);
			}
			else if (node.isCategory())
			{
				boolean time = node.getConcept() != null && TIME_CONCEPT.equals(node.getConcept().getName());
				for (IEdge edge : node.getOutEdges(new String[0]))
				{
					if (edge.getEnd().isAttribute() && edge.getEnd().getDataItem() != null)
						addItem(items, names, edge.getEnd().getDataItem(), false, time);
				}
			}
		}
		for (IDataContainer child : container.getChildren())
		{
			readContainer(child, items, names);
		}
	}

	private static void addItem(List<Item> items, Set<String> names, IDataItem dataItem, boolean measure, boolean time)
	{
		IValue isEdge = dataItem.getProperty("isEdge");
		String name = text(dataItem.getProperty("label"), dataItem.getName());
		if ((isEdge != null && isEdge.booleanValue()) || name == null || name.length() == 0 || !names.add(name))
			return;
		int cardinality = 0;
		if (!measure)
		{
			IValue numCategories = dataItem.getProperty("numCategories");
			cardinality = numCategories != null && numCategories.intValue() > 0 ? numCategories.intValue() : (int) dataItem.getStats().distinctCount();
		}
		items.add(new Item(name, text(dataItem.getProperty("caption"), dataItem.getName()), measure, cardinality, time));
	}

	private static String text(IValue value, String otherwise)
	{
		return value == null || value.isNull() ? otherwise : value.toString();
	}

	/**
	 * The data items of a model written as XML (dataContainer/dataItems/dataItem, parts nested in their whole),
	 * read by the same rules as a model.
	 */
	public static List<Item> readItems(String modelXml) throws DocumentException
	{
		List<Item> items = new ArrayList<Item>();
		Set<String> names = new HashSet<String>();
		List<Element> dataItems = new ArrayList<Element>();
		collect(DocumentHelper.parseText(modelXml).getRootElement(), dataItems);
		for (Element dataItem : dataItems)
		{
			String name = dataItem.attributeValue("label", dataItem.attributeValue("name"));
			if ("true".equals(dataItem.attributeValue("isEdge")) || name == null || name.length() == 0 || !names.add(name))
				continue;
			boolean measure = "true".equals(dataItem.attributeValue("isMeasure"));
			int cardinality = 0;
			if (!measure)
			{
				cardinality = toInt(dataItem.attributeValue("numCategories"));
				if (cardinality <= 0)
					cardinality = toInt(dataItem.attributeValue("numDistinctValues"));
			}
			boolean time = false;
			Element concepts = dataItem.element("concepts");
			if (concepts != null)
			{
				for (Element category : concepts.elements("category"))
				{
					time |= TIME_CONCEPT.equals(category.attributeValue("name"));
				}
			}
			items.add(new Item(name, dataItem.attributeValue("caption", dataItem.attributeValue("name")), measure, cardinality, time));
		}
		return items;
	}

	private static void collect(Element element, List<Element> dataItems)
	{
		for (Element child : element.elements())
		{
			if ("dataItem".equals(child.getName()))
				dataItems.add(child);
			collect(child, dataItems);
		}
	}

	private static int toInt(String text)
	{
		try
		{
			return text == null ? 0 : Integer.parseInt(text.trim());
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	/**
	 * Scores every chart type for the data items, once for each assignment of the categories (with two or more
	 * categories a time-like one, or else the one with more values, goes on the axis first, then the first two are
	 * swapped). Chart types that do
	 * not fit score 0 and are left out; the rest come best first. Without a measure nothing is recommended.
	 */
	public static List<Visualization> rank(List<Item> items, boolean extended)
	{
		List<Item> categories = new ArrayList<Item>();
		List<Item> measures = new ArrayList<Item>();
		for (Item item : items)
		{
			(item.measure ? measures : categories).add(item);
		}
		List<Visualization> ranked = new ArrayList<Visualization>();
		if (measures.isEmpty())
			return ranked;

		List<Item[]> assignments = new ArrayList<Item[]>();
		if (categories.isEmpty())
		{
			assignments.add(new Item[] { null, null });
		}
		else if (categories.size() == 1)
		{
			assignments.add(new Item[] { categories.get(0), null });
		}
		else
		{
			Item first = categories.get(0);
			Item second = categories.get(1);
			if (second.time != first.time ? second.time : second.cardinality > first.cardinality)
			{
				first = categories.get(1);
				second = categories.get(0);
			}
			assignments.add(new Item[] { first, second });
			assignments.add(new Item[] { second, first });
		}

		String summary = categories.size() + (categories.size() == 1 ? " category" : " categories") + " and "
			+ measures.size() + (measures.size() == 1 ? " measure" : " measures");
		for (String[] chart : CHARTS)
		{
			if (!extended && "true".equals(find(GROUPS, 0, chart[1])[3]))
				continue;
			for (int variation = 0; variation < assignments.size(); variation++)
			{
				Item axis = assignments.get(variation)[0];
				Item series = assignments.get(variation)[1];
				List<String> why = new ArrayList<String>();
				why.add(summary);
				double score = score(chart[2], axis, series, measures.size(), why);
				if (score <= 0)
					continue;
				for (int i = 2; i < categories.size(); i++)
				{
					score -= 0.15;
					why.add("Not shown: " + categories.get(i).caption);
				}
				if (variation > 0)
				{
					score -= 0.05;
					why.add("Alternative: " + axis.caption + " on the axis, " + series.caption + " as series");
				}
				if (score > 0)
					ranked.add(new Visualization(chart, variation, Math.min(score, 1.0), why, axis, series, measures));
			}
		}
		// A stable sort keeps the table order among equal scores.
		Collections.sort(ranked, new Comparator<Visualization>()
		{
			public int compare(Visualization a, Visualization b)
			{
				return Double.compare(b.score, a.score);
			}
		});
		return ranked;
	}

	/** The score of one chart type for an assignment; 0 when the chart type does not fit. */
	private static double score(String vistype, Item axis, Item series, int measures, List<String> why)
	{
		int values = axis == null ? 0 : axis.cardinality;
		boolean many = values > 12;
		boolean tooMany = values > 50;
		boolean few = values > 0 && values <= 2;
		boolean time = axis != null && axis.time;
		double score = 0;
		if (axis != null)
			why.add("Axis: " + axis.caption + (values > 0 ? " (" + values + " values)" : ""));
		if (series != null)
			why.add("Series: " + series.caption);

		if (vistype.equals("column_clustered") || vistype.equals("bar_clustered"))
		{
			boolean bar = vistype.startsWith("bar");
			if (axis == null)
			{
				score = measures >= 2 ? 0.75 : 0.5;
				why.add(measures >= 2 ? "Compares the measures side by side" : "Shows the one total of the measure");
			}
			else
			{
				score = series != null ? 0.7 : (measures == 1 ? 0.9 : 0.85);
				if (many)
				{
					score += bar ? 0.1 : -0.2;
					why.add(bar ? "Horizontal bars fit many categories" : "Many categories are crowded in columns");
				}
				if (tooMany)
					score -= bar ? 0.3 : 0.2;
				if (time)
					score -= 0.05;
			}
			if (bar)
				score -= 0.05;
		}
		else if (vistype.startsWith("column_") || vistype.startsWith("bar_"))
		{
			if (axis == null || (series == null && measures < 2))
				return 0;
			// stacked or percent
			boolean bar = vistype.startsWith("bar");
			score = series != null ? (measures == 1 ? 0.85 : 0.6) : 0.65;
			why.add(series != null ? "Stacks the series values in each category" : "Stacks the measures in each category");
			if (many)
				score += bar ? 0.05 : -0.2;
			if (bar)
				score -= 0.05;
			if (vistype.endsWith("_percent"))
				score -= 0.15;
		}
		else if (vistype.equals("line"))
		{
			if (axis == null)
				return 0;
			score = series != null ? 0.7 : (measures > 1 ? 0.8 : 0.75);
			if (time)
			{
				score += 0.15;
				why.add("Time on the axis: shows the trend");
			}
			if (many)
				score += 0.05;
			if (few)
			{
				score -= 0.2;
				why.add("Too few points for a line");
			}
		}
		else if (vistype.equals("pie") || vistype.equals("donut"))
		{
			if (axis == null)
			{
				if (measures < 2 || measures > 6)
					return 0;
				score = 0.6;
				why.add("Shows each measure's share of the total");
			}
			else
			{
				score = values <= 8 ? 0.85 : (values <= 15 ? 0.5 : 0.2);
				if (values > 8)
					why.add("Many slices are hard to compare");
				if (series != null)
				{
					score -= 0.45;
					why.add("One pie for each value of " + series.caption);
				}
				if (measures > 1)
				{
					score -= 0.3;
					why.add("Only the first measure is shown");
				}
				if (time)
					score -= 0.2;
			}
			if (vistype.equals("donut"))
				score -= 0.05;
		}
		else if (vistype.equals("area_stacked") || vistype.equals("area_percent"))
		{
			if (axis == null || (vistype.equals("area_percent") && series == null && measures < 2))
				return 0;
			score = vistype.equals("area_percent") ? 0.5 : (series != null ? 0.65 : (measures > 1 ? 0.6 : 0.55));
			if (time)
			{
				score += 0.15;
				why.add("Time on the axis: shows the trend");
			}
			if (few)
				score -= 0.2;
		}
		else if (vistype.equals("scatter") || vistype.equals("bubble"))
		{
			int needed = vistype.equals("bubble") ? 3 : 2;
			if (axis == null || measures < needed)
				return 0;
			score = vistype.equals("bubble") ? 0.8 : (measures == 2 ? 0.8 : 0.7);
			why.add("Plots one point for each value of " + axis.caption);
			if (few)
			{
				score -= 0.3;
				why.add("Too few points");
			}
		}
		else if (vistype.equals("gauge"))
		{
			if (measures > 3 || series != null || (axis != null && (values == 0 || values > 4)))
				return 0;
			score = axis != null ? 0.55 : (measures == 1 ? 0.8 : 0.7);
			why.add("Shows " + (measures == 1 ? "the value" : "the values") + " on a dial");
		}
		return score;
	}

	private static String captions(List<Item> items)
	{
		StringBuilder sb = new StringBuilder();
		for (Item item : items)
		{
			sb.append(sb.length() == 0 ? "" : ", ").append(item.caption);
		}
		return sb.toString();
	}

	/**
	 * The report spec with the data container named containerId replaced, in place, by the chart of the
	 * visualization over the same query. The palette function gives the palette XML for a display type id, or null.
	 */
	public static String resolve(String reportSpec, String containerId, Visualization vis, Function<String, String> palette) throws DocumentException
	{
		Document doc = DocumentHelper.parseText(reportSpec);
		Element container = findContainer(doc.getRootElement(), containerId);
		if (container == null)
			throw new IllegalArgumentException("No data container named " + containerId);

		Element chart = DocumentHelper.createElement(QName.get(chartElementName(vis), container.getNamespace()));
		chart.addAttribute("name", containerId);
		chart.addAttribute("refQuery", container.attributeValue("refQuery"));
		Element paletteParent = chart;
		String kind = vis.group;
		if ("pie".equals(kind))
		{
			if ("donut".equals(vis.vistype))
				chart.addAttribute("holeSize", "50");
			paletteParent = add(chart, "v2_pieSlices");
			addNodes(paletteParent, vis.m_axis == null ? vis.m_measures : Arrays.asList(vis.m_axis));
			if (vis.m_series != null)
				addNodes(add(chart, "v2_category"), Arrays.asList(vis.m_series));
		}
		else if ("scatter".equals(kind) || "bubble".equals(kind))
		{
			add(add(chart, "v2_xAxis"), "v2_chartMeasure").addAttribute("refDataItem", vis.m_measures.get(0).name);
			add(add(chart, "v2_yAxis"), "v2_chartMeasure").addAttribute("refDataItem", vis.m_measures.get(1).name);
			if ("bubble".equals(kind))
				add(chart, "v2_bubbleMeasure").addAttribute("refDataItem", vis.m_measures.get(2).name);
			addNodes(add(chart, "v2_category"), Arrays.asList(vis.m_axis));
			if (vis.m_series != null)
				addNodes(add(chart, "v2_series"), Arrays.asList(vis.m_series));
		}
		else if ("gauge".equals(kind))
		{
			if (vis.m_axis != null)
				addNodes(add(chart, "v2_category"), Arrays.asList(vis.m_axis));
			paletteParent = add(add(add(chart, "v2_gaugeAxes"), "v2_gaugeAxis"), "v2_gaugeNeedle");
			addNodes(paletteParent, vis.m_measures);
		}
		else
		{
			if ("bar".equals(kind))
				chart.addAttribute("orientation", "horizontal");
			Element commonAxis = add(chart, "v2_commonAxis");
			add(commonAxis, "v2_ordinalAxis");
			addNodes(commonAxis, vis.m_axis == null ? vis.m_measures : Arrays.asList(vis.m_axis));
			String seriesType = "line".equals(kind) ? "v2_line" : ("area".equals(kind) ? "v2_area" : "v2_bar");
			paletteParent = add(add(add(chart, "v2_topLeftAxis"), "v2_combinationChartTypes"), seriesType);
			if (vis.vistype.endsWith("_stacked"))
				paletteParent.addAttribute("valueType", "stacked");
			else if (vis.vistype.endsWith("_percent"))
				paletteParent.addAttribute("valueType", "stacked100");
			if (vis.m_series != null)
				addNodes(paletteParent, Arrays.asList(vis.m_series));
			else if (vis.m_axis != null && vis.m_measures.size() > 1)
				addNodes(paletteParent, vis.m_measures);
		}
		add(chart, "v2_defaultChartMeasure").addAttribute("refDataItem", vis.m_measures.get(0).name);

		String paletteXml = palette == null ? null : palette.apply(vis.id);
		if (paletteXml != null)
		{
			Element paletteElement = DocumentHelper.parseText(paletteXml).getRootElement();
			paletteElement.detach();
			moveToNamespace(paletteElement, container.getNamespace());
			paletteParent.add(paletteElement);
		}

		Element parent = container.getParent();
		parent.content().add(parent.indexOf(container), chart);
		container.detach();
		return doc.asXML();
	}

	private static String chartElementName(Visualization vis)
	{
		if ("pie".equals(vis.group))
			return "v2_pieChart";
		if ("scatter".equals(vis.group))
			return "v2_scatterChart";
		if ("bubble".equals(vis.group))
			return "v2_bubbleChart";
		if ("gauge".equals(vis.group))
			return "v2_gaugeChart";
		return "v2_combinationChart";
	}

	/** The first element named containerId that has a query, or null. */
	private static Element findContainer(Element element, String containerId)
	{
		if (containerId != null && containerId.equals(element.attributeValue("name")) && element.attributeValue("refQuery") != null)
			return element;
		for (Element child : element.elements())
		{
			Element found = findContainer(child, containerId);
			if (found != null)
				return found;
		}
		return null;
	}

	private static Element add(Element parent, String name)
	{
		return parent.addElement(QName.get(name, parent.getNamespace()));
	}

	/** One chartNode for each item: categories show their member captions, measures their labels. */
	private static void addNodes(Element parent, List<Item> items)
	{
		Element chartNodes = add(parent, "chartNodes");
		for (Item item : items)
		{
			Element member = add(add(add(chartNodes, "chartNode"), "chartNodeMembers"), "chartNodeMember");
			member.addAttribute("refDataItem", item.name);
			Element dataSource = add(add(add(member, "chartContents"), "chartTextItem"), "dataSource");
			if (item.measure)
				add(dataSource, "dataItemLabel").addAttribute("refDataItem", item.name);
			else
				add(dataSource, "memberCaption");
		}
	}

	private static void moveToNamespace(Element element, Namespace namespace)
	{
		element.setQName(QName.get(element.getName(), namespace));
		for (Element child : element.elements())
		{
			moveToNamespace(child, namespace);
		}
	}
}
