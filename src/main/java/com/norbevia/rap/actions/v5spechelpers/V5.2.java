package com.norbevia.rap.actions.v5spechelpers;

/**
 * Holds the element names of the report specification as string constants, with value and
 * attribute names in the nested Value and Attr classes. Each constant is a static final String set
 * from a literal, so the compiler copies its text into every class that uses it. Changing a value
 * takes effect only after those classes are recompiled. Because they are compile-time constants,
 * they can also serve as case labels in a switch on a String.
 */
public final class V5 {
	
	public final static String report = "report";
	public final static String modelPath = "modelPath";
	public final static String layouts = "layouts";
	public final static String layout = "layout";
	/**
	 * Differs from content, declared further down, by one trailing letter. The two are separate
	 * names.
	 */
	public final static String contents = "contents";
	/**
	 * Names are matched exactly and String.equals is case-sensitive. The upper-case letters in
	 * XMLAttributes, HTMLItem, TOCEntry, CMMMap and CSS must stay as written.
	 */
	public final static String XMLAttributes = "XMLAttributes";
	public final static String XMLAttribute = "XMLAttribute";
	public final static String reportPages = "reportPages";
	
	public final static String masterDetailLinks = "masterDetailLinks";
	public final static String masterDetailLink = "masterDetailLink";
	public final static String masterContext = "masterContext";
	public final static String detailContext = "detailContext";
	public final static String dataItemContext = "dataItemContext";
	public final static String detailPages = "detailPages";
	public final static String page = "page";
	public final static String pageHeader = "pageHeader";
	public final static String pageBody = "pageBody";
	public final static String pageGroups = "pageGroups";
	public final static String pageGroup = "pageGroup";
	public final static String pageSet = "pageSet";
	public final static String promptPages = "promptPages";
	public final static String pageFooter = "pageFooter";
	public final static String promptFilterItemRef = "promptFilterItemRef";
	public final static String queryItem = "queryItem";
	public final static String style = "style";
	public final static String defaultStyles = "defaultStyles";
	public final static String defaultStyle = "defaultStyle";
	public final static String TOCEntry = "TOCEntry";
	public final static String listColumnRowSpan = "listColumnRowSpan";
	public final static String CSS = "CSS";
	public final static String linkedDrillItem = "linkedDrillItem";
	public final static String linkedDrillItemSet = "linkedDrillItemSet";
	public final static String linkedDrillItemSets = "linkedDrillItemSets";
	public final static String conditionalStyleRefs = "conditionalStyleRefs";
	public final static String conditionalStyles = "conditionalStyles";
	public final static String conditionalRender = "conditionalRender";
	
	
	
	public final static String summaryText = "summaryText";
	
	/**
	 * The prmt prefix is only in the Java name. The stored values carry no prefix, so the string
	 * read from a spec is "promptButton", not "prmtPromptButton".
	 */
	public final static String prmtPromptButton = "promptButton";
	public final static String prmtTextBox = "textBox";
	public final static String prmtSelectWithTree = "selectWithTree";
	public final static String prmtGelectWithSearch = "selectWithSearch";
	public final static String prmtGeneratedPrompt = "generatedPrompt";
	public final static String prmtSelectTime = "selectTime";
	public final static String prmtSelectDate = "selectDate";
	public final static String prmtSelectInterval = "selectInterval";
	public final static String prmtSelectValue = "selectValue";
	
	
	public final static String block = "block";
	public final static String repeater = "repeater";
	public final static String repeaterTable = "repeaterTable";
	public final static String sortList = "sortList";
	public final static String sortItem = "sortItem";
	
	// Report Text Items
	public final static String textItem = "textItem";
	public final static String HTMLItem = "HTMLItem";
	public final static String richTextItem = "richTextItem";
	public final static String CMMMap = "CMMMap";
	public final static String bookmark = "bookmark";
	public final static String image = "image";
	public final static String defaultMeasure = "defaultMeasure";
	public final static String staticValue = "staticValue";
	public final static String date = "date";
	public final static String time = "time";
	public final static String pageNumber = "pageNumber";
	
	public final static String propertyList = "propertyList";
	public final static String propertyItem = "propertyItem";
	public final static String dataFormat = "dataFormat";
	public final static String dataSource = "dataSource";
	public final static String noDataHandler = "noDataHandler";
	
	// Query Items
	public final static String memberCaption = "memberCaption";
	public final static String dataItemLabel = "dataItemLabel";
	
	public final static String queries = "queries";
	public final static String query = "query";
	public final static String selection = "selection";
	public final static String source = "source";
	
	public final static String dataItemSet = "dataItemSet";
	public final static String dataItemSetExpression = "dataItemSetExpression";
	public final static String dataItemChildrenSet = "dataItemChildrenSet";
	public final static String dataItemLevelSet = "dataItemLevelSet";
	public final static String dataItemHierarchySet = "dataItemHierarchySet";
	public final static String dataItemNamedSet = "dataItemNamedSet";
	public final static String dataItemValue = "dataItemValue";
	public final static String dataItemMemberSet = "dataItemMemberSet";
	
	public final static String setDefinition = "setDefinition";
	public final static String baseSet = "baseSet";
	
	public final static String setExceptMembers = "setExceptMembers";
	public final static String setExpandMember = "setExpandMember";
	public final static String setExplicitMembers = "setExplicitMembers";
	public final static String setLevelMembers = "setLevelMembers";
	public final static String setChildrenMembers = "setChildrenMembers";
	public final static String setExpression = "setExpression";
	
	public final static String dataItemMeasure = "dataItemMeasure";
	public final static String dataItemCalculatedMeasure = "dataItemCalculatedMeasure";
	public final static String dataItemMember = "dataItemMember";
	public final static String dataItemCalculatedMember = "dataItemCalculatedMember";
	public final static String dataItemCalculated = "dataItemCalculated";
	public final static String dataItem = "dataItem";
	public final static String dataItemTuple = "dataItemTuple";
	public final static String dataItemEdgeSummary = "dataItemEdgeSummary";
	public final static String dataItemListSummary = "dataItemListSummary";
		
	public final static String dataItemDimensionalEdgeSummary = "dataItemDimensionalEdgeSummary";
	public final static String setSorting = "setSorting";
	
	// Dimension Map
	public final static String dmDimension = "dmDimension";
	public final static String dmHierarchy = "dmHierarchy";
	public final static String dmLevel = "dmLevel";
	public final static String dmMembers = "dmMembers";
	public final static String dmMember = "dmMember";
	public final static String dmTuple = "dmTuple";
	public final static String dmTuplePart = "dmTuplePart";
	public final static String dmTuplePartDataItemRef = "dmTuplePartDataItemRef";
	
	
	
	
	/**
	 * These three are upper-case abbreviations. A lookup with memberUniqueName, declared in Attr,
	 * does not match MUN.
	 */
	public final static String MUN = "MUN";          //  /* member unique name */
	public final static String HUN = "HUN";          //  /* hierarchy unique name */
	public final static String DUN = "DUN";          //  /* dimension unique name */
	
	public final static String itemCaption = "itemCaption";
	public final static String expression = "expression";
	public final static String drillBehavior = "drillBehavior";
	public final static String memberSetStructure = "memberSetStructure";
	public final static String memberSet = "memberSet";
	
	public final static String drillQueryBehavior = "drillQueryBehavior";
	public final static String drillDataItemBehavior = "drillDataItemBehavior";
	public final static String drillSimpleType = "drillSimpleType";
	public final static String drillChange = "drillChange";
	public final static String drillUpBehavior = "drillUpBehavior";
	public final static String drillDownBehavior = "drillDownBehavior";
	public final static String drillChangeToDepthBasedExpression = "drillChangeToDepthBasedExpression";
	public final static String drillAncestor = "drillAncestor";
	public final static String crosstab = "crosstab";
	public final static String crosstabCorner = "crosstabCorner";
	public final static String crosstabNodeMember = "crosstabNodeMember";
	public final static String crosstabNodeMembers = "crosstabNodeMembers";
	
	public final static String crosstabNode = "crosstabNode";
	public final static String crosstabNestedNodes = "crosstabNestedNodes";
	public final static String crosstabRows = "crosstabRows";
	public final static String crosstabSpacer = "crosstabSpacer";
	public final static String crosstabColumns = "crosstabColumns";
	public final static String crosstabSuppress = "crosstabSuppress";
	public final static String crosstabFactCell = "crosstabFactCell";
	/**
	 * Singular form; contents, declared near the top, is a separate name.
	 */
	public final static String content = "content";
	
	/**
	 * A separate name from crosstabFactCell; a test for one does not match the other.
	 */
	public final static String factCell = "factCell";

	public final static String list = "list";
	public final static String listColumnBody = "listColumnBody";
	public final static String listColumnTitle = "listColumnTitle";
	public final static String listColumns = "listColumns";
	public final static String listColumn = "listColumn";
	public final static String listGroups = "listGroups";
	public final static String listGroup = "listGroup";
	public final static String listOverallGroup = "listOverallGroup";
	public final static String listHeader = "listHeader";
	public final static String listFooter = "listFooter";
	public final static String listRows = "listRows";
	public final static String listRow = "listRow";
	public final static String rowCells = "rowCells";
	public final static String rowCell = "rowCell";

	public final static String listSuppress = "listSuppress";
	public final static String detailFilters = "detailFilters";
	
	
	public final static String detailFilter = "detailFilter";
	public final static String filterDefinition = "filterDefinition";
	public final static String filterValue = "filterValue";
	public final static String filterValues = "filterValues";
	public final static String filterCompare = "filterCompare";
	public final static String filterInMembers = "filterInMembers";
	public final static String filterInValues = "filterInValues";
	public final static String filterRange = "filterRange";
	public final static String filterFrom = "filterFrom";
	public final static String filterTo = "filterTo";
	public final static String filterExpression = "filterExpression";
	
	
	public final static String summaryFilters = "summaryFilters";
	public final static String summaryFilter = "summaryFilter";
	public final static String filterNulls = "filterNulls";
		
	public final static String chartNodes = "chartNodes";
	public final static String chartNode = "chartNode";
	public final static String chartNodeMembers = "chartNodeMembers";
	public final static String chartNodeMember = "chartNodeMember";
	public final static String chartContents = "chartContents";
	public final static String chartTextItem = "chartTextItem";
	public final static String chartNestedNodes = "chartNestedNodes";
	public final static String chartSuppress = "chartSuppress";
	public final static String chartBody = "chartBody";

	public final static String regionLayer = "regionLayer";
	public final static String pointLayer = "pointLayer";
	public final static String mapRegionLocation = "mapRegionLocation";
	public final static String mapPointLocation = "mapPointLocation";

	
	/**
	 * These plain names differ from v2_line, v2_bar and v2_area and from threeDLine, threeDBar and
	 * threeDArea. Each is its own name.
	 */
	public final static String line = "line";
	public final static String bar = "bar";
	public final static String area = "area";	
	/**
	 * For the v2_ constants the prefix is part of the value itself, so v2_chartBody and chartBody
	 * are two different names.
	 */
	public final static String v2_chartBody = "v2_chartBody";
	public final static String combinationChart = "combinationChart";
	public final static String metricsChart = "metricsChart";
	public final static String marimekkoChart = "marimekkoChart";
	public final static String threeDCombinationChart = "threeDCombinationChart";
	public final static String paretoChart = "paretoChart";
	public final static String radarChart = "radarChart";
	public final static String progressiveChart = "progressiveChart";
	public final static String pieChart = "pieChart";
	public final static String gaugeChart = "gaugeChart";
	public final static String scatterChart = "scatterChart";
	public final static String threeDScatterChart = "threeDScatterChart";
	public final static String bubbleChart = "bubbleChart";
	public final static String polarChart = "polarChart";
	public final static String winLossChart = "winLossChart";
	public final static String bulletChart = "bulletChart";
	
	/**
	 * Each v2_ chart name here sits beside a non-prefixed name such as combinationChart or
	 * pieChart. They are different strings, so code handling both forms must test both.
	 */
	public final static String v2_combinationChart = "v2_combinationChart";
	public final static String v2_scatterChart = "v2_scatterChart";
	public final static String v2_bubbleChart = "v2_bubbleChart";
	public final static String v2_pieChart = "v2_pieChart";
	public final static String mapChart = "mapChart";
	public final static String v2_gaugeChart = "v2_gaugeChart";
	public final static String v2_matrixChart = "v2_matrixChart";
	public final static String v2_quadrant = "v2_quadrant";
	public final static String v2_paretoChart = "v2_paretoChart";
	public final static String v2_progressiveChart = "v2_progressiveChart";
	public final static String v2_bulletChart = "v2_bulletChart";
	
	public final static String v2_column_clustered_flat = "v2_column_clustered_flat";
	public final static String v2_column_stacked_flat = "v2_column_stacked_flat";
	public final static String v2_column_percent_flat = "v2_column_percent_flat";
	
	public final static String v2_column_box_clustered_depth = "v2_column_box_clustered_depth";
	public final static String v2_column_box_stacked_depth = "v2_column_box_stacked_depth";
	public final static String v2_column_box_percent_depth = "v2_column_box_percent_depth";
	
	public final static String v2_bar_clustered_flat = "v2_bar_clustered_flat";
	public final static String v2_bar_stacked_flat = "v2_bar_stacked_flat";
	public final static String v2_bar_percent_flat = "v2_bar_percent_flat";
	
	public final static String v2_bar_box_clustered_depth = "v2_bar_box_clustered_depth";
	public final static String v2_bar_box_stacked_depth = "v2_bar_box_stacked_depth";
	public final static String v2_bar_box_percent_depth = "v2_bar_box_percent_depth";
	
	public final static String v2_combo_column_line_clustered = "v2_combo_column_line_clustered";
	public final static String v2_combo_column_area_line_stacked_flat = "v2_combo_column_area_line_stacked_flat";
	/**
	 * Here the v2 marker is a suffix. A startsWith("v2_") test does not match these two values.
	 */
	public final static String micro_column_v2 = "micro_column_v2";
	public final static String micro_bar_v2 = "micro_bar_v2";
	
	public final static String v2_line_markers = "v2_line_markers";
	public final static String v2_line_clustered_depth = "v2_line_clustered_depth";
	public final static String v2_line_clustered_3dmarkers = "v2_line_clustered_3dmarkers";
	public final static String v2_line_stepAtPoint_clustered_flat = "v2_line_stepAtPoint_clustered_flat";

	public final static String v2_point = "v2_point";
	public final static String v2_point_clustered_markers = "v2_point_clustered_markers";
	public final static String v2_point_clustered_3dmarkers = "v2_point_clustered_3dmarkers";
	
	public final static String v2_area_stacked_flat = "v2_area_stacked_flat";
	public final static String v2_area_percent_flat = "v2_area_percent_flat";
	
	public final static String v2_area_stacked = "v2_area_stacked";
	public final static String v2_area_percent = "v2_area_percent";
	
	public final static String v2_bubble = "v2_bubble";
	public final static String v2_bubble_3d = "v2_bubble_3d";

	public final static String v2_line = "v2_line";
	public final static String v2_bar = "v2_bar";
	public final static String v2_area = "v2_area";
	
	public final static String ordinalAxis = "ordinalAxis";
	public final static String ordinalAxisX = "ordinalAxisX";
	public final static String ordinalAxisY = "ordinalAxisY";
	public final static String commonClusters = "commonClusters";
	public final static String marimekkoBarClusters = "marimekkoBarClusters";
	public final static String paretoBarClusters = "paretoBarClusters";
	public final static String radialClusters = "radialClusters";
	public final static String progressiveBars = "progressiveBars";
	public final static String pies = "pies";
	public final static String gauges = "gauges";
	public final static String pointClusters = "pointClusters";
	public final static String winLossBars = "winLossBars";
	
	public final static String v2_commonAxis = "v2_commonAxis";
	public final static String v2_category = "v2_category";

	public final static String v2_linePaletteEntries = "v2_linePaletteEntries";
	public final static String v2_linePaletteEntry = "v2_linePaletteEntry";
	public final static String v2_solidPalette = "v2_solidPalette";
	public final static String v2_solidPaletteEntries = "v2_solidPaletteEntries";
	public final static String v2_solidPaletteEntry = "v2_solidPaletteEntry";
	public final static String v2_pointPalette = "v2_pointPalette";
	public final static String v2_pointPaletteEntries = "v2_pointPaletteEntries";
	public final static String v2_pointPaletteEntry = "v2_pointPaletteEntry";
	
	public final static String v2_fillEffect = "v2_fillEffect";
	public final static String v2_lineFill = "v2_lineFill";
	public final static String v2_linePalette = "v2_linePalette";
	public final static String v2_progressivePalette = "v2_progressivePalette";
	public final static String v2_radialRectGradient = "v2_radialRectGradient";
	public final static String v2_radialLinearGradient = "v2_radialLinearGradient";
	public final static String v2_conditionalLinePalette = "v2_conditionalLinePalette";
	public final static String v2_conditionalSolidPalette = "v2_conditionalSolidPalette";
	public final static String v2_conditionalPointPalette = "v2_conditionalPointPalette";
	public final static String v2_ordinalAxis = "v2_ordinalAxis";
	public final static String v2_legend = "v2_legend";
	public final static String v2_trendLines = "v2_trendLines";
	
	public final static String v2_advancedPointCondition = "v2_advancedPointCondition";
	public final static String v2_lineAdvancedCondition = "v2_lineAdvancedCondition";
	public final static String v2_advancedCondition = "v2_advancedCondition";
	public final static String v2_pointRangeCondition = "v2_pointRangeCondition";
	public final static String v2_lineRangeCondition = "v2_lineRangeCondition";
	public final static String v2_rangeCondition = "v2_rangeCondition";
	public final static String v2_pointStringCondition = "v2_pointStringCondition";
	public final static String v2_lineStringCondition = "v2_lineStringCondition";
	public final static String v2_stringCondition = "v2_stringCondition";
	
	public final static String v2_pointStringCases = "v2_pointStringCases";
	public final static String v2_lineStringCases = "v2_lineStringCases";
	public final static String v2_stringConditionalCases = "v2_stringConditionalCases";
	
	/**
	 * The value keeps this exact spelling. It is a different string from conditionalDataItem,
	 * declared further down, so an equals test against one never matches the other.
	 */
	public final static String conditonalDataItem = "conditonalDataItem";
	public final static String v2_pointStringValueList = "v2_pointStringValueList";
	public final static String v2_lineStringValueList = "v2_lineStringValueList";
	public final static String v2_stringValueList = "v2_stringValueList";
	public final static String v2_pointStringCriteria = "v2_pointStringCriteria";
	public final static String v2_lineStringCriteria = "v2_lineStringCriteria";
	public final static String v2_stringCriteria = "v2_stringCriteria";
	public final static String v2_conditionalPaletteEntryLabel = "v2_conditionalPaletteEntryLabel";
	public final static String v2_stringValues = "v2_stringValues";
	public final static String v2_conditionalCases = "v2_conditionalCases";
	public final static String v2_lineCases = "v2_lineCases";
	public final static String v2_pointCases = "v2_pointCases";
	public final static String v2_conditionalCase = "v2_conditionalCase";
	public final static String v2_lineCase = "v2_lineCase";
	public final static String v2_pointCase = "v2_pointCase";
	public final static String v2_rangeConditionalCases = "v2_rangeConditionalCases";
	public final static String v2_lineRangeCases = "v2_lineRangeCases";
	public final static String v2_pointRangeCases = "v2_pointRangeCases";
	public final static String v2_rangeConditionalCase = "v2_rangeConditionalCase";
	public final static String v2_lineRangeCase = "v2_lineRangeCase";
	public final static String v2_pointRangeCase = "v2_pointRangeCase";
	public final static String v2_color = "v2_color";
	
	public final static String defaultChartMeasure = "defaultChartMeasure";
	public final static String targetMeasure = "targetMeasure";
	public final static String toleranceMeasure = "toleranceMeasure";
	public final static String pointYMeasure = "pointYMeasure";
	public final static String pointXMeasure = "pointXMeasure";
	public final static String pointZMeasure = "pointZMeasure";
	public final static String radialMeasure = "radialMeasure";
	public final static String bubbleMeasure = "bubbleMeasure";
	public final static String v2_chartMeasure = "v2_chartMeasure";

	public final static String v2_defaultChartMeasure = "v2_defaultChartMeasure";
	public final static String v2_bubbleMeasure = "v2_bubbleMeasure";
	public final static String v2_bulletMeasure = "v2_bulletMeasure";
	public final static String v2_bulletTargetMeasure = "v2_bulletTargetMeasure";
	
	public final static String angularMeasure = "angularMeasure";
	public final static String actualChartMeasure = "actualChartMeasure";
	public final static String targetChartMeasure = "targetChartMeasure";
	public final static String winLossChartMeasure = "winLossChartMeasure";
	public final static String pointSizeMeasure = "pointSizeMeasure";
	public final static String pointMeasure = "pointMeasure";
	public final static String regionMeasure = "regionMeasure";
	public final static String v2_colorByValueMeasure = "v2_colorByValueMeasure";
	
	
	public final static String combinationChartTypes = "combinationChartTypes";
	public final static String threeDCombinationChartTypes = "threeDCombinationChartTypes";
	public final static String pieSlices = "pieSlices";
	public final static String indicators = "indicators";
	public final static String paretoBars = "paretoBars";
	public final static String marimekkoBars = "marimekkoBars";
	public final static String points = "points";
	
	
	public final static String v2_pieSlices = "v2_pieSlices";
	public final static String v2_series = "v2_series";
	public final static String v2_combinationChartTypes = "v2_combinationChartTypes";
	public final static String v2_topLeftAxis = "v2_topLeftAxis";
	public final static String v2_topRightAxis = "v2_topRightAxis";
	public final static String v2_bottomLeftAxis = "v2_bottomLeftAxis";
	public final static String v2_bottomRightAxis = "v2_bottomRightAxis";
	public final static String v2_gaugeNeedle = "v2_gaugeNeedle";
	public final static String v2_gaugeAxis = "v2_gaugeAxis";
	public final static String v2_paretoBars = "v2_paretoBars";

	
	public final static String numericalAxisY1 = "numericalAxisY1";
	public final static String numericalAxisY2 = "numericalAxisY2";
	public final static String numericalAxis = "numericalAxis";
	public final static String baseline = "baseline";
	public final static String baselines = "baselines";
	public final static String noteContent = "noteContent";
	
	public final static String marker = "marker";
	public final static String pointChartBaseline = "pointChartBaseline";
	public final static String threeDComboBaseline = "threeDComboBaseline";

	
	public final static String chartTitle = "chartTitle";
	/**
	 * chartTitle, chartFooter and chartSubTitle are distinct from v2_axisTitle and axisTitle. Keep
	 * each value as written, because matching is exact.
	 */
	public final static String chartFooter = "chartFooter";
	public final static String chartSubTitle = "chartSubTitle";
	public final static String threeDScatterBaseline = "threeDScatterBaseline";
	public final static String pointChartMarker = "pointChartMarker";
	public final static String axisTitle = "axisTitle";
	public final static String legendTitle = "legendTitle";
	public final static String legend = "legend";
	public final static String regionColorLegendTitle = "regionColorLegendTitle";
	public final static String pointColorLegendTitle = "pointColorLegendTitle";
	public final static String pointSizeLegendTitle = "pointSizeLegendTitle";
	public final static String threeDLine = "threeDLine";
	public final static String threeDBar = "threeDBar";
	public final static String threeDArea = "threeDArea";
	public final static String pointChartBaselines = "pointChartBaselines";
	public final static String openMarker = "openMarker";
	public final static String closeMarker = "closeMarker";
	public final static String v2_xAxis = "v2_xAxis";
	public final static String v2_yAxis = "v2_yAxis";
	
	public final static String v2_numericBaselines = "v2_numericBaselines";
	public final static String v2_axis = "v2_axis";
	public final static String v2_axisRange = "v2_axisRange";
	
	public final static String v2_solidColor = "v2_solidColor";
	public final static String v2_linearGradient = "v2_linearGradient";
	public final static String v2_gradientColor = "v2_gradientColor";
	public final static String v2_pattern = "v2_pattern";
	
	public final static String table = "table";
	public final static String tableRows = "tableRows";
	public final static String tableRow = "tableRow";
	public final static String tableCells = "tableCells";
	public final static String tableCell = "tableCell";
	
	public final static String conditionalBlocks = "conditionalBlocks";
	public final static String conditionalBlockDefault = "conditionalBlockDefault";
	public final static String conditionalBlockCases = "conditionalBlockCases";
	public final static String conditionalBlock = "conditionalBlock";
	
	public final static String reportVariables = "reportVariables";
	public final static String reportVariable = "reportVariable";
	public final static String reportExpression = "reportExpression";
	
	public final static String variableValues = "variableValues";
	public final static String variableValue = "variableValue";
		
	public final static String conditionalDataSources = "conditionalDataSources";
	public final static String conditionalDataSource = "conditionalDataSource";
	
	
	public final static String v2_chartDataLabels = "v2_chartDataLabels";
	public final static String v2_pieDataLabels = "v2_pieDataLabels";
	public final static String v2_scatterDataLabels = "v2_scatterDataLabels";
	public final static String v2_bubbleDataLabels = "v2_bubbleDataLabels";
	
	public final static String v2_combinationTypeTooltips = "v2_combinationTypeTooltips";
	public final static String v2_pieTooltips = "v2_pieTooltips";
	public final static String v2_basicTooltips = "v2_basicTooltips";
	
	public final static String v2_stringValue = "v2_stringValue";
	public final static String v2_rangeRemaining = "v2_rangeRemaining";
	public final static String v2_lineRangeRemaining = "v2_lineRangeRemaining";
	public final static String v2_pointRangeRemaining = "v2_pointRangeRemaining";
	
	public final static String reportCondition = "reportCondition";
	public final static String v2_matrix = "v2_matrix";
	public final static String v2_matrixColumns = "v2_matrixColumns";
	public final static String v2_matrixColumnLabels = "v2_matrixColumnLabels";
	public final static String v2_matrixRows = "v2_matrixRows";
	public final static String v2_axisTitle = "v2_axisTitle";
	public final static String v2_chartTextContents = "v2_chartTextContents";
	public final static String v2_automaticText = "v2_automaticText";
	
	/**
	 * Distinct from conditonalDataItem declared above; the two constants hold different text and
	 * match different names.
	 */
	public final static String conditionalDataItem = "conditionalDataItem";
	public final static String reportDrills = "reportDrills";
	public final static String reportDrill = "reportDrill";
	public final static String dimensionInfo = "dimensionInfo";
/**
 * Literal attribute values, as opposed to element or attribute names. Some values here also appear
 * in Attr with the same text (aggregate, none). String.equals cannot tell the two apart, so the
 * constant's class marks its role, not its content.
 */
public static class Value{
		
		/**
		 * Value texts for data types. They are plain lowercase words except dateTime, whose
		 * capital T is part of the value.
		 */
		public final static String decimal = "decimal";
		public final static String integer = "integer";
		
		public final static String string = "string";
		public final static String dateTime = "dateTime";
		/**
		 * Boolean values are kept as the text "true" and "false". They are compared as strings, so
		 * case matters and "TRUE" does not match.
		 */
		public final static String _true = "true";
		public final static String _false = "false";
		public final static String no = "no";
		/**
		 * The empty string. It is distinct from _null and none, and from a missing (null) value.
		 */
		public final static String empty = "";
		/**
		 * The four-character text "null", not a Java null reference. A null variable compared with
		 * equals against this constant gives false, and calling equals on a null variable throws.
		 */
		public final static String _null = "null";
		public final static String none = "none";
		/**
		 * Held as the text "10", not a number. It matches only that exact string; "10.0" or " 10"
		 * do not.
		 */
		public final static String useStyleVersion10 = "10";
		
		/**
		 * Aggregation value names. The same word aggregate is also an attribute name in Attr.
		 */
		public final static String total = "total";
		public final static String aggregate = "aggregate";
		public final static String average = "average";
		public final static String minimum = "minimum";
		public final static String maximum = "maximum";
		public final static String summary = "summary";
		
		public final static String replaceItem = "replaceItem";
		public final static String replaceExpression = "replaceExpression";
		public final static String preserve = "preserve";
		
		
		// Conditional drills & metric conditions
		public final static String prohibited = "prohibited";
		
		// Metric Threshold Conditions
		public final static String greaterThan = "greaterThan";
		public final static String greaterThanEqual = "greaterThanEqual";
		public final static String lessThan = "lessThan";
		public final static String lessThanEqual = "lessThanEqual";
		
		public final static String beganAsMicroChart = "beganAsMicroChart";
		
	}
	
	/**
	 * Attribute names. The nested class is static, so it is used as V5.Attr without an instance of
	 * V5. Unlike V5, it is not declared final.
	 */
	public static class Attr{
		
		/**
		 * Core attribute names. refQuery, refDataItem, refStyle, refVariable and refVariableValue
		 * each hold exactly that text, with a lower-case ref prefix.
		 */
		public final static String id = "id";
		public final static String name = "name";
		public final static String label = "label";
		public final static String refQuery = "refQuery";
		public final static String refDataItem = "refDataItem";
		public final static String refStyle = "refStyle";
		
		public final static String type = "type";
		/**
		 * Same text as Value.aggregate. Which constant a caller uses shows whether it is looking
		 * at an attribute name or an attribute value.
		 */
		public final static String aggregate = "aggregate";
		public final static String rollupAggregate = "rollupAggregate";
		public final static String naInCalcMemberContext = "naInCalcMemberContext";
		public final static String sort = "sort";
		public final static String aggregateMethod = "aggregateMethod";
		public final static String value = "value";
		/**
		 * Same text as Value.none; the two constants are interchangeable in any string comparison.
		 */
		public final static String none = "none";
		
		public final static String drillUpDown = "drillUpDown";
		public final static String tooltips = "tooltips";
	
		public final static String refVariable = "refVariable";
		public final static String refVariableValue = "refVariableValue";
		
		/**
		 * The attribute name; the value "10" that can go with it is kept separately as
		 * Value.useStyleVersion10.
		 */
		public final static String useStyleVersion = "useStyleVersion";
		public final static String output = "output";
		public final static String colSpan = "colSpan";
		public final static String ignoreFilterContext = "ignoreFilterContext";
		
		public final static String expressionLocale = "expressionLocale";
		
		
		// Sort Item Attributes
		public final static String ascending = "ascending";
		public final static String descending = "descending";
		public final static String breakHierarchy = "breakHierarchy";
		
		// Calculations
		public final static String memberUniqueName = "memberUniqueName";		
		/**
		 * The attribute name is not; it is a plain string and has no logical meaning in
		 * comparisons.
		 */
		public final static String not = "not";
		
		public final static String dataType = "dataType";
		public final static String operator = "operator";
		public final static String postAutoAggregation = "postAutoAggregation";
		public final static String use = "use";
		public final static String autoSubmit = "autoSubmit";
		public final static String cascadeOn = "cascadeOn";
		
		// Crosstab Edge Location
		public final static String edgeLocation = "edgeLocation";
		/**
		 * Edge location values. categoriesAndSeries and rowsAndColumns are single strings, not a
		 * combination of categories with series or of rows with columns.
		 */
		public final static String categoriesAndSeries = "categoriesAndSeries"; 
		public final static String categories = "categories";
		public final static String series = "series";
		public final static String rowsAndColumns = "rowsAndColumns"; 
		public final static String rows = "rows";
		public final static String columns = "columns";
		
		// Missing Data
		public final static String zero = "zero";
		public final static String nulls = "nulls";
				
		// Error Handling
		public final static String overflow = "overflow";
		/**
		 * The stored text is divByZero. Code comparing against it must use that exact value.
		 */
		public final static String divByZeror = "divByZero";
		
		public final static String repeatEveryPage = "repeatEveryPage";
		
		public final static String showTooltips = "showTooltips";
		public final static String maxHotspots = "maxHotspots";
		public final static String holeSize = "holeSize";
		public final static String depth = "depth";
		public final static String showPieLabels = "showPieLabels";
		public final static String showPieValues = "showPieValues";
		public final static String showValuesAsPercent = "showValuesAsPercent";
		public final static String avoidLabelCollision = "avoidLabelCollision";
		public final static String showBorders = "showBorders";
		public final static String borderColor = "borderColor";
		
		
		public final static String matchSeriesColor = "matchSeriesColor";
		
		public final static String visualAngle = "visualAngle";
		public final static String orientation = "orientation";
		
		public final static String axisY2Position = "axisY2Position";
		public final static String displayDataLocation = "displayDataLocation";
		
		public final static String rotateLabelsWithChart = "rotateLabelsWithChart";
		
		public final static String threeDViewingAngle = "threeDViewingAngle";
		
		public final static String faceColor = "faceColor";
		public final static String dialOutlineColor = "dialOutlineColor";
		public final static String showValues = "showValues";
		public final static String showAbsoluteValues = "showAbsoluteValues";
		public final static String showMarimekkoValues = "showMarimekkoValues";
		public final static String marimekkoTotals = "marimekkoTotals";
		
		public final static String toleranceColor = "toleranceColor";
		public final static String targetRange = "targetRange";
		public final static String skew = "skew";
		public final static String targetColor = "targetColor";
		public final static String markerColor = "markerColor";
		public final static String showTargetMarker = "showTargetMarker";
		public final static String targetBorderColor = "targetBorderColor";
		public final static String performancePattern = "performancePattern";
		public final static String targetMarkerPosition = "targetMarkerPosition";
		public final static String showFeelers = "showFeelers";
		
		public final static String dataPointSize = "dataPointSize";
		public final static String showLabels = "showLabels";
		
		public final static String useSpiderEffects = "useSpiderEffects";
		public final static String pointChartDataPointShape = "pointChartDataPointShape";
		
		public final static String bubbleSizing = "bubbleSizing";
		public final static String winLossValue = "winLossValue";
		public final static String allowTies = "allowTies";
		public final static String valueType = "valueType";
		public final static String lineType = "lineType";
		public final static String showLine = "showLine";
		public final static String radarType = "radarType";
		public final static String seriesType = "seriesType";
		public final static String lineDisplayType = "lineDisplayType";
		public final static String lineAreaShape = "lineAreaShape";
		public final static String markerShape = "markerShape";
		
		public final static String parameter = "parameter";
		public final static String matrixLevels = "matrixLevels";
		public final static String useNumericalAxis = "useNumericalAxis";
		
		public final static String defaultColor = "defaultColor";
		public final static String selectedValues = "selectedValues";
		public final static String color = "color";
		public final static String gradientColor = "gradientColor";
		
		// Fills attributes
		public final static String foregroundColor = "foregroundColor";
		public final static String backgroundColor = "backgroundColor";
		public final static String patternType = "patternType";
		
		public final static String gradientAngle = "gradientAngle";
		public final static String colorPosition = "colorPosition";
		
		public final static String inclusive = "inclusive";
		
		public final static String sortOrder = "sortOrder";
		public final static String solveOrder = "solveOrder";
		public final static String showAxisLabels = "showAxisLabels";
		
	}
}
