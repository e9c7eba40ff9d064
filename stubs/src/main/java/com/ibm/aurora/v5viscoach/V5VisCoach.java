// Stand-in for the chart recommendation library's V5VisCoach (not served by any registry): the first visualization coach, which ranks the
// V5 chart library's templates for a container's data items, groups their variations and resolves one to a report spec.
package com.ibm.aurora.v5viscoach;

import com.ibm.aurora.rare.vcv5lib.VCV5Lib;
import com.ibm.aurora.visCoach.core.IVariationsInitializationHandle;
import com.ibm.aurora.visCoach.core.TemplateGroupRec;
import com.ibm.aurora.visCoach.core.VisCoachException;
import com.ibm.aurora.visCoach.core.output.OutputManager;
import com.ibm.aurora.visCoach.core.output.VariationGroupRec;
import com.ibm.aurora.visCoach.core.output.variationMatchRec;
import com.ibm.aurora.visCoach.core.parameter.VisParameter;
import com.ibm.aurora.visCoach.core.parameter.VisValueParameter;
import com.ibm.aurora.visCoach.core.parameter.parameterFactory.IIndividualParameterFactory;
import com.ibm.aurora.visCoach.core.parameter.parameterFactory.ParameterFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class V5VisCoach
{
	/** The rules of a coach; they are the V5 chart library's own. */
	public static final class RulesManager
	{
		private RulesManager()
		{
		}
	}

	private final ParameterFactory m_parameterFactory = new ParameterFactory();

	/** The rules location is not read: the stand-in has only the library's built-in rules. */
	public static RulesManager createXPathRulesManager(String rulesLocation)
	{
		return new RulesManager();
	}

	public V5VisCoach(RulesManager rulesManager)
	{
	}

	public ParameterFactory getParameterFactory()
	{
		return m_parameterFactory;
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

	/** Reads the data items from the input's data model XML. */
	public IVariationsInitializationHandle initializeFromInput(V5InputManager inputManager) throws VisCoachException
	{
		try
		{
			return new Handle(VCV5Lib.readItems(inputManager.getModel()), inputManager.getReportSpec(), inputManager.getContainerId());
		}
		catch (Exception e)
		{
			throw new VisCoachException("The data model could not be read", e);
		}
	}

	/** One record for each group that has a fitting template, best group first, with its best template. */
	public List<TemplateGroupRec> getRankedTemplateGroups(IVariationsInitializationHandle handle, String locale) throws VisCoachException
	{
		List<TemplateGroupRec> groups = new ArrayList<TemplateGroupRec>();
		Set<String> seen = new HashSet<String>();
		for (VCV5Lib.Visualization vis : rank(handle))
		{
			if (seen.add(vis.group))
			{
				TemplateGroupRec group = new TemplateGroupRec();
				group.name = vis.group;
				group.properties.put("label", VCV5Lib.getGroupLabel(vis.group));
				group.properties.put("iconClass", VCV5Lib.getGroupIconClass(vis.group));
				group.bestMatchInGroup = match(vis);
				groups.add(group);
			}
		}
		return groups;
	}

	/** The templates of the group (of all groups when the id is null), best first, each with its variations. */
	public List<VariationGroupRec<variationMatchRec>> getVariationsFromGroup(IVariationsInitializationHandle handle, OutputManager outputManager,
		String groupId, String locale) throws VisCoachException
	{
		Map<String, VariationGroupRec<variationMatchRec>> templates = new LinkedHashMap<String, VariationGroupRec<variationMatchRec>>();
		for (VCV5Lib.Visualization vis : rank(handle))
		{
			if (groupId != null && !groupId.equals(vis.group))
				continue;
			VariationGroupRec<variationMatchRec> template = templates.get(vis.id);
			if (template == null)
			{
				template = new VariationGroupRec<variationMatchRec>();
				template.name = vis.id;
				template.fields.addAll(vis.fields);
				template.properties.put("title", vis.title);
				template.properties.put("icon", vis.id);
				templates.put(vis.id, template);
			}
			template.variations.add(match(vis));
		}
		return new ArrayList<VariationGroupRec<variationMatchRec>>(templates.values());
	}

	/** The report spec with the best variation of the best template, or null when no template fits. */
	public String getBestResolvedVariation(IVariationsInitializationHandle handle, OutputManager outputManager, String locale) throws VisCoachException
	{
		List<VCV5Lib.Visualization> ranked = rank(handle);
		return ranked.isEmpty() ? null : resolve((Handle) handle, ranked.get(0));
	}

	/** The variations of one template, best first; empty when the template does not fit. */
	public List<variationMatchRec> getTemplateVariations(IVariationsInitializationHandle handle, OutputManager outputManager, String templateId,
		String locale) throws VisCoachException
	{
		List<variationMatchRec> variations = new ArrayList<variationMatchRec>();
		for (VCV5Lib.Visualization vis : rank(handle))
		{
			if (vis.id.equals(templateId))
				variations.add(match(vis));
		}
		return variations;
	}

	public String resolveTemplate(IVariationsInitializationHandle handle, OutputManager outputManager, String templateId, String variationId)
		throws VisCoachException
	{
		for (VCV5Lib.Visualization vis : rank(handle))
		{
			if (vis.id.equals(templateId) && String.valueOf(vis.variation).equals(variationId))
				return resolve((Handle) handle, vis);
		}
		throw new VisCoachException("The variation " + variationId + " of " + templateId + " does not fit the data items");
	}

	private List<VCV5Lib.Visualization> rank(IVariationsInitializationHandle handle) throws VisCoachException
	{
		if (!(handle instanceof Handle))
			throw new VisCoachException("Not a handle of this coach");
		return VCV5Lib.rank(((Handle) handle).m_items, true);
	}

	private static variationMatchRec match(VCV5Lib.Visualization vis)
	{
		variationMatchRec match = new variationMatchRec();
		match.score = vis.score;
		match.scoreDescriptions.addAll(vis.scoreDescriptions);
		match.fieldValues.addAll(vis.fieldValues);
		match.variationId = String.valueOf(vis.variation);
		match.templateId = vis.id;
		return match;
	}

	private String resolve(Handle handle, VCV5Lib.Visualization vis) throws VisCoachException
	{
		try
		{
			return VCV5Lib.resolve(handle.m_reportSpec, handle.m_containerId, vis, this::palette);
		}
		catch (Exception e)
		{
			throw new VisCoachException("The template " + vis.id + " could not be resolved", e);
		}
	}

	/** The palette XML that the registered "V5palette" parameter gives for a chart template, or null. */
	private String palette(String chartTemplate)
	{
		IIndividualParameterFactory factory = m_parameterFactory.getIndividualParameterFactory("V5palette");
		if (factory == null)
			return null;
		try
		{
			Map<String, String> arguments = new HashMap<String, String>();
			arguments.put("RAPChartType", chartTemplate);
			VisParameter parameter = factory.createVisParameter(chartTemplate, arguments);
			if (parameter instanceof VisValueParameter)
				return ((VisValueParameter) parameter).valueToString();
		}
		catch (Exception e)
		{
			// no palette for this template
		}
		return null;
	}
}
