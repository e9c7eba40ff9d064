/*
 * Builds the JSON strings a display recommender returns, from RARE classification entries ranked
 * against the vis coach handle. generateJSONDisplayTypes runs only when no groupId action argument
 * is set. It emits one object per distinct group, taken from the top-ranked visualization of each
 * ranked "vistype". generateJSONDisplayVariations runs for the given groupId and collects that
 * group's ranked visualizations into ViewerVisualizationEntry objects, merged by entry name. Both
 * methods get the RARE instance from RAREPerProviderSingletonFixture for a provider chosen by the
 * mode. Both log any exception and return whatever array was built so far, which may be "[]".
 */
package com.norbevia.rap.actions.viscoachhelpers;

import com.norbevia.rap.utility.RAPLogger;
import com.ibm.aurora.rare.IClassificationEntry;
import com.ibm.aurora.rare.IRARE;
import com.ibm.aurora.rare.IRAREProvider;
import com.ibm.aurora.rare.IVariationsInitializationHandle;
import com.ibm.aurora.rare.core.RAREPerProviderSingletonFixture;
import com.ibm.aurora.rare.core.exception.RAREException;
import com.ibm.aurora.rare.vcv5lib.VCV5Lib;
import com.ibm.aurora.rare.vcv5lib.output.V5OutputManager;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;

public class RecommenderInfoV2 {

	private Element _actionArgs = null;
	private IVariationsInitializationHandle _v5VisCoachHandle = null;
	private V5OutputManager v5OutputManager = null;
	/**
	 * Mode number handed to VisCoachModeUtil.getVisCoachMode; the constructor always overwrites
	 * this default.
	 */
	private int visCoachMode = 3;

	public RecommenderInfoV2(
			IVariationsInitializationHandle v5VisCoachHandle,
			V5OutputManager v5OutputManager, VCV5Lib vcv5Lib,
			Element actionArgs, String locale, int visCoachMode) {
		_v5VisCoachHandle = v5VisCoachHandle;
		_actionArgs = actionArgs;
		this.v5OutputManager = v5OutputManager;
		this.visCoachMode = visCoachMode;
	}

	/**
	 * Builds a new provider on each call; the factory returns null for modes other than TWO and
	 * THREE.
	 */
	public IRAREProvider getIRAREProvider() {
		return ViewerRAREProviderFactory.getRAREProvider(VisCoachModeUtil
				.getVisCoachMode(visCoachMode));
	}

	public String generateJSONDisplayTypes() {

		JSONArray recommendedDisplayTypes = new JSONArray();

		// Hide the Displays Tab when GroupId is selected
		if (getDisplayGroupId() == null) {
			try {

				IRARE rareObj = RAREPerProviderSingletonFixture.getRare(getIRAREProvider());

				// Group Display Types
				List<IClassificationEntry> rankedVisualizationTypes = rareObj
						.getRanked(_v5VisCoachHandle, "vistype", null, null,
								false);

				// Shared across all vistypes so a group reached by several vistypes is emitted
				// once, by the first vistype in ranked order.
				Set<String> usedGroups = new HashSet<String>();
				for (IClassificationEntry rankedVisType : rankedVisualizationTypes) {
					// for each ranked vistype, load it to a json var
					// recommendedDisplayType
					JSONObject variationGroups = buildJSONVariationGroups(
							rareObj, rankedVisType, usedGroups);
					// An empty object means the group was already used, no visualization ranked,
					// or no group entry was found; those are left out.
					if (variationGroups.size() > 0) {
						recommendedDisplayTypes.add(variationGroups);
					}
				}

			} catch (Exception e) {
				RAPLogger.error(e, RecommenderInfoV2.class);
				e.printStackTrace();
			}
		}
		return recommendedDisplayTypes.toString();
	}

	/**
	 * For one vistype, ranks visualizations filtered by the vistype's group, keeps the top one,
	 * then looks up the group entry by that visualization's group name. If the group is new and
	 * found, it fills name, title and iconClass with localized group attributes, templateId with
	 * the serialized visualization, and groupId with the group entry's name. Otherwise it returns
	 * an empty object. A RAREException is logged and the object built so far is returned.
	 */
	private JSONObject buildJSONVariationGroups(IRARE rareObj,
			IClassificationEntry rankedVisType, Set<String> usedGroups) {
		JSONObject variationGroups = new JSONObject();
		if (rankedVisType != null) {
			try {
				Map<String, Set<String>> visTypeMap = getVisTypeMap(rankedVisType);
				// Group Display Types
				List<IClassificationEntry> rankedVisualizations = rareObj
						.getRanked(_v5VisCoachHandle, "visualization",
								visTypeMap, null, false);
				if (!rankedVisualizations.isEmpty()) {
					IClassificationEntry rankedVisualization = rankedVisualizations
							.get(0);
					Set<String> groupName = rankedVisualization
							.getAttributes().get("group");
					if (!usedGroups.contains(getSingleStringValue(groupName))) {
						// The group is marked used before its lookup, so a group with no group
						// entry is still skipped for later vistypes.
						usedGroups.add(getSingleStringValue(groupName));
						Map<String, Set<String>> groupMap = new HashMap<String, Set<String>>();
						// Filters the group classification by the same value set as the
						// visualization's group attribute.
						groupMap.put("name", groupName);
						List<IClassificationEntry> groupEntries = rareObj
								.getRanked(_v5VisCoachHandle,
										"group", groupMap,
										null, false);
						if (!groupEntries.isEmpty()) {
							IClassificationEntry groupEntry = groupEntries
									.get(0);
							// Get the group attributes.
							Map<String, Set<String>> groupAttributes = groupEntry
									.getAttributes();

							variationGroups.put(
									"name",
									v5OutputManager
											.localizeString(getSingleStringValue(groupAttributes
													.get("name"))));
							variationGroups.put(
									"title",
									v5OutputManager
											.localizeString(getSingleStringValue(groupAttributes
													.get("label"))));
							// templateId identifies the chosen visualization, not the group.
							variationGroups.put("templateId",
									rareObj.serializeCLassificationEntry(rankedVisualization));
							variationGroups.put("groupId", groupEntry.getName());
							variationGroups.put(
									"iconClass",
									v5OutputManager
											.localizeString(getSingleStringValue(groupAttributes
													.get("iconClass"))));
						}
					}
				}
			} catch (RAREException e) {
				RAPLogger.error(e, RecommenderInfoV2.class);
				e.printStackTrace();
			}
		}
		return variationGroups;
	}

	/**
	 * Returns a filter map of the form {"group": {first value of the vistype's group attribute}}.
	 * A missing or empty group attribute makes getSingleStringValue throw.
	 */
	public static Map<String, Set<String>> getVisTypeMap(
			IClassificationEntry rankedVisType) {
		Map<String, Set<String>> visTypeMap = new HashMap<String, Set<String>>();
		Map<String, Set<String>> rankedVisTypeAttibutes = rankedVisType
				.getAttributes();
		Set<String> visTypeName = new HashSet<String>();
		visTypeName.add(getSingleStringValue(rankedVisTypeAttibutes
				.get("group")));
		visTypeMap.put("group", visTypeName);
		return visTypeMap;
	}

	/**
	 * Takes the first element in the set's iteration order. A null set throws NullPointerException
	 * and an empty set throws ArrayIndexOutOfBoundsException.
	 */
	private static String getSingleStringValue(Set<String> singleElementSet) {
		return singleElementSet.toArray()[0].toString();
	}

	/**
	 * Expects a groupId action argument. The ranked visualizations of that group become one JSON
	 * variation group per distinct entry name, kept in first-seen order.
	 */
	public String generateJSONDisplayVariations() {

		JSONArray variationGroupsArr = new JSONArray();
		try {

			IRARE rareObj = RAREPerProviderSingletonFixture.getRare(getIRAREProvider());
			Map<String, Set<String>> groupMap = new HashMap<String, Set<String>>();
			Set<String> groupName = new HashSet<String>();
			groupName.add(getDisplayGroupId());
			groupMap.put("group", groupName);
			List<IClassificationEntry> rankedVisualizations = rareObj
					.getRanked(_v5VisCoachHandle,
							"visualization", groupMap, null,
							true);

			List<ViewerVisualizationEntry> visEntries = new ArrayList<ViewerVisualizationEntry>();
			Map<String, ViewerVisualizationEntry> visEntryMap = new HashMap<String, ViewerVisualizationEntry>();

			for (IClassificationEntry rankedVisualization : rankedVisualizations) {

				String groupId = getSingleStringValue(rankedVisualization
						.getAttributes().get("group"));
				// Re-checks the group case-insensitively, dropping any ranked entry whose group
				// differs from the requested id.
				if (getDisplayGroupId().compareToIgnoreCase(groupId) == 0) {
					ViewerVisualizationEntry vVisualizationEntry = new ViewerVisualizationEntry(
							rankedVisualization, rareObj, _v5VisCoachHandle);
					// Entries sharing a name are merged. For ranked A1, B1, A2 with names A, B, A,
					// the result is [A with variations A1 and A2, B with B1], and the entry built
					// for A2 is discarded.
					if (visEntryMap.containsKey(vVisualizationEntry
							.getVisualizationEntryName())) {
						// we already have the vis entry loaded. Just add the
						// variation
						ViewerVisualizationEntry previouslyLoadedVisEntry = visEntryMap
								.get(vVisualizationEntry
										.getVisualizationEntryName());
						previouslyLoadedVisEntry.addVariation(
								rankedVisualization, rareObj,
								_v5VisCoachHandle);
					} else {
						vVisualizationEntry.addVariation(rankedVisualization,
								rareObj, _v5VisCoachHandle);
						visEntryMap.put(
								vVisualizationEntry.getVisualizationEntryName(),
								vVisualizationEntry);
						visEntries.add(vVisualizationEntry);
					}
				}
			}

			// for each entry (ViewerVisualizationEntry) in entries, load each into
			// an array var
			for (ViewerVisualizationEntry vve : visEntries) {
				variationGroupsArr.add(vve.getJSONVariationGroups());
			}
		} catch (Exception e) {
			RAPLogger.error(e, RecommenderInfoV2.class);
			e.printStackTrace();
		}
		return variationGroupsArr.toString();
	}

	/**
	 * Treats a missing groupId element, the text "undefined" and the empty string alike as no
	 * group, returning null; the comparisons are case-sensitive.
	 */
	private String getDisplayGroupId() {
		String groupId = _actionArgs.elementText("groupId");
		if (groupId == null || groupId.compareTo("undefined") == 0
				|| groupId.compareTo("") == 0) {
			return null;
		} else {
			return groupId;
		}
	}
}
