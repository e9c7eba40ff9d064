/*
 * Records drill behaviour as string attributes on report data item elements and reads those
 * attributes back. The set and clear methods for the drill-up and drill-down flags do not touch
 * only the given item. They read its "HUN" extended property, ask the query for every data item in
 * that hierarchy, and write or remove the flag on each of them. The drill-parent and isolated
 * markers are set on a single element. A value counts as set only when it is exactly "true".
 */
package com.norbevia.rap.actions.v5spechelpers;

import java.util.List;

import org.dom4j.Element;

public class V5Drillability {
	/**
	 * isDrillDownDisabled also treats this attribute as disabling drill-down, so setting it blocks
	 * drill-down just as BUX_drillDownDisabled does.
	 */
	private static final String RS_drillparent = "RS_drillparent";
	private static final String BUX_drillUpDisabled = "BUX_drillUpDisabled";
	private static final String BUX_drillDownDisabled = "BUX_drillDownDisabled";

	/**
	 * A null query makes this a no-op. Otherwise the flag lands on every item sharing dataItem's
	 * hierarchy, not on dataItem alone.
	 */
	public static void setDrillDownDisabled(V5Query query, org.dom4j.Element dataItem) {
		if (query != null) {
			setDisableDrill(query, dataItem, BUX_drillDownDisabled);
		}
	}

	public static void setDrillParent(
			org.dom4j.Element dataItem) {
		V5SpecHelper.setXMLAttribute(dataItem,
				RS_drillparent,
				"true","no");
	}

	private static void setDisableDrill(V5Query query, org.dom4j.Element item,
			String drillabilityType) {
		if (query != null && item != null) {
			// Items without a "HUN" property get no flag at all. Nothing falls back to flagging
			// the item by itself.
			String hun = V5Query.getExtendedDataItemProperty(item, "HUN");
			if (hun != null) {
				@SuppressWarnings("unchecked")
				List<org.dom4j.Element> hunItems = query
						.getDataItemsInHierarchy(hun);
				// Each element the query returns for that hierarchy name gets drillabilityType set
				// to "true".
				for (org.dom4j.Element hunItem : hunItems) {
					V5SpecHelper.setXMLAttribute(hunItem, drillabilityType,
							"true","no");
				}
			}
		}
	}

	public static void clearDrillDownDisabled(V5Query query, org.dom4j.Element dataItem) {
		if (query != null) {
			clearDisableDrill(query, dataItem, BUX_drillDownDisabled);
		}
	} 
	
	/**
	 * There is no null check here, but clearDisableDrill returns at once for a null query or item.
	 */
	public static void clearDrillUpDisabled(V5Query query, org.dom4j.Element dataItem) {
		clearDisableDrill(query, dataItem, BUX_drillUpDisabled);
	}

	private static void clearDisableDrill(V5Query query, org.dom4j.Element item,
			String drillabilityType) {
		if (query != null && item != null) {
			String hun = V5Query.getExtendedDataItemProperty(item, "HUN");
			if (hun != null) {
				@SuppressWarnings("unchecked")
				List<org.dom4j.Element> hunItems = query
						.getDataItemsInHierarchy(hun);
				for (org.dom4j.Element hunItem : hunItems) {
					// Removing the attribute makes the matching is...Disabled check return false
					// for this item. The exception is drill-down: isDrillDownDisabled still
					// returns true while RS_drillparent is "true".
					V5SpecHelper.removeXMLAttribute(hunItem, drillabilityType);
				}
			}
		}
	}

	/**
	 * The item is looked up by name. If findItem yields null, setDisableDrill's null check turns
	 * the call into a no-op.
	 */
	public static void setDrillUpDisabled(V5Query query, String itemName) {
		if (query != null) {
			setDisableDrill(query, query.findItem(itemName), BUX_drillUpDisabled);
		}
	}

	public static boolean isDrillDownDisabled(org.dom4j.Element dataItem) {
		// The result is true if either attribute is exactly "true". A missing attribute or a value
		// such as "false" or "TRUE" gives false.
		if ("true".equals(V5SpecHelper.getXMLAttribute(dataItem, RS_drillparent))) {
			return true;
		}
		else if ("true".equals(V5SpecHelper.getXMLAttribute(dataItem, BUX_drillDownDisabled))){
			return true;
		}
		else {
			return false;
		}
	}

	public static boolean isDrillUpDisabled(org.dom4j.Element dataItem) {
		if ("true".equals(V5SpecHelper.getXMLAttribute(dataItem, BUX_drillUpDisabled))) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * The isolated marker is separate from the drill flags. Neither isDrillDownDisabled nor
	 * isDrillUpDisabled reads it.
	 */
	public static void setIsIsolated(org.dom4j.Element dataItem) {
		V5SpecHelper.setXMLAttribute(dataItem, "RAP_drillIsolated", "true","no");
	}
	
	public static boolean isIsolated(org.dom4j.Element dataItem) {
		if ("true".equals(V5SpecHelper.getXMLAttribute(dataItem, "RAP_drillIsolated"))) {
			return true;
		}
		else {
			return false;
		}
	}

	public static void clearIsIsolated(org.dom4j.Element dataItemElement) {
		V5SpecHelper.removeXMLAttribute(dataItemElement, "RAP_drillIsolated");
	}

}
