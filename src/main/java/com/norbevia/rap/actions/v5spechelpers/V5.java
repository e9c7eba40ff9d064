/*
 * Gathers a fixed vocabulary of string tokens as public compile-time constants, so other code can
 * name each token through a field instead of retyping the literal. The tokens fall into three
 * scopes: the nested Attr class, the nested Value class and the top level of V5. The same text can
 * appear in more than one scope. Most constants hold exactly their own field name; where the two
 * differ, callers always get the field's value, never its name. The one field with runtime state
 * is the direction-to-angle map in Attr, filled once by a static initializer and shared by every
 * caller.
 */
package com.norbevia.rap.actions.v5spechelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * The class is final and holds no instance fields, so every member is reached statically, as in
 * V5.Attr.id, V5.Value.none or V5.report.
 */
public final class V5 {
    
    /**
     * Attr keeps its tokens apart from the top-level ones, yet some of its texts also occur in
     * Value, for example aggregate and none. A comparison by equals cannot tell which group a
     * string came from; only the caller's context can.
     */
    public static class Attr
    {
        /**
         * Each field here is static, final and set from a literal, so javac treats it as a
         * constant expression and copies the text into every class that uses it. Changing a value
         * takes effect elsewhere only after those classes are recompiled. The same property lets
         * these fields serve as case labels in a switch on a String.
         */
        public static final String id = "id";
        public static final String name = "name";
        public static final String label = "label";
        public static final String rootMembersOnly = "rootMembersOnly";
        public static final String refQuery = "refQuery";
        public static final String refDataItem = "refDataItem";
        public static final String refStyle = "refStyle";
        public static final String type = "type";
        public static final String aggregate = "aggregate";
        public static final String rollupAggregate = "rollupAggregate";
        public static final String naInCalcMemberContext = "naInCalcMemberContext";
        public static final String sort="sort";
        public static final String aggregateMethod="aggregateMethod";//used for defaultMeasures
        public static final String value="value";
        /**
         * Attr.none and Value.none hold the same text. Literals are interned, so the two fields
         * are even the same object. Strings built at runtime, such as parsed input, are separate
         * objects, so match them with equals and not with ==.
         */
        public static final String none="none";
        public static final String drillUpDown="drillUpDown";
        public static final String modelBasedDrillThru="modelBasedDrillThru";
        public static final String tooltips="tooltips";
        public static final String refVariable="refVariable";
        public static final String refVariableValue="refVariableValue";
        public static final String useStyleVersion="useStyleVersion";
        public static final String output="output";
        public static final String colSpan="colSpan";
        public static final String ignoreFilterContext="ignoreFilterContext";
        public static final String expressionLocale="expressionLocale";
        public static final String locale="locale"; //Used for localizedText
        public static final String viewPagesAsTabs="viewPagesAsTabs";        
        /**
         * ascending and descending live in Attr, not in Value, so code must reach them as
         * Attr.ascending and Attr.descending. Matching is case-sensitive: "Ascending" equals
         * neither.
         */
        public static final String ascending="ascending";        
        public static final String descending="descending";
        public static final String breakHierarchy="breakHierarchy";
        public static final String useSetAggregation="useSetAggregation"; //special attribute for rollups 

        public static final String memberUniqueName = "memberUniqueName";
        public static final String not = "not";
        public static final String dataType = "dataType";
        public static final String operator = "operator";
        public static final String postAutoAggregation="postAutoAggregation"; //use for filters
        public static final String use="use";//used for slicers        
        public static final String autoSubmit = "autoSubmit";
        public static final String cascadeOn = "cascadeOn"; 
        public static final String edgeLocation = "edgeLocation";
        /**
         * row and rows, and column and columns, are distinct strings. equals compares the whole
         * text, so "rows".equals(Attr.row) is false and each form must be checked on its own.
         */
        public static final String row = "row";
        public static final String column = "column";
        /**
         * categoriesAndSeries and rowsAndColumns are single tokens of their own. A check against
         * categories, series, rows or columns does not match them, because equals needs the full
         * string.
         */
        public static final String categoriesAndSeries="categoriesAndSeries";
        public static final String categories="categories";
        public static final String series="series";
        public static final String rowsAndColumns="rowsAndColumns";
        public static final String rows="rows";
        public static final String columns="columns";
        public static final String zero="zero";
        public static final String nulls="nulls";
        public static final String overflow="overflow";
        public static final String divByZeror="divByZero";
        public static final String repeatEveryPage="repeatEveryPage";
        public static final String showTooltips="showTooltips";
        public static final String maxHotspots="maxHotspots";
        public static final String holeSize="holeSize";
        public static final String depth="depth";
        public static final String showPieLabels="showPieLabels";
        public static final String showPieValues="showPieValues";
        public static final String showValuesAsPercent="showValuesAsPercent";
        public static final String avoidLabelCollision="avoidLabelCollision";
        public static final String borders="borders"; 
        public static final String showBorders="showBorders"; 
        public static final String borderColor="borderColor";
        public static final String matchSeriesColor="matchSeriesColor";
        public static final String visualAngle="visualAngle";
        public static final String orientation="orientation";
        public static final String axisY2Position="axisY2Position";
        public static final String displayDataLocation="displayDataLocation";
        public static final String rotateLabelsWithChart="rotateLabelsWithChart";
        public static final String threeDViewingAngle="threeDViewingAngle";
        public static final String faceColor="faceColor";
        public static final String dialOutlineColor = "dialOutlineColor";
        public static final String showValues="showValues";
        public static final String showAbsoluteValues="showAbsoluteValues";
        public static final String showMarimekkoValues="showMarimekkoValues";
        public static final String marimekkoTotals="marimekkoTotals";        
        public static final String toleranceColor="toleranceColor";
        public static final String targetRange="targetRange";
        public static final String skew="skew";
        public static final String targetColor="targetColor";
        public static final String markerColor="markerColor";
        public static final String showTargetMarker="showTargetMarker";        
        public static final String targetBorderColor="targetBorderColor";
        public static final String performancePattern="performancePattern";
        public static final String targetMarkerPosition="targetMarkerPosition";
        public static final String showFeelers="showFeelers";
        public static final String dataPointSize="dataPointSize";
        public static final String showLabels="showLabels";
        /**
         * useSpiderEffects and the shape tokens that follow are separate keys. Each is matched by
         * its exact camel-case text, so a lower-cased or hyphenated spelling of the same words
         * finds nothing.
         */
        public static final String useSpiderEffects="useSpiderEffects";
        public static final String pointChartDataPointShape="pointChartDataPointShape";
        public static final String bubbleSizing="bubbleSizing";
        public static final String winLossValue="winLossValue";
        public static final String allowTies="allowTies";
        public static final String valueType="valueType";
        public static final String lineType="lineType";
        public static final String showLine="showLine";
        public static final String radarType="radarType";
        public static final String seriesType="seriesType";
        public static final String lineDisplayType="lineDisplayType";
        public static final String barShape="barShape";
        public static final String lineAreaShape="lineAreaShape";
        public static final String markerShape="markerShape";        
        public static final String parameter="parameter"; //used in parameterizedSlicer
        public static final String parameterized="parameterized"; //used in slicerMemberSet
        public static final String matrixLevels="matrixLevels";
        public static final String useNumericalAxis="useNumericalAxis";
        /**
         * The colour tokens in this run (color, fromColor, toColor, gradientColor,
         * foregroundColor, backgroundColor) share no common prefix. Code that gathers them has to
         * list each one rather than test with startsWith.
         */
        public static final String defaultColor="defaultColor";
        public static final String direction="direction";
        public static final String selectedValues="selectedValues";
        public static final String color="color";
        public static final String fromColor="fromColor";
        public static final String toColor="toColor";
        public static final String gradientColor="gradientColor";
        public static final String foregroundColor="foregroundColor";
        public static final String backgroundColor="backgroundColor";
        public static final String patternType="patternType";
        public static final String chartPattern="chartPattern";
        public static final String gradientAngle="gradientAngle";
        public static final String colorPosition="colorPosition";
        public static final String chartGradient="chartGradient";
        /**
         * Attr.linearGradient and Attr.gradientColor differ from the top-level
         * V5.v2_linearGradient and V5.v2_gradientColor. The latter carry "v2_" inside their value,
         * so the two pairs never compare equal.
         */
        public static final String linearGradient="linearGradient";
        public static final String inclusive="inclusive";
        public static final String sortOrder="sortOrder";
        /**
         * solveOrder and sortOrder differ in only a few letters, and both match only by their
         * exact text. A lookup keyed on one never returns an entry stored under the other.
         */
        public static final String solveOrder="solveOrder";
        public static final String showAxisLabels="showAxisLabels";
        public static final String indentationLength="indentationLength";
        /**
         * parentUniqueName and memberUniqueName are long camel-case tokens. The short uppercase
         * tokens at the top level, such as V5.MUN, are different strings and match none of them.
         */
        public static final String parentUniqueName="parentUniqueName";
        public static final String refConditionalStyle="refConditionalStyle";
        public static final String useDetailValue="useDetailValue";
        public static final String displayForOrientation="displayForOrientation";
        //Maps a direction name to its angle in degrees
        public static final Map<String, String> directionAngleMap = new HashMap<>(4);
        public static final String refLayoutElement="refLayoutElement";
        public static final String refEdge="refEdge";
        
        /**
         * Runs once, when Attr is first initialized. Reading a constant such as Attr.id is inlined
         * at compile time and does not initialize Attr, so this block runs only once code touches
         * directionAngleMap or otherwise triggers initialization. By the time a caller reads the
         * map, all four entries are present. The map is one shared HashMap, so an entry put or
         * removed by any caller is seen by every other caller. Its iteration order is not the
         * order of these puts.
         */
        static
        {
            // Angles are stored as text and run counter-clockwise from right: right 0, up 90, left
            // 180, down 270. Each quarter turn adds 90, and opposite directions differ by 180,
            // e.g. 270 - 90 = 180 for down and up. A caller needs Integer.parseInt on the value,
            // so get("down") then parseInt gives 270.
            directionAngleMap.put("left", "180");
            directionAngleMap.put("right", "0");
            // Keys are matched with String.equals, so get("Up") or get(" up") returns null rather
            // than "90". Callers must handle that null for any key outside these four lower-case
            // words.
            directionAngleMap.put("up", "90");
            directionAngleMap.put("down", "270");
        }
    }
    
    /**
     * Value sits beside Attr as its own group, and several of its texts repeat those of Attr. For
     * example, Value.aggregate and Attr.aggregate both hold "aggregate", so both compare equal to
     * the same input string.
     */
    public static class Value
    {
        /**
         * decimal, integer, string and dateTime are plain words matched case-sensitively.
         * "DateTime" or "datetime" does not equal Value.dateTime.
         */
        public static final String decimal = "decimal";
        public static final String integer = "integer";
        public static final String string = "string";
        public static final String dateTime = "dateTime";            
        /**
         * Names start with an underscore because true, false and null are reserved literals in
         * Java and cannot be identifiers; the values themselves are the bare words.
         * Boolean.toString(true) equals Value._true, and Boolean.parseBoolean(Value._true) gives
         * true.
         */
        public static final String _true = "true";
        public static final String _false = "false";
        /**
         * no is a separate token from _false. A check for "false" does not match "no", so code
         * accepting both must test each one.
         */
        public static final String no = "no";
        /**
         * The value is upper-case, and equals is case-sensitive, so "html" or "Html" does not
         * match it.
         */
        public static final String HTML = "HTML";
        public static final String empty = ""; //An empty string
        /**
         * _null is the four-letter text, not a null reference. "null".equals(null) is false, yet
         * String.valueOf((Object) null) returns "null". A missing value turned into text that way
         * therefore compares equal to this constant.
         */
        public static final String _null = "null";
        public static final String none = "none";
        /**
         * Holds digits as text. An int 10 matches it only after String.valueOf(10), and text such
         * as "010" or "10.0" does not match, because equals compares characters, not numbers.
         */
        public static final String useStyleVersion10="10";
        /**
         * total, aggregate, average, minimum and maximum are separate words. Neither "avg" nor
         * "min" nor "max" matches them, and Value.aggregate shares its text with Attr.aggregate.
         */
        public static final String total="total";
        public static final String aggregate="aggregate";
        public static final String average = "average";
        public static final String minimum = "minimum";
        public static final String maximum = "maximum";
        public static final String summary="summary";
        public static final String replaceItem="replaceItem";
        public static final String replaceExpression="replaceExpression";
        public static final String preserve="preserve";
        public static final String prohibited="prohibited";
        /**
         * Comparison operators are spelled out as words, so a symbol such as ">=" never equals
         * greaterThanEqual. The "Equal" forms are distinct from the strict ones:
         * "greaterThan".equals(Value.greaterThanEqual) is false.
         */
        public static final String greaterThan = "greaterThan";
        public static final String greaterThanEqual = "greaterThanEqual";
        public static final String lessThan = "lessThan";
        public static final String lessThanEqual = "lessThanEqual";
        /**
         * contains, beginsWith and endsWith are only names matched by text. Nothing in this class
         * performs the string test they name.
         */
        public static final String contains = "contains";
        public static final String beginsWith = "beginsWith";
        public static final String endsWith = "endsWith";
        public static final String isMatchesSQLPatternFilter = "isMatchesSQLPatternFilter";
        public static final String beganAsMicroChart = "beganAsMicroChart";
        public static final String relative= "relative";
        /**
         * The default is stored as the text "20".
         * Integer.parseInt(Value.default_indentation_length) gives 20, and code writing it back as
         * an attribute can use the String directly without conversion.
         */
        public static final String default_indentation_length="20";
        /**
         * These three values mix an upper-case prefix, an underscore and camel case, and each is
         * compared as one whole string. "RAP_drillIsolated".startsWith("RAP_") is true, but so is
         * the same test on other RAP_ tokens, so exact matching needs equals.
         */
        public static final String RS_drillparent = "RS_drillparent";
        public static final String RAP_drillIsolated = "RAP_drillIsolated";            
        public static final String RAP_drillBreadCrumb = "RAP_drillBreadCrumb";
        /**
         * categoriesEdge and seriesEdge are longer tokens than Attr.categories and Attr.series. An
         * equals test against the shorter words does not match them, while startsWith would.
         */
        public static final String categoriesEdge="categoriesEdge";
        public static final String seriesEdge="seriesEdge";
    }
    
    /**
     * From here the constants sit directly on V5 rather than in a nested class, so they are
     * reached as V5.report, V5.page and so on.
     */
    public static final String report = "report";
    public static final String modelPath = "modelPath";
    public static final String layouts = "layouts";
    public static final String layout = "layout";
    public static final String contents = "contents";
    /**
     * Plural and singular forms, such as XMLAttributes and XMLAttribute, differ only by a trailing
     * s. They recur across this class, and each must be matched on its own.
     */
    public static final String XMLAttributes = "XMLAttributes";
    public static final String XMLAttribute = "XMLAttribute";
    public static final String reportPages = "reportPages";
    public static final String defaultDataFormats = "defaultDataFormats";
    public static final String masterDetailLinks = "masterDetailLinks";
    public static final String masterDetailLink = "masterDetailLink";
    public static final String masterContext = "masterContext";
    public static final String detailContext = "detailContext";
    /**
     * dataItemContext begins with the same text as V5.dataItem, so a startsWith(V5.dataItem) test
     * matches it as well as the data item tokens further down.
     */
    public static final String dataItemContext = "dataItemContext";
    public static final String detailPages = "detailPages";
    public static final String page = "page";
    public static final String pageHeader = "pageHeader";
    public static final String pageBody = "pageBody";
    public static final String pageGroups = "pageGroups";
    public static final String pageGroup = "pageGroup";
    public static final String pageSet = "pageSet";
    public static final String promptPages = "promptPages";
    public static final String pageFooter = "pageFooter";
    public static final String promptFilterItemRef = "promptFilterItemRef";
    public static final String layoutComponentRef = "layoutComponentRef";
    public static final String reportPath = "reportPath";
    public static final String queryItem = "queryItem";
    public static final String style = "style";
    public static final String defaultStyles = "defaultStyles";
    public static final String defaultStyle = "defaultStyle";
    public static final String TOCEntry = "TOCEntry";
    public static final String listColumnRowSpan = "listColumnRowSpan";
    public static final String CSS = "CSS";
    public static final String linkedDrillItem="linkedDrillItem";
    public static final String linkedDrillItemSet="linkedDrillItemSet";
    public static final String linkedDrillItemSets="linkedDrillItemSets";
    public static final String conditionalStyleRefs="conditionalStyleRefs";
    public static final String conditionalStyleRef="conditionalStyleRef";
    public static final String namedConditionalStyles="namedConditionalStyles";
    public static final String conditionalStyles="conditionalStyles";
    public static final String conditionalRender="conditionalRender";
    public static final String summaryText="summaryText";
    
    
    //PROMPT LAYOUT COMPONENTS
    public static final String prmtPromptButton="promptButton";
    /**
     * The prmt prefix lives only in the Java field names. The values are the bare component names,
     * so V5.prmtTextBox equals "textBox" and contains no "prmt" text.
     */
    public static final String prmtTextBox="textBox";
    public static final String prmtSelectWithTree="selectWithTree";
    public static final String prmtGelectWithSearch="selectWithSearch";
    public static final String prmtGeneratedPrompt="generatedPrompt";
    public static final String prmtSelectTime="selectTime";
    public static final String prmtSelectDate="selectDate";
    public static final String prmtSelectInterval="selectInterval";
    public static final String prmtSelectValue="selectValue";
    
    
    

    //LAYOUT COMPONENTS
    public static final String block = "block";
    /**
     * "repeaterTable".startsWith(V5.repeater) is true, so a prefix test would mix the two. Only
     * equals keeps repeater and repeaterTable apart.
     */
    public static final String repeater = "repeater";
    public static final String repeaterTable = "repeaterTable";
    public static final String singleton = "singleton";
    public static final String sortList = "sortList";
    public static final String sortItem = "sortItem";
    public static final String textItem = "textItem";
    public static final String contextItemText = "contextItemText";
    public static final String HTMLItem = "HTMLItem";
    public static final String richTextItem = "richTextItem";
    public static final String CMMMap = "CMMMap";    
    public static final String bookmark = "bookmark";
    public static final String image = "image";
    public static final String defaultMeasure = "defaultMeasure";
    public static final String staticValue = "staticValue";
    public static final String date = "date";
    public static final String time = "time";
    public static final String pageNumber = "pageNumber";

    
    /**
     * layoutComponentOverride and layoutComponentRef, defined earlier, share a prefix but are
     * different tokens; neither equals the other.
     */
    public static final String layoutComponentOverride = "layoutComponentOverride";
    public static final String propertyList = "propertyList";
    public static final String propertyItem = "propertyItem";
    public static final String dataFormat = "dataFormat";
    public static final String dataSource = "dataSource";
    public static final String noDataHandler = "noDataHandler";
    public static final String memberCaption = "memberCaption";
    public static final String cellValue = "cellValue";
    public static final String dataItemLabel = "dataItemLabel";
   
    //QUERY  
    public static final String queries = "queries";
    /**
     * query and queries differ only in their ending. The same applies to slicer, slicerMemberSet,
     * and the other near pairs in this group.
     */
    public static final String query = "query";
    public static final String slicer = "slicer";
    public static final String contextSlice = "contextSlice";
    public static final String contextSliceDefinition = "contextSliceDefinition";    
    public static final String parameterizedSlice = "parameterizedSlice";
    public static final String slicerMemberSet = "slicerMemberSet";
    public static final String selection = "selection";
    public static final String source = "source";
    /**
     * Every token from dataItemSet to dataItemMemberSet starts with "dataItem". For example
     * "dataItemSet".startsWith(V5.dataItem) is true, while V5.dataItem itself is exactly
     * "dataItem".
     */
    public static final String dataItemSet = "dataItemSet";
    public static final String dataItemSetExpression = "dataItemSetExpression";
    public static final String dataItemChildrenSet = "dataItemChildrenSet";
    public static final String dataItemLevelSet = "dataItemLevelSet";
    public static final String dataItemHierarchySet = "dataItemHierarchySet";
    public static final String dataItemNamedSet = "dataItemNamedSet";
    public static final String dataItemValue = "dataItemValue";
    public static final String dataItemMemberSet = "dataItemMemberSet";

    /**
     * The set tokens in this run all begin with "set", as does V5.setSorting further down. A test
     * with startsWith("set") also catches that one.
     */
    public static final String setDefinition = "setDefinition";
    public static final String baseSet = "baseSet";    
    public static final String setExceptMembers = "setExceptMembers";
    public static final String setExpandMember = "setExpandMember";
    public static final String setExplicitMembers = "setExplicitMembers";
    public static final String setLevelMembers = "setLevelMembers";
    public static final String setChildrenMembers = "setChildrenMembers";
    public static final String setExpression = "setExpression";
    public static final String setHierarchyMembers = "setHierarchyMembers";
    public static final String setCollapseMember = "setCollapseMember";
    
    /**
     * dataItemMeasure and dataItemCalculatedMeasure both end in "Measure", and dataItemMember and
     * dataItemCalculatedMember both end in "Member". An endsWith test therefore groups each pair,
     * while equals tells them apart.
     */
    public static final String dataItemMeasure = "dataItemMeasure";
    public static final String dataItemCalculatedMeasure = "dataItemCalculatedMeasure";
    public static final String dataItemMember = "dataItemMember";    
    public static final String dataItemCalculatedMember = "dataItemCalculatedMember";
    public static final String dataItemCalculated="dataItemCalculated";
    public static final String dataItem = "dataItem";
    public static final String dataItemTuple = "dataItemTuple";
    public static final String dataItemEdgeSummary = "dataItemEdgeSummary";
    public static final String dataItemListSummary = "dataItemListSummary";
    public static final String dataItemDimensionalEdgeSummary = "dataItemDimensionalEdgeSummary";
    public static final String setSorting = "setSorting";
    /**
     * The dm tokens form one run: dmDimension, dmHierarchy, dmLevel, dmMembers, dmMember, and the
     * dmTuple forms below. dmMembers and dmMember differ only by the trailing s.
     */
    public static final String dmDimension = "dmDimension";
    public static final String dmHierarchy = "dmHierarchy";
    public static final String dmLevel = "dmLevel";
    public static final String dmMembers = "dmMembers";
    public static final String dmMember = "dmMember";
    
    public static final String dmTuple = "dmTuple";
    public static final String dmTuplePart = "dmTuplePart";
    public static final String dmTuplePartDataItemRef = "dmTuplePartDataItemRef";
    
    /**
     * Three-letter upper-case tokens matched case-sensitively, so "mun" does not equal V5.MUN.
     * V5.RAP_HUN further down contains "HUN" but is a separate, longer string.
     */
    public static final String MUN = "MUN";
    public static final String HUN = "HUN";
    public static final String DUN = "DUN";
    public static final String LUN = "LUN";  //Level unique name
    
    public static final String itemCaption = "itemCaption";
    public static final String expression = "expression";
    
    /**
     * The drill tokens all start with "drill", so startsWith("drill") groups them. drillUpBehavior
     * and drillDownBehavior differ only in their middle word.
     */
    public static final String drillBehavior="drillBehavior";
    public static final String memberSetStructure="memberSetStructure";
    public static final String memberSet="memberSet";
    public static final String drillQueryBehavior="drillQueryBehavior";
    public static final String drillDataItemBehavior="drillDataItemBehavior";    
    public static final String drillSimpleType="drillSimpleType";
    public static final String drillChange="drillChange";
    public static final String drillUpBehavior="drillUpBehavior";
    public static final String drillDownBehavior="drillDownBehavior";    
    public static final String drillChangeToDepthBasedExpression="drillChangeToDepthBasedExpression";
    public static final String drillAncestor = "drillAncestor";    
    
    public static final String bookletItem="bookletItem";

    
    /**
     * The crosstab tokens share the "crosstab" prefix in their values. V5.content, declared among
     * them, has no such prefix and differs from V5.contents by one letter.
     */
    public static final String crosstab = "crosstab";
    public static final String crosstabCorner="crosstabCorner";
    public static final String crosstabNodeMember="crosstabNodeMember";
    public static final String crosstabNodeMembers="crosstabNodeMembers";
    public static final String crosstabNode = "crosstabNode";
    public static final String crosstabNestedNodes = "crosstabNestedNodes";
    public static final String crosstabRows = "crosstabRows";
    public static final String crosstabSpacer = "crosstabSpacer";
    public static final String crosstabColumns = "crosstabColumns";
    public static final String crosstabSuppress = "crosstabSuppress";
    public static final String crosstabFactCell = "crosstabFactCell";
    public static final String content = "content";
    public static final String factCell = "factCell";
    
    /**
     * crosstabColumnNodeStyle and crosstabRowNodeStyle start with "crosstab", so a
     * startsWith("crosstab") test includes them along with the structural tokens above.
     */
    public static final String crosstabColumnNodeStyle = "crosstabColumnNodeStyle";
    public static final String crosstabRowNodeStyle = "crosstabRowNodeStyle";
    
    /**
     * The list tokens share a "list" prefix, except rowCells and rowCell. Code that groups list
     * parts by prefix has to add those two by name.
     */
    public static final String list = "list";
    public static final String listColumnBody="listColumnBody";
    public static final String listColumnTitle="listColumnTitle";
    public static final String listColumns = "listColumns";
    public static final String listColumn = "listColumn";
    public static final String listGroups ="listGroups";
    public static final String listGroup ="listGroup";
    public static final String listOverallGroup = "listOverallGroup";
    public static final String listHeader = "listHeader";
    public static final String listFooter = "listFooter";
    public static final String listRows = "listRows";
    public static final String listRow = "listRow";
    public static final String rowCells = "rowCells";
    public static final String rowCell = "rowCell";
    public static final String listSuppress = "listSuppress";
    
    /**
     * detailFilters and summaryFilters are distinct containers, as are detailFilter and
     * summaryFilter. The filter* tokens that follow are matched each by full text.
     */
    public static final String detailFilters = "detailFilters";
    public static final String detailFilter = "detailFilter";
    public static final String filterDefinition = "filterDefinition";
    public static final String filterValue = "filterValue";    
    public static final String filterValues = "filterValues";
    public static final String filterCompare = "filterCompare";
    public static final String filterInMembers="filterInMembers";
    public static final String filterInValues="filterInValues";
    public static final String filterRange = "filterRange";
    public static final String filterFrom = "filterFrom";
    public static final String filterTo = "filterTo";
    public static final String filterExpression = "filterExpression";
    public static final String summaryFilters = "summaryFilters";
    public static final String summaryFilter = "summaryFilter";
    public static final String filterNulls="filterNulls";
    public static final String filterStringCompare = "filterStringCompare";
    
    //CHART
    public static final String chartNodes = "chartNodes";
    /**
     * chartNodes, chartNode, chartNodeMembers and chartNodeMember again differ only by endings.
     * startsWith("chartNode") matches all four.
     */
    public static final String chartNode = "chartNode";
    public static final String chartNodeMembers = "chartNodeMembers";
    public static final String chartNodeMember = "chartNodeMember";
    public static final String chartContents = "chartContents";
    public static final String chartTextItem = "chartTextItem";
    public static final String chartNestedNodes = "chartNestedNodes";
    public static final String chartSuppress = "chartSuppress";
    public static final String chartBody = "chartBody";
    public static final String regionLayer = "regionLayer";
    public static final String pointLayer = "pointLayer";
    public static final String mapRegionLocation = "mapRegionLocation";
    public static final String mapPointLocation = "mapPointLocation";
    /**
     * line, bar and area are bare words. V5.v2_line, V5.v2_bar and V5.v2_area further down carry
     * "v2_" in front, so they never equal these three.
     */
    public static final String line = "line";
    public static final String bar = "bar";
    public static final String area = "area";
    
    /**
     * The "v2_" prefix is part of the value itself. "v2_chartBody".substring(3) gives "chartBody",
     * the text of V5.chartBody, but the two constants are not equal as they stand.
     */
    public static final String v2_chartBody="v2_chartBody";
    public static final String chartPalette="chartPalette";
    public static final String chartColor="chartColor";
    public static final String combinationChart="combinationChart";
    public static final String metricsChart="metricsChart";
    public static final String marimekkoChart="marimekkoChart";
    public static final String threeDCombinationChart="threeDCombinationChart";
    public static final String paretoChart="paretoChart";
    public static final String radarChart="radarChart";
    public static final String progressiveChart="progressiveChart";
    public static final String pieChart="pieChart";
    public static final String gaugeChart="gaugeChart";
    public static final String scatterChart="scatterChart";
    public static final String threeDScatterChart="threeDScatterChart";
    public static final String bubbleChart="bubbleChart";
    public static final String polarChart="polarChart";
    public static final String winLossChart="winLossChart";
    public static final String bulletChart="bulletChart";
    public static final String v2_combinationChart="v2_combinationChart";
    public static final String v2_scatterChart="v2_scatterChart";
    public static final String v2_bubbleChart="v2_bubbleChart";
    public static final String v2_pieChart="v2_pieChart";
    public static final String mapChart="mapChart";
    public static final String v2_gaugeChart="v2_gaugeChart";
    public static final String v2_matrixChart="v2_matrixChart";
    public static final String v2_quadrant="v2_quadrant";
    public static final String v2_paretoChart="v2_paretoChart";
    public static final String v2_progressiveChart="v2_progressiveChart";
    public static final String v2_bulletChart="v2_bulletChart";

    
    /**
     * These chart type tokens are single strings joined by underscores. For example,
     * "v2_column_clustered_flat".split("_") yields four parts: v2, column, clustered and flat.
     */
    public static final String v2_column_clustered_flat="v2_column_clustered_flat";
    public static final String v2_column_stacked_flat="v2_column_stacked_flat";
    public static final String v2_column_percent_flat="v2_column_percent_flat";
    public static final String v2_column_box_clustered_depth="v2_column_box_clustered_depth";
    public static final String v2_column_box_stacked_depth="v2_column_box_stacked_depth";
    public static final String v2_column_box_percent_depth="v2_column_box_percent_depth";
    public static final String v2_bar_clustered_flat="v2_bar_clustered_flat";
    public static final String v2_bar_stacked_flat="v2_bar_stacked_flat";
    public static final String v2_bar_percent_flat="v2_bar_percent_flat";
    public static final String v2_bar_box_clustered_depth="v2_bar_box_clustered_depth";
    public static final String v2_bar_box_stacked_depth="v2_bar_box_stacked_depth";
    public static final String v2_bar_box_percent_depth="v2_bar_box_percent_depth";
    public static final String v2_combo_column_line_clustered="v2_combo_column_line_clustered";
    public static final String v2_combo_column_area_line_stacked_flat="v2_combo_column_area_line_stacked_flat";
    /**
     * micro_column_v2 and micro_bar_v2 put "v2" at the end, so a startsWith("v2_") test does not
     * match them, while endsWith("_v2") does.
     */
    public static final String micro_column_v2="micro_column_v2";
    public static final String micro_bar_v2="micro_bar_v2";    
    public static final String v2_line_markers="v2_line_markers";
    public static final String v2_line_clustered_depth="v2_line_clustered_depth";
    public static final String v2_line_clustered_3dmarkers="v2_line_clustered_3dmarkers";
    public static final String v2_line_stepAtPoint_clustered_flat="v2_line_stepAtPoint_clustered_flat";
    public static final String v2_point="v2_point";
    public static final String v2_point_clustered_markers="v2_point_clustered_markers";
    public static final String v2_point_clustered_3dmarkers="v2_point_clustered_3dmarkers";
    public static final String v2_area_stacked_flat="v2_area_stacked_flat";
    public static final String v2_area_percent_flat="v2_area_percent_flat";
    public static final String v2_area_stacked="v2_area_stacked";
    public static final String v2_area_percent="v2_area_percent";
    public static final String v2_bubble="v2_bubble";
    public static final String v2_bubble_3d="v2_bubble_3d";
    public static final String v2_line="v2_line";
    public static final String v2_bar="v2_bar";
    public static final String v2_area="v2_area";
    
    /**
     * "ordinalAxisX".startsWith(V5.ordinalAxis) is true, so the base axis and its X and Y forms
     * are told apart only with equals.
     */
    public static final String ordinalAxis="ordinalAxis";
    public static final String ordinalAxisX="ordinalAxisX";
    public static final String ordinalAxisY="ordinalAxisY";
    public static final String commonClusters="commonClusters";
    public static final String marimekkoBarClusters="marimekkoBarClusters";
    public static final String paretoBarClusters="paretoBarClusters";
    public static final String radialClusters="radialClusters";
    public static final String progressiveBars="progressiveBars";
    public static final String pies="pies";
    public static final String gauges="gauges";
    public static final String pointClusters="pointClusters";
    public static final String winLossBars="winLossBars";
    
    
    public static final String v2_commonAxis="v2_commonAxis";
    public static final String v2_category="v2_category";
    public static final String v2_linePaletteEntries="v2_linePaletteEntries";
    public static final String v2_linePaletteEntry="v2_linePaletteEntry";
    public static final String v2_solidPalette="v2_solidPalette";
    public static final String v2_solidPaletteEntries="v2_solidPaletteEntries";
    public static final String v2_solidPaletteEntry="v2_solidPaletteEntry";
    public static final String v2_pointPalette="v2_pointPalette";
    public static final String v2_pointColorByValue="v2_pointColorByValue";
    public static final String v2_pointPaletteEntries="v2_pointPaletteEntries";
    public static final String v2_pointColorByValueEntries="v2_pointColorByValueEntries";
    public static final String v2_pointPaletteEntry="v2_pointPaletteEntry";
    public static final String v2_fillEffect="v2_fillEffect";
    public static final String v2_lineFill="v2_lineFill";
    public static final String v2_linePalette="v2_linePalette";    
    public static final String v2_progressivePalette="v2_progressivePalette";
    public static final String v2_radialRectGradient="v2_radialRectGradient";
    public static final String v2_radialLinearGradient="v2_radialLinearGradient";
    public static final String v2_conditionalLinePalette="v2_conditionalLinePalette";
    public static final String v2_conditionalSolidPalette="v2_conditionalSolidPalette";
    public static final String v2_conditionalPointPalette="v2_conditionalPointPalette";
    public static final String v2_ordinalAxis="v2_ordinalAxis";
    public static final String v2_legend="v2_legend";
    public static final String v2_legendTitle="v2_legendTitle";
    public static final String v2_trendLines="v2_trendLines";
    /**
     * Condition tokens come in three parallel forms: a plain one, a "line" one and a "point" one,
     * e.g. v2_stringCondition, v2_lineStringCondition and v2_pointStringCondition. Each form is a
     * separate string matched by full text.
     */
    public static final String v2_advancedPointCondition="v2_advancedPointCondition";
    public static final String v2_lineAdvancedCondition="v2_lineAdvancedCondition";
    public static final String v2_advancedCondition="v2_advancedCondition";
    public static final String v2_pointRangeCondition="v2_pointRangeCondition";
    public static final String v2_lineRangeCondition="v2_lineRangeCondition";
    public static final String v2_rangeCondition="v2_rangeCondition";
    public static final String v2_pointStringCondition="v2_pointStringCondition";
    public static final String v2_lineStringCondition="v2_lineStringCondition";
    public static final String v2_stringCondition="v2_stringCondition";
    public static final String v2_pointStringCases="v2_pointStringCases";
    public static final String v2_lineStringCases="v2_lineStringCases";
    public static final String v2_stringConditionalCases="v2_stringConditionalCases";
    public static final String v2_pointStringValueList="v2_pointStringValueList";
    public static final String v2_lineStringValueList="v2_lineStringValueList";
    public static final String v2_stringValueList="v2_stringValueList";
    public static final String v2_pointStringCriteria="v2_pointStringCriteria";
    public static final String v2_lineStringCriteria="v2_lineStringCriteria";
    public static final String v2_stringCriteria="v2_stringCriteria";
    public static final String v2_conditionalPaletteEntryLabel="v2_conditionalPaletteEntryLabel";
    public static final String v2_stringValues="v2_stringValues";
    public static final String v2_conditionalCases="v2_conditionalCases";
    public static final String v2_lineCases="v2_lineCases";
    public static final String v2_pointCases="v2_pointCases";
    public static final String v2_conditionalCase="v2_conditionalCase";
    public static final String v2_lineCase="v2_lineCase";
    public static final String v2_pointCase="v2_pointCase";
    public static final String v2_rangeConditionalCases="v2_rangeConditionalCases";
    public static final String v2_lineRangeCases="v2_lineRangeCases";
    public static final String v2_pointRangeCases="v2_pointRangeCases";
    public static final String v2_rangeConditionalCase="v2_rangeConditionalCase";
    public static final String v2_lineRangeCase="v2_lineRangeCase";
    public static final String v2_pointRangeCase="v2_pointRangeCase";
    public static final String v2_color="v2_color";
    public static final String v2_label="v2_label";
    public static final String v2_chartTextItems="v2_chartTextItems";
    public static final String v2_chartTextItem="v2_chartTextItem";
    
    /**
     * defaultChartMeasure and V5.v2_defaultChartMeasure are separate tokens. Only the second
     * carries the "v2_" prefix.
     */
    public static final String defaultChartMeasure="defaultChartMeasure";    
    public static final String targetMeasure="targetMeasure";
    public static final String toleranceMeasure="toleranceMeasure";
    public static final String pointYMeasure="pointYMeasure";
    public static final String pointXMeasure="pointXMeasure";
    public static final String pointZMeasure="pointZMeasure";
    public static final String radialMeasure="radialMeasure";
    public static final String bubbleMeasure="bubbleMeasure";
    public static final String v2_chartMeasure="v2_chartMeasure";
    public static final String v2_defaultChartMeasure="v2_defaultChartMeasure";
    public static final String v2_bubbleMeasure="v2_bubbleMeasure";    
    public static final String v2_bulletMeasure="v2_bulletMeasure";
    public static final String v2_bulletTargetMeasure="v2_bulletTargetMeasure";
    
    
    public static final String angularMeasure="angularMeasure";
    public static final String actualChartMeasure="actualChartMeasure";
    public static final String targetChartMeasure="targetChartMeasure";
    public static final String winLossChartMeasure="winLossChartMeasure";
    public static final String pointSizeMeasure="pointSizeMeasure";
    public static final String pointMeasure="pointMeasure";
    public static final String regionMeasure="regionMeasure";
    public static final String v2_colorByValueMeasure="v2_colorByValueMeasure";
    
    
    

    

    
    
    /**
     * pieSlices and paretoBars have "v2_" twins further down, V5.v2_pieSlices and
     * V5.v2_paretoBars, which never compare equal to them.
     */
    public static final String combinationChartTypes="combinationChartTypes";
    public static final String threeDCombinationChartTypes="threeDCombinationChartTypes";
    public static final String pieSlices="pieSlices";
    public static final String indicators="indicators"; //Marimekko Rectangles
    public static final String paretoBars="paretoBars";
    public static final String marimekkoBars="marimekkoBars";
    public static final String points="points";
    
    
    public static final String v2_pieSlices="v2_pieSlices";
    public static final String v2_series="v2_series";
    public static final String v2_combinationChartTypes="v2_combinationChartTypes";
    public static final String v2_topLeftAxis="v2_topLeftAxis";
    public static final String v2_topRightAxis="v2_topRightAxis";
    public static final String v2_bottomLeftAxis="v2_bottomLeftAxis";
    public static final String v2_bottomRightAxis="v2_bottomRightAxis";
    public static final String v2_gaugeNeedle="v2_gaugeNeedle";
    public static final String v2_gaugeAxes="v2_gaugeAxes";
    public static final String v2_gaugeAxis="v2_gaugeAxis";
    public static final String v2_paretoBars="v2_paretoBars";
    
    
    
    /**
     * "numericalAxisY1".startsWith(V5.numericalAxis) is true, so the shared axis and its Y1 and Y2
     * forms need equals to stay apart.
     */
    public static final String numericalAxisY1="numericalAxisY1";
    public static final String numericalAxisY2="numericalAxisY2";
    public static final String numericalAxis="numericalAxis";
    public static final String baseline="baseline";
    public static final String baselines="baselines";
    public static final String noteContent="noteContent";
    public static final String marker="marker";
    public static final String pointChartBaseline="pointChartBaseline";
    public static final String threeDComboBaseline="threeDComboBaseline";
    /**
     * chartTitle, chartFooter and chartSubTitle begin with "chart" like many tokens above. A
     * prefix test on "chart" is too wide to single them out.
     */
    public static final String chartTitle="chartTitle";
    public static final String chartFooter="chartFooter";
    public static final String chartSubTitle="chartSubTitle";      
    public static final String threeDScatterBaseline="threeDScatterBaseline";
    public static final String pointChartMarker="pointChartMarker";
    
    public static final String axisTitle="axisTitle";

    
    public static final String legendTitle="legendTitle";

    public static final String legend="legend";
    public static final String regionColorLegendTitle="regionColorLegendTitle";
    public static final String pointColorLegendTitle="pointColorLegendTitle";
    public static final String pointSizeLegendTitle="pointSizeLegendTitle";
    public static final String threeDLine="threeDLine";
    public static final String threeDBar="threeDBar";
    public static final String threeDArea="threeDArea";
    public static final String pointChartBaselines="pointChartBaselines";
    /**
     * openMarker and closeMarker are a matched pair of separate tokens; neither equals V5.marker.
     */
    public static final String openMarker="openMarker";
    
    public static final String closeMarker="closeMarker";
    
    public static final String v2_xAxis="v2_xAxis";
    public static final String v2_yAxis="v2_yAxis";
    public static final String v2_numericBaselines="v2_numericBaselines";
    public static final String v2_axis="v2_axis";
    public static final String v2_axisRange="v2_axisRange";
    public static final String v2_solidColor="v2_solidColor";
    public static final String v2_linearGradient="v2_linearGradient";
    public static final String v2_gradientColor="v2_gradientColor";
    public static final String v2_pattern="v2_pattern";
    
    
    
    
    /**
     * tableRows, tableRow, tableCells and tableCell follow the same plural and singular pattern as
     * the list and crosstab groups.
     */
    public static final String table="table";
    public static final String tableRows="tableRows";
    public static final String tableRow="tableRow";
    public static final String tableCells="tableCells";
    public static final String tableCell="tableCell";
    /**
     * conditionalBlocks, conditionalBlockDefault, conditionalBlockCases and conditionalBlock all
     * start with "conditionalBlock", so a prefix test would include all four.
     */
    public static final String conditionalBlocks="conditionalBlocks";    
    public static final String conditionalBlockDefault="conditionalBlockDefault";
    public static final String conditionalBlockCases="conditionalBlockCases";
    public static final String conditionalBlock="conditionalBlock";
    /**
     * reportVariables and reportVariable differ only by the trailing s, and variableValues and
     * variableValue likewise.
     */
    public static final String reportVariables="reportVariables";
    public static final String reportVariable="reportVariable";
    public static final String reportExpression="reportExpression";
    public static final String variableValues="variableValues";
    public static final String variableValue="variableValue";
    public static final String conditionalDataSources="conditionalDataSources";
    public static final String conditionalDataSource="conditionalDataSource";
    
    public static final String v2_chartDataLabels="v2_chartDataLabels";
    public static final String v2_pieDataLabels="v2_pieDataLabels";
    public static final String v2_scatterDataLabels="v2_scatterDataLabels";
    public static final String v2_bubbleDataLabels="v2_bubbleDataLabels";
    
    public static final String v2_combinationTypeTooltips="v2_combinationTypeTooltips";
    public static final String v2_pieTooltips="v2_pieTooltips";
    public static final String v2_basicTooltips="v2_basicTooltips";
    
    public static final String v2_stringValue="v2_stringValue";
    public static final String v2_rangeRemaining="v2_rangeRemaining";
    public static final String v2_lineRangeRemaining="v2_lineRangeRemaining";
    public static final String v2_pointRangeRemaining="v2_pointRangeRemaining";
    
    public static final String reportCondition="reportCondition";
    
    /**
     * v2_matrix is a prefix of v2_matrixColumns, v2_matrixRows and the label tokens, so only
     * equals picks out the bare v2_matrix.
     */
    public static final String v2_matrix="v2_matrix";
    public static final String v2_matrixColumns="v2_matrixColumns";
    public static final String v2_matrixColumnLabels="v2_matrixColumnLabels";
    public static final String v2_matrixRows="v2_matrixRows";
    public static final String v2_matrixRowLabels="v2_matrixRowLabels";
    public static final String v2_axisTitle="v2_axisTitle";
    public static final String v2_chartTextContents="v2_chartTextContents";
    public static final String v2_automaticText="v2_automaticText";
    
    public static final String conditionalDataItem="conditionalDataItem";
    public static final String conditonalDataItem="conditonalDataItem";
    public static final String reportDrills="reportDrills";
    public static final String reportDrill="reportDrill";
    public static final String dimensionInfo="dimensionInfo";
    public static final String mapRegionRefinementLocation="mapRegionRefinementLocation";
    public static final String mapPointRefinementLocation="mapPointRefinementLocation";
    public static final String v2_automaticRange="v2_automaticRange";
    public static final String v2_progressiveAxis="v2_progressiveAxis";
    public static final String indentation="indentation";
    
    
    //OTHER
    public static final String member = "member";
    
    public static final String rp_name = "rp_name"; //RAP PINS
    /**
     * The value ends in an underscore. Code joining it with another token gets the separator from
     * this value, so adding one again would double it.
     */
    public static final String rp_originalName_ = "rp_originalName_"; //RAP PINS
    
    //RAP extra properties
    public static final String RAP_FilterableItem = "RAP_FilterableItem";
    /**
     * The value is the same text as the field name, so V5.DesktopV5ReportGenerator equals
     * "DesktopV5ReportGenerator".
     */
    public static final String DesktopV5ReportGenerator = "DesktopV5ReportGenerator";
    public static final String DesktopV5ReportGenerator_NOROLLUP_PREFIX = "_NOROLLLUP_";
    public static final String RAP_LinkedSetItem = "RAP_LinkedSetItem";
    public static final String RAP_SetFilterSlidersEnabled = "RAP_SetFilterSlidersEnabled";
    /**
     * The value ends in an underscore, like V5.rp_originalName_. Any text appended to it follows
     * directly after that underscore.
     */
    public static final String RAP_LocalizedItemCaptions_ = "RAP_LocalizedItemCaptions_";
    public static final String RAP_NonNativeLocaleEdits = "RAP_NonNativeLocaleEdits";    
    public static final String RAP_DrillResetItem = "RAP_DrillResetItem";    
    public static final String RAP_DrillResetExpression = "RAP_DrillResetExpression";    
    public static final String RAP_HUN = "RAP_HUN";    
    
    
    //Insight V5 viz structure
    public static final String viz="viz";
    /**
     * The viz tokens share the "viz" prefix. vizDataSets and vizDataSet, and vizCategoryDataItems
     * and vizCategoryDataItem, differ only by the trailing s.
     */
    public static final String vizDataSets="vizDataSets";
    public static final String vizDataSet="vizDataSet";
    public static final String vizCategoryEdge="vizCategoryEdge";
    public static final String vizCategoryDataItems="vizCategoryDataItems";
    public static final String vizCategoryDataItem="vizCategoryDataItem";
    public static final String vizValue="vizValue";
    public static final String vizLabel="vizLabel";
    public static final String vizDefaultMeasure="vizDefaultMeasure";
    /**
     * localizedText, localeText and defaultText all end in "Text" but share no prefix with the viz
     * tokens around them. They are matched each by full text.
     */
    public static final String localizedText="localizedText";
    public static final String localeText="localeText";
    public static final String defaultText="defaultText";    
    public static final String vizPropertyValues="vizPropertyValues";
    public static final String vizPropertyIntegerValue="vizPropertyIntegerValue";    
    /**
     * vizCategoryLevel, vizCategoryLevels, vizCategoryField and vizCategories all start with
     * "vizCategor". A prefix test on "vizCategory" misses vizCategories, since its text continues
     * "ies".
     */
    public static final String vizCategoryLevel="vizCategoryLevel";
    public static final String vizCategoryLevels="vizCategoryLevels";
    public static final String vizCategoryField="vizCategoryField";   
    public static final String vizCategories="vizCategories";
    
    
}
