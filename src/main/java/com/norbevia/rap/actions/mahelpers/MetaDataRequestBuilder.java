/*
 * Builds metadata request XML strings for subclasses. Each protected builder opens a
 * metadataRequest whose connection attribute holds a search path or ref, and opens a Metadata
 * element with fixed flag attributes. It then adds a start-at attribute and optional paging
 * counts, and closes with a Properties section listing one of the static property arrays.
 * buildRequestStart and buildRequestEnd work on one shared StringBuilder and must run in that
 * order, with the start-at and count attributes appended between them while the Metadata tag is
 * still open. No instance state is kept; each call builds a fresh buffer.
 */
package com.norbevia.rap.actions.mahelpers;

/**
 * Constants without an access modifier are package-private, so other classes in mahelpers can read
 * the names and property arrays directly.
 */
public abstract class MetaDataRequestBuilder {
	final static String MEMBER_UNIQUE_NAME = "memberUniqueName";
	final static String PARENT_UNIQUE_NAME = "parentUniqueName";
	final static String MEMBER_CAPTION = "memberCaption";
	final static String RESULT_COUNT = "ResultCount";
	final static String RESULT_START = "ResultStart";
	final static String START_AT_REF = "start_atRef";
	final static String START_AT_PATH = "start_atPath";
	/**
	 * Used by buildRequestStart as the authoringLocale value whenever the caller passes a null
	 * locale.
	 */
	final static String EN_US = "en-us";
	/**
	 * no_collections and _enumLabels are sent as "1", while showHidden is sent as the word "true"
	 * (TRUE below).
	 */
	final static String TRUE_VALUE = "1";
	final static String TRUE = "true";
	final static String SHOW_HIDDEN = "showHidden";
	final static String _ENUM_LABELS = "_enumLabels";
	final static String NO_COLLECTIONS = "no_collections";
	final static String DEPTH = "Depth";
	final static String XML_LANG = "xml:lang";
	final static String AUTHORING_LOCALE = "authoringLocale"; 
	final static String[] PROPERTY_LIST_REGULAR = 
		new String[] {"*/@_path",
						"*/@_ref",
						"*/@name",
						"*/@conformanceRef",
						"*/@isNamespace",
						"*/@cube",
						"*/@dimensionType",
						"./filter",
						"./folder",
						"./measureFolder",
						"./queryItem",
						"./queryItemFolder",
						"./querySubject",
						"./hierarchyFolder",
						"./hierarchy",
						"./level",
						"./measure",
						"./dimension",
						"*/@externalOrdinal",
						"*/@datatype",
						"*/@promptType",
						"*/@promptCascadeOnRef",
						"*/@promptFilterItemRef",
						"*/@promptDisplayItemRef",
						"*/@promptUseItemRef",
						"*/@regularAggregate",
						"*/@semiAggregate",
						"*/@usage",
						"*/@sortOnRef",
						"*/@parentChild",
						"*/@calcType",
						"measure/@isHierarchical",
						"dimension/@type",
						"./@role",
						"queryItem/@regularAggregate",
						"calculation/@regularAggregate",
						"measure/@regularAggregate",
						};
	/**
	 * Differs from PROPERTY_LEVEL_MEMBERFOLDER only in lacking the "./level" entry.
	 */
	final static String[] PROPERTY_HEIRARCHY_MEMBERFOLDER =
		new String[] {"./@_RootMembers",
					"*/@name",
					"*/@_path",
					"*/@_ref",
					"*/@dimensionUniqueName",
					"*/@hierarchyUniqueName",
					"*/@levelUniqueName",
					"*/@memberUniqueName",
					"*/@memberCaption",
					"*/@levelNumber",
					"*/@levelLabel",
					"*/@parentUniqueName",
					"*/@currencyCode",
					"*/@parentChild",
					"./folder",
					"./dimension",
					"./hierarchy",
					"./hierarchyFolder",
					"./member"};		
	final static String[] PROPERTY_LEVEL_MEMBERFOLDER =
		new String[] {"./@_RootMembers",
		"*/@name",
		"*/@_path",
		"*/@_ref",
		"*/@dimensionUniqueName",
		"*/@hierarchyUniqueName",
		"*/@levelUniqueName",
		"*/@memberUniqueName",
		"*/@memberCaption",
		"*/@levelNumber",
		"*/@levelLabel",
		"*/@parentUniqueName",
		"*/@currencyCode",
		"*/@parentChild",
		"./folder",
		"./dimension",
		"./hierarchy",
		"./hierarchyFolder",
		"./level",
		"./member"};		
	/**
	 * Holds the same entries in the same order as PROPERTY_LEVEL_MEMBERFOLDER.
	 */
	final static String[] PROPERTY_MEMBERFOLDER =
		new String[] {"./@_RootMembers",
		"*/@name",
		"*/@_path",
		"*/@_ref",	
		"*/@dimensionUniqueName",
		"*/@hierarchyUniqueName",
		"*/@levelUniqueName",
		"*/@memberUniqueName",
		"*/@memberCaption",
		"*/@levelNumber",
		"*/@levelLabel",
		"*/@parentUniqueName",
		"*/@currencyCode",
		"*/@parentChild",
		"./folder",
		"./dimension",
		"./hierarchy",
		"./hierarchyFolder",		
		"./level",
		"./member"};
	final static String[] PROPERTY_CUBE_QUERY =
		new String[] {"*/@name",
		"*/@_path",
		"*/@_ref",
		"*/@isNamespace",
		"*/@screenTip",
		"*/@description",
		"*/@calcType",		
		"*/@parentChild",
		"./dimension",
		"dimension/@type",
		"./queryItem",
		"queryItem/@datatype",
		"queryItem/@currency",		
		"queryItem/@usage",
		"queryItem/@regularAggregate",
		"queryItem/@promptType",
		"queryItem/@promptFilterItemRef",
		"queryItem/@promptDisplayItemRef",
		"queryItem/@promptUseItemRef",
		"queryItem/@promptCascadeOnRef",
		"queryItem/@unSortable",
		"queryItem/@displayType",
		"./calculation",
		"calculation/@currency",		
		"calculation/@usage",
		"calculation/@regularAggregate",
		"calculation/@promptType",
		"calculation/@promptFilterItemRef",
		"calculation/@promptDisplayItemRef",
		"calculation/@promptUseItemRef",
		"calculation/@promptCascadeOnRef",
		"calculation/@unSortable",
		"calculation/@displayType",
		"calculation/@calcType",
		"calculation/@hierarchies",
		"calculation/@dimensions",
		"./measure",
		"measure/@datatype",
		"measure/@currency",
		"measure/@isHierarchical",
		"measure/@regularAggregate",
		"./folder",
		"./measureFolder",
		"./querySubject",
		"./queryItemFolder",
		"./filter",
		"./hierarchy",
		"./hierarchyFolder",
		"./level",
		"level/@isUnique",
		"./role",
		"*/@externalName",
		"*/@levelRef"};
	/**
	 * Has exactly the same entries, in the same order, as PROPERTY_MEASURE_QUERY.
	 */
	final static String[] PROPERTY_HIERARCHY_OR_LEVEL_QUERY =
		new String[]  {"*/@name",
		"*/@_path",
		"*/@_ref",
		"*/@isNamespace",
		"*/@screenTip",
		"*/@description",
		"*/@calcType",		
		"*/@parentChild",
		"./dimension",
		"dimension/@type",
		"./queryItem",
		"queryItem/@datatype",
		"queryItem/@currency",		
		"queryItem/@usage",
		"queryItem/@regularAggregate",
		"queryItem/@promptType",
		"queryItem/@promptFilterItemRef",
		"queryItem/@promptDisplayItemRef",
		"queryItem/@promptUseItemRef",
		"queryItem/@promptCascadeOnRef",
		"queryItem/@unSortable",
		"queryItem/@displayType",
		"./calculation",
		"calculation/@currency",		
		"calculation/@usage",
		"calculation/@regularAggregate",
		"calculation/@promptType",
		"calculation/@promptFilterItemRef",
		"calculation/@promptDisplayItemRef",
		"calculation/@promptUseItemRef",
		"calculation/@promptCascadeOnRef",
		"calculation/@unSortable",
		"calculation/@displayType",
		"calculation/@calcType",
		"calculation/@hierarchies",
		"calculation/@dimensions",
		"./measure",
		"measure/@datatype",
		"measure/@currency",
		"measure/@isHierarchical",
		"measure/@regularAggregate",
		"./folder",
		"./measureFolder",
		"./querySubject",
		"./queryItemFolder",
		"./filter",
		"./hierarchy",
		"./hierarchyFolder",
		"./level"};
	/**
	 * Asks only for child levels and members with their unique-name, caption, level and parent
	 * attributes; no folders, query items or measures.
	 */
	final static String[] PROPERTY_MEMBERSFROMMEMBER =
		new String[]	{"./level",
		"./member",
		"*/@name",
		"*/@_path",
		"*/@_ref",
		"*/@memberUniqueName",
		"*/@memberCaption",
		"*/@levelUniqueName",
		"*/@levelNumber",
		"*/@levelLabel",
		"*/@parentUniqueName",
		"*/@parentChild"};
	final static String[] PROPERTY_MEASURE_QUERY =
		new String[]	{"*/@name",
		"*/@_path",
		"*/@_ref",
		"*/@isNamespace",
		"*/@screenTip",
		"*/@description",
		"*/@calcType",		
		"*/@parentChild",
		"./dimension",
		"dimension/@type",
		"./queryItem",
		"queryItem/@datatype",
		"queryItem/@currency",		
		"queryItem/@usage",
		"queryItem/@regularAggregate",
		"queryItem/@promptType",
		"queryItem/@promptFilterItemRef",
		"queryItem/@promptDisplayItemRef",
		"queryItem/@promptUseItemRef",
		"queryItem/@promptCascadeOnRef",
		"queryItem/@unSortable",
		"queryItem/@displayType",
		"./calculation",
		"calculation/@currency",		
		"calculation/@usage",
		"calculation/@regularAggregate",
		"calculation/@promptType",
		"calculation/@promptFilterItemRef",
		"calculation/@promptDisplayItemRef",
		"calculation/@promptUseItemRef",
		"calculation/@promptCascadeOnRef",
		"calculation/@unSortable",
		"calculation/@displayType",
		"calculation/@calcType",
		"calculation/@hierarchies",
		"calculation/@dimensions",
		"./measure",
		"measure/@datatype",
		"measure/@currency",
		"measure/@isHierarchical",
		"measure/@regularAggregate",
		"./folder",
		"./measureFolder",
		"./querySubject",
		"./queryItemFolder",
		"./filter",
		"./hierarchy",
		"./hierarchyFolder",
		"./level"};	
	final static String[] PROPERTY_LIST_TOP_LEVEL_CONTAINERS =
		new String[] {
		"*/@name",		
		"*/@_path",
		"*/@_ref",		
		"*/@parentChild",
		"*/@cube",
		"*/@dimensionType",
		"*/@isNamespace",
		"*/@usage",
		"*/@type",
		"./folder",
		"./querySubject",
		"./queryItem",
		"./dimension",
		"./hierarchy",
		"hierarchy/@rootMUN",
		"./level",
		"./measure",
		"queryItem/@usage",
		"measure/@isHierarchical"};	
	/**
	 * Each of the three simple lists pairs the element types with one or two member attributes;
	 * they are private and reached through the static getters at the end of the class.
	 */
	static private final String[] PROPERTY_MEMBERCHILDREN_SIMPLE = new String[]  {"./level","./member", "*/@memberUniqueName", "*/@memberCaption"};
	static private final String[] PROPERTY_MEMBERPARENT_SIMPLE = new String[]  {"./dimension", "./hierarchy", "./level","./member", "*/@parentUniqueName"}; 
	static private final String[] PROPERTY_CAPTION_SIMPLE = new String[]  {"./dimension", "./hierarchy", "./level","./member", "*/@memberCaption"};
	
	
	/**
	 * The connection value is wrapped in single quotes here, while every Metadata attribute gets
	 * double quotes from buildAttribute.
	 */
	private static final String MD_REQUEST_PART1 = "<metadataRequest connection='";
	private static final String MD_REQUEST_PART1a = "'>";
	private static final String METADATA_CLOSE_TAG = "</Metadata>";
	private static final String METADATA_REQUEST_CLOSE_TAG = "</metadataRequest>";
	/**
	 * Ends with a space and stays open until buildRequestEnd appends CLOSE_TAG, so attributes can
	 * be appended after it.
	 */
	private static final String METADATA_OPEN_TAG = "<Metadata ";
	private static final String CLOSE_TAG = ">";
	
	/**
	 * A resultCount of zero or less leaves ResultCount out of the request. No ResultStart is sent.
	 * A null locale falls back to en-us.
	 */
	protected synchronized String buildMetaDataRequestWithPath(String searchPath, String startAt, int depth, String locale, int resultCount, String[] propertyList){
			
			// Example: with locale null and depth 1, the buffer now holds <metadataRequest
			// connection='P'><Metadata authoringLocale="en-us" Depth="1" no_collections="1"
			// _enumLabels="1" showHidden="true" followed by a space.
			StringBuilder reqBuf = buildRequestStart(searchPath, depth, locale);
			
			// A null startAt is written as the text null, because string concatenation turns null
			// into "null".
			reqBuf.append(buildAttribute(START_AT_PATH, startAt));
			// For example, 50 adds ResultCount="50", while 0 or -1 adds nothing.
			if(resultCount > 0){
				reqBuf.append(buildAttribute(RESULT_COUNT, Integer.toString(resultCount)));	
			}
			
			
			
			// Must come after every attribute, since it appends the ">" that ends the Metadata
			// start tag.
			buildRequestEnd(propertyList, reqBuf);
			
			return reqBuf.toString();		
		
	}
	
	/**
	 * Always sends both ResultStart and ResultCount, including zero or negative values. The locale
	 * is passed as null, so authoringLocale is en-us.
	 */
	protected String buildPagedMetaDataRequestWithPath(String searchPath, String startAt, int depth, String[] propertyList, int inResultStart, int inResultCount){
			
			StringBuilder reqBuf = buildRequestStart(searchPath, depth, null);
			
			reqBuf.append(buildAttribute(START_AT_PATH, startAt));
			reqBuf.append(buildAttribute(RESULT_START, Integer.toString(inResultStart)));		
			reqBuf.append(buildAttribute(RESULT_COUNT, Integer.toString(inResultCount)));
			buildRequestEnd(propertyList, reqBuf);
			
			return reqBuf.toString();		
		
	}
	
	/**
	 * searchRef goes into the connection attribute and startAt into start_atRef. No paging
	 * attributes are added, and the locale defaults to en-us.
	 */
	protected String buildMetaDataRequestWithRef(String searchRef, String startAt, int depth, String[] propertyList){
		
		StringBuilder reqBuf = buildRequestStart(searchRef, depth, null);
		
		reqBuf.append(buildAttribute(START_AT_REF, startAt));
		buildRequestEnd(propertyList, reqBuf);
		
		return reqBuf.toString();		
	
	}
	
	/**
	 * Appends ">", then the Properties section, then closes Metadata before metadataRequest so the
	 * elements nest correctly.
	 */
	private void buildRequestEnd(String[] propertyList, StringBuilder reqBuf) {
		reqBuf.append(CLOSE_TAG);
		reqBuf.append(buildPropertyList(propertyList));
		reqBuf.append(METADATA_CLOSE_TAG);
		reqBuf.append(METADATA_REQUEST_CLOSE_TAG);
	}
	
	/**
	 * Returns the buffer with the Metadata start tag still open; callers append start-at and count
	 * attributes before calling buildRequestEnd.
	 */
	private StringBuilder buildRequestStart(String inPathOrRef, int inDepth, String locale){
		
			StringBuilder reqBuf = new StringBuilder(MD_REQUEST_PART1);
			reqBuf.append(inPathOrRef);
			reqBuf.append(MD_REQUEST_PART1a);
			reqBuf.append(METADATA_OPEN_TAG);
			// A null locale becomes "en-us", so authoringLocale is always present.
			if(locale!=null){
				reqBuf.append( buildAttribute(AUTHORING_LOCALE, locale));
			}
			else{
				reqBuf.append( buildAttribute(AUTHORING_LOCALE, EN_US));
			}
	
			// Depth is written as decimal text with no range check, so negative values pass
			// through unchanged.
			reqBuf.append( buildAttribute(DEPTH, Integer.toString(inDepth)));			
			reqBuf.append( buildAttribute(NO_COLLECTIONS, TRUE_VALUE));			
			reqBuf.append( buildAttribute(_ENUM_LABELS, TRUE_VALUE));			
			reqBuf.append( buildAttribute(SHOW_HIDDEN, TRUE));			
			return reqBuf;
	}
	
	/**
	 * Build the properties section of the metadata request.
	 * @param props - String array containing the properties (ie: *\/@name) for the outgoing metadata request
	 * @return String data to be inserted directly into the metadata request.
	 */
	private String buildPropertyList(String[] props){
		// 46 is only the starting capacity; the StringBuilder grows as entries are appended.
		StringBuilder buff = new StringBuilder(46);
		buff.append("<Properties>");
		
		// An empty array yields <Properties></Properties>; a null array throws
		// NullPointerException from the enhanced for loop.
		for (String element : props) {
			buff.append("<Property name=\"");
			buff.append(element);
			buff.append("\"/>");
		}
		
		buff.append("</Properties>");
		return buff.toString();
	}

	
	private String buildAttribute(String inAttributeName, String inAttributeValue){
		// Example: ("Depth", "2") returns Depth="2" followed by a space. The trailing space
		// separates consecutive attributes and leaves a space before the closing ">".
		return inAttributeName + "=\"" + inAttributeValue + "\" ";
	}


	/**
	 * Returns the static array itself, so every caller gets the same array instance; the two
	 * getters below do the same for their lists.
	 */
	public static String[] getPropertyMemberchildrenSimple() {
		return PROPERTY_MEMBERCHILDREN_SIMPLE;
	}
	
	public static String[] getPropertyMemberparentSimple() {
		return PROPERTY_MEMBERPARENT_SIMPLE;
	}

	public static String[] getPropertyCaptionSimple() {
		return PROPERTY_CAPTION_SIMPLE;
	}

	
}
