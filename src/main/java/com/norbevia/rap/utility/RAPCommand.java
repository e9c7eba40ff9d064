/*
 * Constants grouped by role. Element names sit at top level, attribute names in Attr, and fixed
 * text values in Value. Builders such as SortProperty take names like reportAction, id, selection,
 * selectedCell, name, display, order and Attr._name from here. The element constant name and
 * Attr._name hold the same text.
 */
package com.norbevia.rap.utility;

/**
 * Element, attribute and value names used when building RAP commands.
 */
public final class RAPCommand {
	public static class Attr{
		public static final String _name = "name";
	}
	public static class Value{
		public static final String ExpandMember = "ExpandMember";
		public static final String CollapseMember = "CollapseMember";
		public static final String True = "true";
	}
	public static final String reportAction = "reportAction";
	public static final String selection = "selection";
	public static final String id = "id";
	public static final String idSelectAll = "idSelectAll";
	public static final String name = "name";
	public static final String onSummary = "onSummary";
	public static final String order = "order";
	public static final String item = "item";
	public static final String byLabel = "byLabel";
	public static final String selectedCell = "selectedCell";
	public static final String display = "display";
	public static final String target = "target";
	public static final String constant = "constant";
	public static final String constantFirst = "constantFirst";
	public static final String columnName = "columnName";
	/**
	 * Declared as Object rather than String, so it cannot be passed where a String is required
	 * without a cast.
	 */
	public static final Object list = "list";
	public static final String clientId = "clientId";
	public static final String filter = "filter";
	public static final String PUN = "PUN";
	public static final String ExpandCollapseType = "ExpandCollapseType";
	/**
	 * Also typed Object, like list above.
	 */
	public static final Object removeAll = "removeAll";
	
}
