/*
 * Holds fixed lookup data about chart types: display-type ID strings, lists of IDs counted as
 * targets, bit flags for chart traits, and maps and sets keyed by chart or element names such as
 * "pieChart" or "v2_bar". Every table is a public static field filled once by the static
 * initializer when the class is first used, so all callers share the same objects. Several tables
 * chain: an element name gives a conditional palette type, and that type keys the condition, case
 * and value-list name maps. concatenateArrays joins chart-specific attribute names with the common
 * ones while SupportedAttributes is built.
 */
package com.norbevia.rap.actions.v5spechelpers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * No instances are needed because all data is static. None of the collection fields is final and
 * each holds a mutable collection, so a put, add or reassignment by any caller is seen by every
 * other user for the rest of the run. The JVM runs the static block once under its
 * class-initialization lock, but nothing in this class guards changes made afterwards.
 */
public class ChartElements  {

    /**
     * Each constant holds the same text as its name, for example pie_hole holds "pie_hole", so IDs
     * can be compared against these fields with equals. Changing a value changes which incoming
     * strings match it.
     */
    public static class DisplayTypeId {
        /**
         * unknown, crosstab and list are not added to targetChartTypes, targetV2ChartTypes or
         * microChartMap in this class.
         */
        public static final String unknown = "unknown";
        
        public static final String crosstab = "crosstab";
        
        public static final String list = "list";
        
        public static final String column_clustered_flat = "column_clustered_flat";
        public static final String column_clustered = "column_clustered";
        public static final String column_stacked_flat = "column_stacked_flat";
        public static final String column_stacked = "column_stacked";
        public static final String column_percent_flat = "column_percent_flat";
        public static final String column_percent = "column_percent";
        public static final String column_marimemkko = "column_marimemkko";
        public static final String column_3daxis = "column_3daxis";
        
        public static final String bar_clustered_flat = "bar_clustered_flat";
        public static final String bar_clustered = "bar_clustered";
        public static final String bar_stacked_flat = "bar_stacked_flat";
        public static final String bar_stacked = "bar_stacked";
        public static final String bar_percent_flat = "bar_percent_flat";
        public static final String bar_percent = "bar_percent";
        
        /**
         * None of the progressive, pareto, combo, radar, polar, metricsRange or quadrant IDs is
         * added to targetChartTypes, nor is column_marimemkko; of the point IDs only
         * point_clustered is.
         */
        public static final String column_progressive_flat = "column_progressive_flat";
        public static final String column_progressive = "column_progressive";
        public static final String bar_progressive_flat = "bar_progressive_flat";
        public static final String bar_progressive = "bar_progressive";
        
        public static final String pareto_column_stacked_flat = "pareto_column_stacked_flat";
        public static final String pareto_column_stacked = "pareto_column_stacked";
        public static final String pareto_bar_stacked_flat = "pareto_bar_stacked_flat";
        public static final String pareto_bar_stacked = "pareto_bar_stacked";
        
        public static final String line_clustered_flat_markers = "line_clustered_flat_markers";
        public static final String line_clustered_flat = "line_clustered_flat";
        public static final String line_clustered = "line_clustered";
        public static final String line_stepAtPoint_clustered_flat_markers = "line_stepAtPoint_clustered_flat_markers";
        public static final String line_stepAtPoint_clustered_flat = "line_stepAtPoint_clustered_flat";
        public static final String line_stacked_flat_markers = "line_stacked_flat_markers";
        public static final String line_stacked_flat = "line_stacked_flat";
        public static final String line_stacked = "line_stacked";
        public static final String line_percent_flat_markers = "line_percent_flat_markers";
        public static final String line_percent_flat = "line_percent_flat";
        public static final String line_percent = "line_percent";
        public static final String line_3daxis = "line_3daxis";
        
        public static final String pie_flat = "pie_flat";
        public static final String pie_flat_hole = "pie_flat_hole";
        public static final String pie = "pie";
        public static final String pie_hole = "pie_hole";
        
        public static final String area_clustered_flat = "area_clustered_flat";
        public static final String area_clustered = "area_clustered";
        public static final String area_stacked_flat = "area_stacked_flat";
        public static final String area_stacked = "area_stacked";
        public static final String area_percent_flat = "area_percent_flat";
        public static final String area_percent = "area_percent";
        public static final String area_3daxis = "area_3daxis";
        
        public static final String combo_column_area_line_clustered_flat = "combo_column_area_line_clustered_flat";
        public static final String combo_column_area_line_clustered = "combo_column_area_line_clustered";
        public static final String combo_column_area_line_stacked_flat = "combo_column_area_line_stacked_flat";
        public static final String combo_column_area_line_stacked = "combo_column_area_line_stacked";
        public static final String combo_3daxis = "combo_3daxis";
        
        public static final String scatter = "scatter";
        public static final String bubble = "bubble";
        public static final String bubble_zeroBased = "bubble_zeroBased";
        public static final String quadrant = "quadrant";
        public static final String point_clustered = "point_clustered";
        public static final String point_clustered_markers = "point_clustered_markers";
        public static final String scatter_3daxis = "scatter_3daxis";
        
        public static final String radar_markers = "radar_markers";
        public static final String radar_flat = "radar_flat";
        public static final String radar_area_flat = "radar_area_flat";
        public static final String radar_stacked_flat = "radar_stacked_flat";
        public static final String polar_categorymarkers = "polar_categorymarkers";
        
        public static final String gauge_dial = "gauge_dial";
        
        public static final String metricsRange_column_flat = "metricsRange_column_flat";
        public static final String metricsRange_column = "metricsRange_column";
        public static final String metricsRange_area_flat = "metricsRange_area_flat";
        public static final String metricsRange_area = "metricsRange_area";
        public static final String metricsRange_line_flat = "metricsRange_line_flat";
        public static final String metricsRange_line = "metricsRange_line";
        public static final String metricsRange_line_flat_markers = "metricsRange_line_flat_markers";
        
        /**
         * Only micro_line, micro_bar and micro_column of this group are in targetChartTypes. The
         * stacked and stacked_percent variants appear only as values in microChartMap, and
         * micro_line_close, micro_line_opencloseminmax, micro_line_baseline and micro_win_loss
         * appear in no table here.
         */
        public static final String micro_line = "micro_line";	
        public static final String micro_line_close = "micro_line_close";
        public static final String micro_line_opencloseminmax = "micro_line_opencloseminmax";
        public static final String micro_line_baseline = "micro_line_baseline";
        public static final String micro_column = "micro_column";
        public static final String micro_column_stacked = "micro_column_stacked";
        public static final String micro_column_stacked_percent = "micro_column_stacked_percent";
        public static final String micro_bar = "micro_bar";
        public static final String micro_bar_stacked = "micro_bar_stacked";
        public static final String micro_bar_stacked_percent = "micro_bar_stacked_percent";
        public static final String micro_win_loss = "micro_win_loss";
        
        /**
         * The v2_ IDs feed targetV2ChartTypes. From these groups v2_point_clustered_circlemarkers,
         * v2_quadrant, both v2_combo IDs and all v2_pareto and v2_progressive IDs are left out of
         * that list.
         */
        public static final String v2_column_rectangle_clustered = "v2_column_rectangle_clustered";
        public static final String v2_column_rectangle_stacked = "v2_column_rectangle_stacked";
        public static final String v2_column_rectangle_percent = "v2_column_rectangle_percent";
        public static final String v2_column_box_clustered_depth = "v2_column_box_clustered_depth";
        public static final String v2_column_box_stacked_depth  = "v2_column_box_stacked_depth";
        public static final String v2_column_box_percent_depth  = "v2_column_box_percent_depth";
        
        public static final String v2_bar_rectangle_clustered = "v2_bar_rectangle_clustered";
        public static final String v2_bar_rectangle_stacked = "v2_bar_rectangle_stacked";
        public static final String v2_bar_rectangle_percent = "v2_bar_rectangle_percent";
        public static final String v2_bar_box_clustered_depth = "v2_bar_box_clustered_depth";
        public static final String v2_bar_box_stacked_depth  = "v2_bar_box_stacked_depth";
        public static final String v2_bar_box_percent_depth  = "v2_bar_box_percent_depth";
        
        public static final String v2_line_clustered = "v2_line_clustered";
        public static final String v2_line_clustered_markers = "v2_line_clustered_markers";
        public static final String v2_line_clustered_depth = "v2_line_clustered_depth";
        public static final String v2_line_clustered_3dmarkers = "v2_line_clustered_3dmarkers";				
        public static final String v2_stepped_line_at_points_clustered = "v2_stepped_line_at_points_clustered";
        public static final String v2_stepped_line_at_points_clustered_depth = "v2_stepped_line_at_points_clustered_depth";		
        public static final String v2_point_clustered_markers  = "v2_point_clustered_markers";
        public static final String v2_point_clustered_circlemarkers = "v2_point_clustered_circlemarkers";
        public static final String v2_point_clustered_3dmarkers  = "v2_point_clustered_3dmarkers";
        		
        public static final String v2_pie = "v2_pie";
        public static final String v2_donut = "v2_donut";
        public static final String v2_pie_depth_round = "v2_pie_depth_round";
        public static final String v2_donut_depth_round = "v2_donut_depth_round";
        
        public static final String v2_area_stacked_flat = "v2_area_stacked_flat";
        public static final String v2_area_percent_flat = "v2_area_percent_flat";
        public static final String v2_area_stacked = "v2_area_stacked";
        public static final String v2_area_percent = "v2_area_percent";
        
        public static final String v2_combo_column_line_clustered = "v2_combo_column_line_clustered";
        public static final String v2_combo_column_area_line_stacked_flat = "v2_combo_column_area_line_stacked_flat";
        
        public static final String v2_scatter = "v2_scatter";
        public static final String v2_bubble = "v2_bubble";
        public static final String v2_quadrant = "v2_quadrant";
        public static final String v2_bubble_3d = "v2_bubble_3d";
        
        public static final String v2_gauge = "v2_gauge";

        public static final String v2_pareto = "v2_pareto";
        public static final String v2_pareto_horisontal = "v2_pareto_horisontal";
        public static final String v2_pareto_with_depth = "v2_pareto_with_depth";
        public static final String v2_pareto_horisontal_with_depth = "v2_pareto_horisontal_with_depth";

        public static final String v2_progressive = "v2_progressive";
        public static final String v2_progressive_horisontal = "v2_progressive_horisontal";
        public static final String v2_progressive_with_depth = "v2_progressive_with_depth";
        public static final String v2_progressive_horisontal_with_depth = "v2_progressive_horisontal_with_depth";
        
        /**
         * micro_line_v2, micro_column_v2 and micro_bar_v2 are in targetV2ChartTypes and are also
         * the values for the v2 keys in microChartMap; the close, opencloseminmax and baseline _v2
         * IDs are in neither.
         */
        public static final String micro_line_v2 = "micro_line_v2";
        public static final String micro_line_close_v2 = "micro_line_close_v2";
        public static final String micro_line_opencloseminmax_v2 = "micro_line_opencloseminmax_v2";
        public static final String micro_line_baseline_v2 = "micro_line_baseline_v2";
        public static final String micro_column_v2 = "micro_column_v2";
        public static final String micro_bar_v2 = "micro_bar_v2";


        
    }

    /**
     * The 45 non-v2 display IDs treated as target types. The field initializer runs before the
     * static block because it appears earlier in the source, so the add calls below find an empty
     * list rather than null. As an ArrayList it keeps add order, allows duplicates, and contains
     * scans element by element.
     */
    public static  Collection<String> targetChartTypes= new ArrayList<String>();
    /**
     * The 35 v2_ and _v2 display IDs treated as targets; unlike targetChartTypes, the list is
     * created and filled inside the static block.
     */
    public static  Collection<String> targetV2ChartTypes;
    /**
     * Maps a full-size display ID to its micro-chart display ID. v2 keys map to _v2 micro IDs and
     * the rest map to plain micro IDs. A type with no micro form, such as pie, is not a key, so
     * get returns null for it.
     */
    public static  Map<String,String> microChartMap;
		
	//
	//  Bit flags describing chart display traits
	//

    public static  final int IS_3D = 1;
    /**
     * Each trait is a distinct power of two, so traits combine with | and are tested with &. For
     * example IS_LINE | HAS_MARKER = 8 | 32 = 40. Then 40 & HAS_MARKER is 32, which is non-zero,
     * while 40 & IS_BAR = 40 & 2 is 0.
     */
    public static  final int IS_BAR = 2;
    public static  final int IS_COLUMN = 4;
    public static  final int IS_LINE = 8;
    public static  final int IS_AREA = 16;
    public static  final int HAS_MARKER = 32;
    public static  final int IS_STACKED = 64;
    public static  final int IS_STACKED100PERCENT = 128;
    public static  final int IS_STEPATPOINT = 256;
    public static  final int NO_LINE = 512;
    public static  final int IS_MICRO = 1024;
    public static  final int HAS_BASELINE = 2048;
    public static  final int IS_LINE_CLOSE = 4096;
    /**
     * The 14 flags occupy bits 0 through 13, so all of them together give 16383, well inside an
     * int. A new flag must take an unused bit, 16384 next, or it would collide with an existing
     * trait.
     */
    public static  final int IS_LINE_OPEN_CLOSE = 8192;
    
	// Maps each chart type to its ordinal edge element
	//  

	public static  HashMap<String,String>  ordinalAxis;
	/**
	 * For each chart name, the measure element names it uses, in a fixed order. A chart that is
	 * not a key gives null.
	 */
	public static  HashMap<String,String[]> measureNames;
	/**
	 * The nine chart names that take several measures. Each member lists at least two names
	 * besides its default in measureNames, but the set is not derived from that table: mapChart
	 * lists three non-default names and is not a member.
	 */
	public static  HashSet<String> multiMeasureCharts;
	/**
	 * Five scatter and bubble chart names. Every member is also in multiMeasureCharts and in
	 * bogusDefaultMeasureCharts.
	 */
	public static  HashSet<String> noneMeasureEdgeCharts;
	/**
	 * Seven chart names, exactly the keys of chartMinimunNumberOfMeasures. All of them are in
	 * multiMeasureCharts, which also holds the three bullet charts.
	 */
	public static  HashSet<String> bogusDefaultMeasureCharts;
	/**
	 * Minimum measure count per chart. For scatterChart, threeDScatterChart, polarChart and
	 * bubbleChart it equals the number of names listed before the default in measureNames:
	 * bubbleChart has pointXMeasure, pointYMeasure and bubbleMeasure, which gives 3. Any other
	 * chart gets null from get, and unboxing that straight into an int throws
	 * NullPointerException.
	 */
	public static  HashMap<String, Integer> chartMinimunNumberOfMeasures;

	/**
	 * Four chart names held in a HashSet behind the Collection type, so contains is a hash lookup.
	 * Each is also a key of legendEdgeName.
	 */
	public static  Collection<String> comboChart;
	/**
	 * Chart name to the element name of its legend edge. A chart with no key here, such as
	 * progressiveChart or winLossChart, gets null.
	 */
	public static  HashMap<String,String> legendEdgeName;
	/**
	 * The five attribute names appended to the fifteen non-v2 chart keys of SupportedAttributes.
	 * It is declared above the static block, so it is set before concatenateArrays reads it there.
	 */
	private static  String[] SupportedAttributesCommon = {"refQuery","name","repeatEveryPage","showTooltips","maxHotspots"};
	/**
	 * Chart or element name to the attribute names allowed on it. Keys mix whole charts, such as
	 * pieChart, with elements, such as bar or v2_pieSlices.
	 */
	public static  Map<String, String[]> SupportedAttributes; 
 
    /*
    V2PaletteParentPath :  determines the element/path under which the palette element(s) will be created,
        e.g. the chart body element or the pie slices list.
    */

    public static  Map<String, String> V2PaletteParentPath; 
     /*
    V2ConditionalPaletteParentPath:  determines the element under which conditional palettes are placed,
    e.g. the chart body element or the pie slices list.
    */
    public static  Map<String, String> V2ConditionalPaletteParentPath;

   /*
    Maps element to its conditional palette type
    */
    public static  Map<String, String> V2ConditionalPaletteType;
 
   /*
    Maps conditional palette type to its condition and case element names
    */
    public static  Map<String, String> V2AdvancedCondition;
    /**
     * This map and the string-condition maps below are keyed by the three types
     * v2_conditionalPointPalette, v2_conditionalLinePalette and v2_conditionalSolidPalette. The
     * type found in V2ConditionalPaletteType therefore selects one consistent set of element
     * names.
     */
    public static  Map<String, String> V2RangeCondition;
    public static  Map<String, String> V2StringCondition;
    public static  Map<String, String> V2StringConditionCases;
    public static  Map<String, String> V2StringValueList;
    public static  Map<String, String> V2StringCriteria;
    public static  Map<String, String> V2AdvancedConditionCases;
    public static  Map<String, String> V2AdvancedConditionCase;
    public static  Map<String, String> V2RangeConditionCases;
    public static  Map<String, String> V2RangeConditionCase;
    /**
     * Keyed by range condition element names, which are the values of V2RangeCondition, not by
     * palette type, so reaching it takes two lookups.
     */
    public static  Map<String, String> V2RangeRemaining;

   /*
    Maps element to its default palette type
    */
    
    public static  Map<String, String> V2PaletteType;
  /*
    Maps palette type to palette entries
    */
   public static  Map<String, String> V2PaletteEntriesName;
  /*
    Maps palette type to palette entry
    */
   public static  Map<String, String> V2PaletteEntryName;
   /*
    Maps element to the data label wrapper element
    */
    public static  Map<String, String> V2DataLabelsParentPath;
   /*
    Maps element to the data label
    */
    public static  Map<String, String> V2DataLabels;
     /*
    Maps element to the tooltips element
   */
   public static  Map<String, String> V2Tooltips; 

    /**
     * Nine combination element names, each also a key of SupportedAttributes. There the non-v2
     * ones allow showBorders, v2_bar and v2_area allow borders, and v2_line allows nothing.
     */
    public static  Collection<String> comboElements;
    /**
     * Two v2 chart names; no chart is in both this set and ordinalEdgeIsMatrix.
     */
    public static  Collection<String> seriesEdgeIsMatrix;
    /**
     * Three chart names; bulletChart is the only non-v2 one.
     */
    public static  Collection<String> ordinalEdgeIsMatrix;
	/**
	 * 24 chart names: the 16 of puffedChartBody plus the 8 of puffedV2ChartBody, so those two sets
	 * together equal this one.
	 */
	public static  Collection<String> singleEdgeMatrixCharts;
	public static  Collection<String> puffedChartBody;
	public static  Collection<String> puffedV2ChartBody;
	/**
	 * Five point-based chart names; puffedPointClusters is this set without radarChart.
	 */
	public static  Collection<String> puffedPoints;
	/**
	 * Its four members are exactly the keys that ordinalAxis maps to pointClusters.
	 */
	public static  Collection<String> puffedPointClusters;

	/**
	 * Holds every measure element name that appears in any measureNames array, 21 in all, and
	 * nothing else. A new name added to measureNames must also be added here to keep that match.
	 */
	public static  Collection<String> puffedChartMeasures;
	/**
	 * An alias, not a copy: an add or remove through either field shows in both.
	 */
	public static  Collection<String> puffedMeasures;
	      
    static {
		//
		//  Target chart types
		//
		
		targetChartTypes.add(DisplayTypeId.column_clustered_flat);
		// The ArrayList keeps these in call order, so iteration over targetChartTypes follows the
		// order of the add calls.
		targetChartTypes.add(DisplayTypeId.column_clustered);
		targetChartTypes.add(DisplayTypeId.column_stacked_flat);
		targetChartTypes.add(DisplayTypeId.column_stacked);
		targetChartTypes.add(DisplayTypeId.column_percent_flat);
		targetChartTypes.add(DisplayTypeId.column_percent);
		targetChartTypes.add(DisplayTypeId.column_3daxis);

		targetChartTypes.add(DisplayTypeId.bar_clustered_flat);
		targetChartTypes.add(DisplayTypeId.bar_clustered);
		targetChartTypes.add(DisplayTypeId.bar_stacked_flat);
		targetChartTypes.add(DisplayTypeId.bar_stacked);
		targetChartTypes.add(DisplayTypeId.bar_percent_flat);
		targetChartTypes.add(DisplayTypeId.bar_percent);

		targetChartTypes.add(DisplayTypeId.line_clustered_flat_markers);
		targetChartTypes.add(DisplayTypeId.line_clustered_flat);
		targetChartTypes.add(DisplayTypeId.line_clustered);
		targetChartTypes.add(DisplayTypeId.line_stepAtPoint_clustered_flat_markers);
		targetChartTypes.add(DisplayTypeId.line_stepAtPoint_clustered_flat);
		targetChartTypes.add(DisplayTypeId.line_stacked_flat_markers);
		targetChartTypes.add(DisplayTypeId.line_stacked_flat);
		targetChartTypes.add(DisplayTypeId.line_stacked);
		targetChartTypes.add(DisplayTypeId.line_percent_flat_markers);
		targetChartTypes.add(DisplayTypeId.line_percent_flat);
		targetChartTypes.add(DisplayTypeId.line_percent);
		targetChartTypes.add(DisplayTypeId.line_3daxis);
		
		targetChartTypes.add(DisplayTypeId.pie_flat);
		targetChartTypes.add(DisplayTypeId.pie_flat_hole);
		targetChartTypes.add(DisplayTypeId.pie);
		targetChartTypes.add(DisplayTypeId.pie_hole);

		targetChartTypes.add(DisplayTypeId.area_clustered_flat);
		targetChartTypes.add(DisplayTypeId.area_clustered);
		targetChartTypes.add(DisplayTypeId.area_stacked_flat);
		targetChartTypes.add(DisplayTypeId.area_stacked);
		targetChartTypes.add(DisplayTypeId.area_percent_flat);
		targetChartTypes.add(DisplayTypeId.area_percent);
		targetChartTypes.add(DisplayTypeId.area_3daxis);

		targetChartTypes.add(DisplayTypeId.scatter);
		targetChartTypes.add(DisplayTypeId.bubble);
		targetChartTypes.add(DisplayTypeId.bubble_zeroBased);
		targetChartTypes.add(DisplayTypeId.point_clustered);
		targetChartTypes.add(DisplayTypeId.scatter_3daxis);
		
		targetChartTypes.add(DisplayTypeId.gauge_dial);
		
		targetChartTypes.add(DisplayTypeId.micro_line);
		targetChartTypes.add(DisplayTypeId.micro_bar);
		targetChartTypes.add(DisplayTypeId.micro_column);	
		
		// Created here rather than at its declaration; nothing earlier in the static block reads
		// it.
		targetV2ChartTypes = new ArrayList<String>();
		targetV2ChartTypes.add(DisplayTypeId.v2_column_rectangle_clustered);
		targetV2ChartTypes.add(DisplayTypeId.v2_column_rectangle_stacked);
		targetV2ChartTypes.add(DisplayTypeId.v2_column_rectangle_percent);
		targetV2ChartTypes.add(DisplayTypeId.v2_column_box_clustered_depth);
		targetV2ChartTypes.add(DisplayTypeId.v2_column_box_stacked_depth);
		targetV2ChartTypes.add(DisplayTypeId.v2_column_box_percent_depth);

		targetV2ChartTypes.add(DisplayTypeId.v2_bar_rectangle_clustered);
		targetV2ChartTypes.add(DisplayTypeId.v2_bar_rectangle_stacked);
		targetV2ChartTypes.add(DisplayTypeId.v2_bar_rectangle_percent);
		targetV2ChartTypes.add(DisplayTypeId.v2_bar_box_clustered_depth);
		targetV2ChartTypes.add(DisplayTypeId.v2_bar_box_stacked_depth);
		targetV2ChartTypes.add(DisplayTypeId.v2_bar_box_percent_depth);

		targetV2ChartTypes.add(DisplayTypeId.v2_line_clustered);
		targetV2ChartTypes.add(DisplayTypeId.v2_line_clustered_markers);
		targetV2ChartTypes.add(DisplayTypeId.v2_line_clustered_depth);	
		targetV2ChartTypes.add(DisplayTypeId.v2_line_clustered_3dmarkers);	
		targetV2ChartTypes.add(DisplayTypeId.v2_stepped_line_at_points_clustered);	
		targetV2ChartTypes.add(DisplayTypeId.v2_stepped_line_at_points_clustered_depth);	
		targetV2ChartTypes.add(DisplayTypeId.v2_point_clustered_markers);
		targetV2ChartTypes.add(DisplayTypeId.v2_point_clustered_3dmarkers);

		targetV2ChartTypes.add(DisplayTypeId.v2_pie);
		targetV2ChartTypes.add(DisplayTypeId.v2_pie_depth_round);
		targetV2ChartTypes.add(DisplayTypeId.v2_donut);
		targetV2ChartTypes.add(DisplayTypeId.v2_donut_depth_round);

		targetV2ChartTypes.add(DisplayTypeId.v2_area_stacked_flat);
		targetV2ChartTypes.add(DisplayTypeId.v2_area_percent_flat);
		targetV2ChartTypes.add(DisplayTypeId.v2_area_stacked);
		targetV2ChartTypes.add(DisplayTypeId.v2_area_percent);

		targetV2ChartTypes.add(DisplayTypeId.v2_scatter);
		targetV2ChartTypes.add(DisplayTypeId.v2_bubble);
		targetV2ChartTypes.add(DisplayTypeId.v2_bubble_3d);

		targetV2ChartTypes.add(DisplayTypeId.v2_gauge);

		targetV2ChartTypes.add(DisplayTypeId.micro_bar_v2);
		targetV2ChartTypes.add(DisplayTypeId.micro_column_v2);
		targetV2ChartTypes.add(DisplayTypeId.micro_line_v2);
		
		// Several keys can share one micro ID: v2_line_clustered and v2_line_clustered_markers
		// both give micro_line_v2, and the three line IDs below all give micro_line.
		microChartMap = new HashMap<String,String>();
		microChartMap.put(DisplayTypeId.v2_line_clustered, DisplayTypeId.micro_line_v2);
		microChartMap.put(DisplayTypeId.v2_line_clustered_markers, DisplayTypeId.micro_line_v2);
		microChartMap.put(DisplayTypeId.v2_bar_rectangle_clustered, DisplayTypeId.micro_bar_v2);
		microChartMap.put(DisplayTypeId.v2_column_rectangle_clustered, DisplayTypeId.micro_column_v2);
		
		microChartMap.put(DisplayTypeId.line_clustered, DisplayTypeId.micro_line);
		microChartMap.put(DisplayTypeId.line_clustered_flat, DisplayTypeId.micro_line);
		microChartMap.put(DisplayTypeId.line_clustered_flat_markers, DisplayTypeId.micro_line);
		microChartMap.put(DisplayTypeId.column_clustered, DisplayTypeId.micro_column);
		microChartMap.put(DisplayTypeId.column_clustered_flat, DisplayTypeId.micro_column);
		// Percent and stacked IDs stay separate: column_percent_flat gives
		// micro_column_stacked_percent, while column_stacked_flat gives micro_column_stacked. The
		// bar IDs below follow the same split.
		microChartMap.put(DisplayTypeId.column_percent, DisplayTypeId.micro_column_stacked_percent);
		microChartMap.put(DisplayTypeId.column_percent_flat, DisplayTypeId.micro_column_stacked_percent);
		microChartMap.put(DisplayTypeId.column_stacked, DisplayTypeId.micro_column_stacked);
		microChartMap.put(DisplayTypeId.column_stacked_flat, DisplayTypeId.micro_column_stacked);
		microChartMap.put(DisplayTypeId.bar_clustered, DisplayTypeId.micro_bar);
		microChartMap.put(DisplayTypeId.bar_clustered_flat, DisplayTypeId.micro_bar);
		microChartMap.put(DisplayTypeId.bar_percent, DisplayTypeId.micro_bar_stacked_percent);
		microChartMap.put(DisplayTypeId.bar_percent_flat, DisplayTypeId.micro_bar_stacked_percent);
		microChartMap.put(DisplayTypeId.bar_stacked, DisplayTypeId.micro_bar_stacked);
		microChartMap.put(DisplayTypeId.bar_stacked_flat, DisplayTypeId.micro_bar_stacked);

		// Keys are chart element names, not DisplayTypeId values, so a display ID such as pie_flat
		// is not a key. combinationChart, metricsChart and threeDCombinationChart share
		// commonClusters.
		ordinalAxis = new HashMap<String,String>();
		ordinalAxis.put("combinationChart","commonClusters");      
		ordinalAxis.put("metricsChart","commonClusters");      
		ordinalAxis.put("marimekkoChart","marimekkoBarClusters");      
		ordinalAxis.put("threeDCombinationChart","commonClusters");      
		ordinalAxis.put("paretoChart","paretoBarClusters");      
		ordinalAxis.put("radarChart","radialClusters");      
		ordinalAxis.put("progressiveChart","progressiveBars");      
		ordinalAxis.put("pieChart","pies");      
		ordinalAxis.put("gaugeChart","gauges");      
		// scatterChart, threeDScatterChart, bubbleChart and polarChart share pointClusters, while
		// radarChart uses radialClusters.
		ordinalAxis.put("scatterChart","pointClusters");      
		ordinalAxis.put("threeDScatterChart","pointClusters"); 
		ordinalAxis.put("bubbleChart","pointClusters");
		ordinalAxis.put("polarChart","pointClusters"); 
		ordinalAxis.put("winLossChart","winLossBars");
		// pie, scatter, bubble, gauge and bullet v2 charts all use v2_category, while
		// v2_paretoChart shares v2_commonAxis with v2_combinationChart.
		ordinalAxis.put("v2_pieChart","v2_category");      
		ordinalAxis.put("v2_combinationChart","v2_commonAxis");      
		ordinalAxis.put("v2_scatterChart","v2_category");      
		ordinalAxis.put("v2_bubbleChart","v2_category");      
		ordinalAxis.put("v2_paretoChart","v2_commonAxis");      
		ordinalAxis.put("v2_progressiveChart","v2_progressiveAxis");      
 		ordinalAxis.put("v2_gaugeChart","v2_category");      
		ordinalAxis.put("v2_bulletChart","v2_category"); 

		// In every entry except radarChart and mapChart, the last element is the default measure,
		// defaultChartMeasure or v2_defaultChartMeasure. The names before it are the
		// chart-specific measures.
		measureNames = new HashMap<String,String[]>();
		measureNames.put("pieChart",new String[]{"defaultChartMeasure"});
		measureNames.put("combinationChart",new String[]{"defaultChartMeasure"});
		measureNames.put("threeDCombinationChart",new String[]{"defaultChartMeasure"});
		measureNames.put("gaugeChart",new String[]{"defaultChartMeasure"});
		measureNames.put("paretoChart",new String[]{"defaultChartMeasure"});
		measureNames.put("marimekkoChart",new String[]{"defaultChartMeasure"});
		measureNames.put("progressiveChart",new String[]{"defaultChartMeasure"});
		// metricsChart lists targetMeasure and toleranceMeasure before its default, yet
		// chartMinimunNumberOfMeasures requires only 1 for it.
		measureNames.put("metricsChart",new String[]{"targetMeasure","toleranceMeasure","defaultChartMeasure"});
		measureNames.put("scatterChart",new String[]{"pointXMeasure","pointYMeasure","defaultChartMeasure"});
		measureNames.put("threeDScatterChart",new String[]{"pointXMeasure","pointYMeasure","pointZMeasure","defaultChartMeasure"});
		// radarChart's only entry is radialMeasure, so it has no default measure name here.
		measureNames.put("radarChart",new String[]{"radialMeasure"});
		measureNames.put("polarChart",new String[]{"radialMeasure","angularMeasure","defaultChartMeasure"});
		measureNames.put("bubbleChart",new String[]{"pointXMeasure","pointYMeasure","bubbleMeasure","defaultChartMeasure"});
		measureNames.put("bulletChart",new String[]{"actualChartMeasure","targetChartMeasure","defaultChartMeasure"});
		measureNames.put("winLossChart",new String[]{"winLossChartMeasure","defaultChartMeasure"});
		measureNames.put("v2_combinationChart",new String[]{"v2_defaultChartMeasure"});
		measureNames.put("v2_pieChart",new String[]{"v2_defaultChartMeasure"});
		// v2_chartMeasure fills two slots, so this array has 4 slots but only 3 distinct names.
		// The two slots can only be told apart by index, not by value.
		measureNames.put("v2_scatterChart",new String[]{"v2_chartMeasure","v2_chartMeasure","v2_colorByValueMeasure","v2_defaultChartMeasure"});
		measureNames.put("v2_bubbleChart",new String[]{"v2_chartMeasure","v2_chartMeasure","v2_bubbleMeasure","v2_colorByValueMeasure","v2_defaultChartMeasure"});
		measureNames.put("v2_gaugeChart",new String[]{"v2_defaultChartMeasure"});
		measureNames.put("v2_bulletChart",new String[]{"v2_bulletMeasure","v2_bulletTargetMeasure","v2_defaultChartMeasure"});
		measureNames.put("v2_paretoChart",new String[]{"v2_defaultChartMeasure"});
		measureNames.put("v2_progressiveChart",new String[]{"v2_defaultChartMeasure"});

		// mapChart puts defaultChartMeasure first rather than last, and it is not in
		// multiMeasureCharts.
		measureNames.put("mapChart",new String[]{"defaultChartMeasure","pointMeasure","pointSizeMeasure","regionMeasure"});

		multiMeasureCharts = new HashSet<String>();
		multiMeasureCharts.add("metricsChart");
		multiMeasureCharts.add("scatterChart");
		multiMeasureCharts.add("threeDScatterChart");
		multiMeasureCharts.add("polarChart");
		multiMeasureCharts.add("bubbleChart");
		multiMeasureCharts.add("bulletChart");
		multiMeasureCharts.add("v2_scatterChart");
		multiMeasureCharts.add("v2_bubbleChart");
		multiMeasureCharts.add("v2_bulletChart");

		noneMeasureEdgeCharts = new HashSet<String>();
		noneMeasureEdgeCharts.add("scatterChart");
		noneMeasureEdgeCharts.add("threeDScatterChart");
		noneMeasureEdgeCharts.add("bubbleChart");
		noneMeasureEdgeCharts.add("v2_scatterChart");
		noneMeasureEdgeCharts.add("v2_bubbleChart");

		bogusDefaultMeasureCharts = new HashSet<String>();
		bogusDefaultMeasureCharts.add("metricsChart");
		bogusDefaultMeasureCharts.add("scatterChart");
		bogusDefaultMeasureCharts.add("threeDScatterChart");
		bogusDefaultMeasureCharts.add("polarChart");
		bogusDefaultMeasureCharts.add("bubbleChart");
		bogusDefaultMeasureCharts.add("v2_scatterChart");
		bogusDefaultMeasureCharts.add("v2_bubbleChart");


		chartMinimunNumberOfMeasures = new HashMap<String,Integer>();
		chartMinimunNumberOfMeasures.put("metricsChart",1);
		chartMinimunNumberOfMeasures.put("scatterChart",2);
		chartMinimunNumberOfMeasures.put("threeDScatterChart",3);
		chartMinimunNumberOfMeasures.put("polarChart",2);
		chartMinimunNumberOfMeasures.put("bubbleChart",3);
		chartMinimunNumberOfMeasures.put("v2_scatterChart",2);
		chartMinimunNumberOfMeasures.put("v2_bubbleChart",3);

		comboChart = new HashSet<String>();
		comboChart.add("combinationChart");
		comboChart.add("v2_combinationChart");
		comboChart.add("threeDCombinationChart");
		comboChart.add("metricsChart");      
	
		legendEdgeName = new HashMap<String,String>();
		legendEdgeName.put("combinationChart","combinationChartTypes");
		legendEdgeName.put("metricsChart","combinationChartTypes");
		legendEdgeName.put("threeDCombinationChart","threeDCombinationChartTypes");
		legendEdgeName.put("pieChart","pieSlices");
		legendEdgeName.put("gaugeChart","indicators");
		legendEdgeName.put("paretoChart","paretoBars");
		legendEdgeName.put("marimekkoChart","marimekkoBars");
		legendEdgeName.put("threeDScatterChart","points");
		legendEdgeName.put("radarChart","points");
		legendEdgeName.put("polarChart","points");
		legendEdgeName.put("scatterChart","points");
		legendEdgeName.put("bubbleChart","points");
		legendEdgeName.put("v2_pieChart","v2_pieSlices");
		legendEdgeName.put("v2_scatterChart","v2_series");
		legendEdgeName.put("v2_bubbleChart","v2_series");
		// v2_combinationChart's legend edge is v2_topLeftAxis, while the v2 scatter, bubble,
		// bullet and progressive charts share v2_series.
		legendEdgeName.put("v2_combinationChart","v2_topLeftAxis");
		legendEdgeName.put("v2_gaugeChart","v2_gaugeNeedle");
		legendEdgeName.put("v2_bulletChart","v2_series");
		legendEdgeName.put("v2_paretoChart","v2_paretoBars");
		legendEdgeName.put("v2_progressiveChart","v2_series");

		SupportedAttributes = new HashMap<String,String[]>();
		// concatenateArrays puts the pie-specific names first: 8 specific plus 5 common gives a
		// 13-element array with refQuery at index 8.
		SupportedAttributes.put("pieChart",concatenateArrays(new String[]{"holeSize","depth","showPieLabels","showPieValues","showValuesAsPercent","avoidLabelCollision","showBorders","borderColor"},SupportedAttributesCommon)); 
		SupportedAttributes.put("combinationChart",concatenateArrays(new String[]{"matchSeriesColor","depth","visualAngle","orientation","axisY2Position","displayDataLocation","rotateLabelsWithChart"},SupportedAttributesCommon)); 
		SupportedAttributes.put("threeDCombinationChart",concatenateArrays(new String[]{"matchSeriesColor","threeDViewingAngle"},SupportedAttributesCommon)); 
		SupportedAttributes.put("gaugeChart",concatenateArrays(new String[]{"faceColor","dialOutlineColor","showBorders","borderColor"},SupportedAttributesCommon)); 
		SupportedAttributes.put("paretoChart",concatenateArrays(new String[]{"depth","visualAngle","orientation","showValues","showAbsoluteValues","displayDataLocation","rotateLabelsWithChart","showBorders","borderColor"},SupportedAttributesCommon)); 
		SupportedAttributes.put("marimekkoChart",concatenateArrays(new String[]{"depth","visualAngle","showMarimekkoValues","marimekkoTotals","showBorders","borderColor"},SupportedAttributesCommon)); 
		SupportedAttributes.put("progressiveChart",concatenateArrays(new String[]{"depth","visualAngle","orientation","showValues","displayDataLocation","rotateLabelsWithChart","showBorders","borderColor"},SupportedAttributesCommon)); 
		SupportedAttributes.put("metricsChart",concatenateArrays(new String[]{"depth","visualAngle","displayDataLocation","toleranceColor","targetRange","skew","targetColor","markerColor","showTargetMarker","targetBorderColor","performancePattern","targetMarkerPosition"},SupportedAttributesCommon)); 
		SupportedAttributes.put("scatterChart",concatenateArrays(new String[]{"displayDataLocation","showValues","showLabels","dataPointSize","pointChartDataPointShape","showBorders","borderColor"},SupportedAttributesCommon)); 
		SupportedAttributes.put("threeDScatterChart",concatenateArrays(new String[]{"threeDViewingAngle","showFeelers","dataPointSize","pointChartDataPointShape","showLabels","showValues","showBorders","borderColor"},SupportedAttributesCommon)); 
		SupportedAttributes.put("radarChart",concatenateArrays(new String[]{"useSpiderEffects","displayDataLocation","showValues","showLabels","dataPointSize","pointChartDataPointShape","showBorders","borderColor"},SupportedAttributesCommon)); 
		SupportedAttributes.put("polarChart",concatenateArrays(new String[]{"useSpiderEffects","displayDataLocation","showValues","showLabels","dataPointSize","pointChartDataPointShape","showBorders","borderColor"},SupportedAttributesCommon)); 
		SupportedAttributes.put("bubbleChart",concatenateArrays(new String[]{"displayDataLocation","showValues","showLabels","pointChartDataPointShape","bubbleSizing","showBorders","borderColor"},SupportedAttributesCommon)); 
		// bulletChart gets the SupportedAttributesCommon array object itself, not a copy. Changing
		// an element of this entry changes the private field too, and the reverse.
		SupportedAttributes.put("bulletChart",SupportedAttributesCommon); 
		SupportedAttributes.put("winLossChart",concatenateArrays(new String[]{"orientation","winLossValue","allowTies","showBorders","borderColor"},SupportedAttributesCommon));
		// The v2 and element entries from here on do not include the common attributes. The v2
		// ones use borders where the older ones use showBorders.
		SupportedAttributes.put("v2_paretoChart",new String[]{"borders","borderColor"}); 
		SupportedAttributes.put("v2_progressiveChart",new String[]{"borders","borderColor"});
		SupportedAttributes.put("bar",new String[]{"showBorders","borderColor"});
		SupportedAttributes.put("area",new String[]{"showBorders","borderColor"});
		SupportedAttributes.put("line",new String[]{"showBorders","borderColor"});
		SupportedAttributes.put("threeDBar",new String[]{"showBorders","borderColor"});
		SupportedAttributes.put("threeDArea",new String[]{"showBorders","borderColor"});
		SupportedAttributes.put("threeDLine",new String[]{"showBorders","borderColor"});
		SupportedAttributes.put("v2_bar",new String[]{"borders","borderColor"});
		SupportedAttributes.put("v2_area",new String[]{"borders","borderColor"});
		// v2_line maps to an empty array rather than being absent, so get returns a zero-length
		// array, not null.
		SupportedAttributes.put("v2_line",new String[]{});
		SupportedAttributes.put("v2_pieSlices",new String[]{"borders","borderColor"});
		

		// These selectPath calls run during class initialization, so V5X is initialized first. If
		// that throws, ChartElements fails with ExceptionInInitializerError and later uses get
		// NoClassDefFoundError. Scatter, bubble and progressive store the literal "." instead of a
		// built path.
		V2PaletteParentPath	= new HashMap<String,String>();
		//v2_combinationChart
		V2PaletteParentPath.put("v2_combinationChart",V5X.selectPath("//V5X//ANY","v2_bar","//V5X//OR","v2_line","//V5X//OR","v2_area"));
		//v2_pieChart
		V2PaletteParentPath.put("v2_pieChart",V5X.selectPath("//V5X//CHILD","v2_pieSlices"));
		//v2_scatterChart
		V2PaletteParentPath.put("v2_scatterChart",".");
		//v2_bubbleChart
		V2PaletteParentPath.put("v2_bubbleChart",".");
		//v2_gaugeChart
		V2PaletteParentPath.put("v2_gaugeChart",V5X.selectPath("//V5X//ANY","v2_gaugeNeedle"));
		//v2_paretoChart
		V2PaletteParentPath.put("v2_paretoChart",V5X.selectPath("//V5X//CHILD","v2_paretoBars"));
		//v2_progressiveChart
		V2PaletteParentPath.put("v2_progressiveChart",".");		

		// Built with the same seven keys and the same selectPath arguments as V2PaletteParentPath.
		// Each map holds its own entries, so editing one leaves the other as it was.
		V2ConditionalPaletteParentPath	= new HashMap<String,String>();
		//v2_combinationChart
		V2ConditionalPaletteParentPath.put("v2_combinationChart",V5X.selectPath("//V5X//ANY","v2_bar","//V5X//OR","v2_line","//V5X//OR","v2_area"));
		//v2_pieChart
		V2ConditionalPaletteParentPath.put("v2_pieChart",V5X.selectPath("//V5X//CHILD","v2_pieSlices"));
		//v2_scatterChart
		V2ConditionalPaletteParentPath.put("v2_scatterChart",".");
		//v2_bubbleChart
		V2ConditionalPaletteParentPath.put("v2_bubbleChart",".");
		//v2_gaugeChart
		V2ConditionalPaletteParentPath.put("v2_gaugeChart",V5X.selectPath("//V5X//ANY","v2_gaugeNeedle"));
		//v2_paretoChart
		V2ConditionalPaletteParentPath.put("v2_paretoChart",V5X.selectPath("//V5X//CHILD","v2_paretoBars"));
		//v2_progressiveChart
		V2ConditionalPaletteParentPath.put("v2_progressiveChart",".");

		// Keys mix element names (v2_bar, v2_line, v2_area, v2_pieSlices, v2_gaugeNeedle,
		// v2_paretoBars) with whole-chart names (v2_scatterChart, v2_bubbleChart,
		// v2_progressiveChart). Every value is one of the three palette types that key the
		// condition maps below.
		V2ConditionalPaletteType = new HashMap<String,String>();
		//v2_bar
		V2ConditionalPaletteType.put("v2_bar","v2_conditionalSolidPalette");
		//v2_line
		V2ConditionalPaletteType.put("v2_line","v2_conditionalLinePalette");
		//v2_area
		V2ConditionalPaletteType.put("v2_area","v2_conditionalSolidPalette");
		//v2_pieSlices
		V2ConditionalPaletteType.put("v2_pieSlices","v2_conditionalSolidPalette");
		//v2_scatterChart
		V2ConditionalPaletteType.put("v2_scatterChart","v2_conditionalPointPalette");
		//v2_bubbleChart
		V2ConditionalPaletteType.put("v2_bubbleChart","v2_conditionalPointPalette");
		//v2_gaugeNeedle
		V2ConditionalPaletteType.put("v2_gaugeNeedle","v2_conditionalSolidPalette");
		//v2_progressiveChart
		V2ConditionalPaletteType.put("v2_progressiveChart","v2_conditionalSolidPalette");
		//v2_paretoBars
		V2ConditionalPaletteType.put("v2_paretoBars","v2_conditionalSolidPalette");

		// Example chain: v2_line gives v2_conditionalLinePalette in V2ConditionalPaletteType. That
		// type then gives v2_lineAdvancedCondition here, v2_lineCases in V2AdvancedConditionCases
		// and v2_lineCase in V2AdvancedConditionCase.
		V2AdvancedCondition = new HashMap<String,String>();
		//v2_conditionalPointPalette
		V2AdvancedCondition.put("v2_conditionalPointPalette","v2_advancedPointCondition");
		//v2_conditionalLinePalette
		V2AdvancedCondition.put("v2_conditionalLinePalette","v2_lineAdvancedCondition");
		//v2_conditionalSolidPalette
		V2AdvancedCondition.put("v2_conditionalSolidPalette","v2_advancedCondition");
		
		// The same line palette type gives v2_lineRangeCondition here, and that name then keys
		// V2RangeRemaining.
		V2RangeCondition = new HashMap<String,String>();
		//v2_conditionalPointPalette
		V2RangeCondition.put("v2_conditionalPointPalette","v2_pointRangeCondition");
		//v2_conditionalLinePalette
		V2RangeCondition.put("v2_conditionalLinePalette","v2_lineRangeCondition");
		//v2_conditionalSolidPalette
		V2RangeCondition.put("v2_conditionalSolidPalette","v2_rangeCondition");

		// For string conditions, v2_conditionalSolidPalette gives v2_stringCondition here,
		// v2_stringConditionalCases, v2_stringValueList and v2_stringCriteria in the next three
		// maps.
		V2StringCondition = new HashMap<String,String>();
		//v2_conditionalPointPalette
		V2StringCondition.put("v2_conditionalPointPalette","v2_pointStringCondition");
		//v2_conditionalLinePalette
		V2StringCondition.put("v2_conditionalLinePalette","v2_lineStringCondition");
		//v2_conditionalSolidPalette
		V2StringCondition.put("v2_conditionalSolidPalette","v2_stringCondition");

		V2StringConditionCases = new HashMap<String,String>();
		//v2_conditionalPointPalette
		V2StringConditionCases.put("v2_conditionalPointPalette","v2_pointStringCases");
		//v2_conditionalLinePalette
		V2StringConditionCases.put("v2_conditionalLinePalette","v2_lineStringCases");
		//v2_conditionalSolidPalette
		V2StringConditionCases.put("v2_conditionalSolidPalette","v2_stringConditionalCases");

		V2StringValueList = new HashMap<String,String>();
		//v2_conditionalPointPalette
		V2StringValueList.put("v2_conditionalPointPalette","v2_pointStringValueList");
		//v2_conditionalLinePalette
		V2StringValueList.put("v2_conditionalLinePalette","v2_lineStringValueList");
		//v2_conditionalSolidPalette
		V2StringValueList.put("v2_conditionalSolidPalette","v2_stringValueList");

		V2StringCriteria = new HashMap<String,String>();
		//v2_conditionalPointPalette
		V2StringCriteria.put("v2_conditionalPointPalette","v2_pointStringCriteria");
		//v2_conditionalLinePalette
		V2StringCriteria.put("v2_conditionalLinePalette","v2_lineStringCriteria");
		//v2_conditionalSolidPalette
		V2StringCriteria.put("v2_conditionalSolidPalette","v2_stringCriteria");

		// Each palette type has one name here and a matching one in V2AdvancedConditionCase:
		// v2_conditionalSolidPalette gives v2_conditionalCases and v2_conditionalCase.
		V2AdvancedConditionCases = new HashMap<String,String>();
		//v2_conditionalSolidPalette
		V2AdvancedConditionCases.put("v2_conditionalSolidPalette","v2_conditionalCases");
		//v2_conditionalLinePalette
		V2AdvancedConditionCases.put("v2_conditionalLinePalette","v2_lineCases");
		//v2_conditionalPointPalette
		V2AdvancedConditionCases.put("v2_conditionalPointPalette","v2_pointCases");

		V2AdvancedConditionCase = new HashMap<String,String>();
		//v2_conditionalSolidPalette
		V2AdvancedConditionCase.put("v2_conditionalSolidPalette","v2_conditionalCase");
		//v2_conditionalLinePalette
		V2AdvancedConditionCase.put("v2_conditionalLinePalette","v2_lineCase");
		//v2_conditionalPointPalette
		V2AdvancedConditionCase.put("v2_conditionalPointPalette","v2_pointCase");

		// Pairs with V2RangeConditionCase the same way: v2_conditionalSolidPalette gives
		// v2_rangeConditionalCases here and v2_rangeConditionalCase there.
		V2RangeConditionCases = new HashMap<String,String>();
		//v2_conditionalSolidPalette
		V2RangeConditionCases.put("v2_conditionalSolidPalette","v2_rangeConditionalCases");
		//v2_conditionalLinePalette
		V2RangeConditionCases.put("v2_conditionalLinePalette","v2_lineRangeCases");
		//v2_conditionalPointPalette
		V2RangeConditionCases.put("v2_conditionalPointPalette","v2_pointRangeCases");

		V2RangeConditionCase = new HashMap<String,String>();
		//v2_conditionalSolidPalette
		V2RangeConditionCase.put("v2_conditionalSolidPalette","v2_rangeConditionalCase");
		//v2_conditionalLinePalette
		V2RangeConditionCase.put("v2_conditionalLinePalette","v2_lineRangeCase");
		//v2_conditionalPointPalette
		V2RangeConditionCase.put("v2_conditionalPointPalette","v2_pointRangeCase");

		// Worked chain: v2_area gives v2_conditionalSolidPalette, V2RangeCondition turns that into
		// v2_rangeCondition, and this map turns that into v2_rangeRemaining. Looking up a palette
		// type here directly returns null.
		V2RangeRemaining = new HashMap<String,String>();
		//v2_rangeCondition
		V2RangeRemaining.put("v2_rangeCondition","v2_rangeRemaining");
		//v2_lineRangeCondition
		V2RangeRemaining.put("v2_lineRangeCondition","v2_lineRangeRemaining");
		//v2_pointRangeCondition
		V2RangeRemaining.put("v2_pointRangeCondition","v2_pointRangeRemaining");

		// v2_progressiveChart maps to v2_progressivePalette, which is not a key of
		// V2PaletteEntriesName or V2PaletteEntryName, so those lookups return null for it. Its
		// conditional type is still v2_conditionalSolidPalette.
		V2PaletteType = new HashMap<String,String>();
		//v2_bar
		V2PaletteType.put("v2_bar","v2_solidPalette");
		//v2_line
		V2PaletteType.put("v2_line","v2_linePalette");
		//v2_area
		V2PaletteType.put("v2_area","v2_solidPalette");
		//v2_pieSlices
		V2PaletteType.put("v2_pieSlices","v2_solidPalette");
		//v2_scatterChart
		V2PaletteType.put("v2_scatterChart","v2_pointPalette");
		//v2_bubbleChart
		V2PaletteType.put("v2_bubbleChart","v2_pointPalette");
		//v2_gaugeNeedle
		V2PaletteType.put("v2_gaugeNeedle","v2_solidPalette");
		//v2_progressiveChart
		V2PaletteType.put("v2_progressiveChart","v2_progressivePalette");
		//v2_paretoBars
		V2PaletteType.put("v2_paretoBars","v2_solidPalette");
		
		// Example: v2_area gives v2_solidPalette in V2PaletteType. That gives
		// v2_solidPaletteEntries here and v2_solidPaletteEntry in V2PaletteEntryName.
		V2PaletteEntriesName = new HashMap<String,String>();
		//v2_solidPalette
		//v2_solidPaletteEntries
		V2PaletteEntriesName.put("v2_solidPalette","v2_solidPaletteEntries");
		//v2_linePalette
		//v2_linePaletteEntries
		V2PaletteEntriesName.put("v2_linePalette","v2_linePaletteEntries");
		//v2_pointPalette
		//v2_pointPaletteEntries
		V2PaletteEntriesName.put("v2_pointPalette","v2_pointPaletteEntries");

		V2PaletteEntryName = new HashMap<String,String>();
		//v2_solidPalette
		//v2_solidPaletteEntry
		V2PaletteEntryName.put("v2_solidPalette","v2_solidPaletteEntry");
		//v2_linePalette
		//v2_linePaletteEntry
		V2PaletteEntryName.put("v2_linePalette","v2_linePaletteEntry");
		//v2_pointPalette
		//v2_pointPaletteEntry
		V2PaletteEntryName.put("v2_pointPalette","v2_pointPaletteEntry");

		// Same seven keys and selectPath arguments as the two palette parent-path maps.
		V2DataLabelsParentPath = new HashMap<String,String>();
		//v2_combinationChart
		V2DataLabelsParentPath.put("v2_combinationChart",V5X.selectPath("//V5X//ANY","v2_bar","//V5X//OR","v2_line","//V5X//OR","v2_area"));
		//v2_pieChart
		V2DataLabelsParentPath.put("v2_pieChart",V5X.selectPath("//V5X//CHILD","v2_pieSlices"));
		//v2_scatterChart
		V2DataLabelsParentPath.put("v2_scatterChart",".");
		//v2_bubbleChart
		V2DataLabelsParentPath.put("v2_bubbleChart",".");
		//v2_gaugeChart
		V2DataLabelsParentPath.put("v2_gaugeChart",V5X.selectPath("//V5X//ANY","v2_gaugeNeedle"));
		//v2_paretoChart
		V2DataLabelsParentPath.put("v2_paretoChart",V5X.selectPath("//V5X//CHILD","v2_paretoBars"));
		//v2_progressiveChart
		V2DataLabelsParentPath.put("v2_progressiveChart",".");

		// Six chart keys; v2_gaugeChart and v2_bulletChart get null here, even though
		// V2DataLabelsParentPath has a v2_gaugeChart key. The combination, progressive and pareto
		// charts share v2_chartDataLabels.
		V2DataLabels = new HashMap<String,String>();
		//v2_combinationChart
		//v2_chartDataLabels
		V2DataLabels.put("v2_combinationChart","v2_chartDataLabels");
		//v2_pieChart
		//v2_pieDataLabels
		V2DataLabels.put("v2_pieChart","v2_pieDataLabels");
		//v2_scatterChart
		//v2_scatterDataLabels
		V2DataLabels.put("v2_scatterChart","v2_scatterDataLabels");
		//v2_bubbleChart
		//v2_bubbleDataLabels
		V2DataLabels.put("v2_bubbleChart","v2_bubbleDataLabels");
		//v2_progressiveChart
		//v2_chartDataLabels
		V2DataLabels.put("v2_progressiveChart","v2_chartDataLabels");
		//v2_paretoChart
		//v2_chartDataLabels
		V2DataLabels.put("v2_paretoChart","v2_chartDataLabels");

		// Eight chart keys, including v2_bulletChart, which has no key in the palette or
		// data-label maps. Gauge, scatter, bubble and bullet share v2_basicTooltips.
		V2Tooltips = new HashMap<String,String>();
		//v2_combinationChart
		//v2_combinationTypeTooltips
		V2Tooltips.put("v2_combinationChart","v2_combinationTypeTooltips");
		//v2_pieChart
		//v2_pieTooltips
		V2Tooltips.put("v2_pieChart","v2_pieTooltips");
		//v2_gaugeChart
		//v2_basicTooltips
		V2Tooltips.put("v2_gaugeChart","v2_basicTooltips");
		//v2_scatterChart
		//v2_basicTooltips
		V2Tooltips.put("v2_scatterChart","v2_basicTooltips");
		//v2_bubbleChart
		//v2_basicTooltips
		V2Tooltips.put("v2_bubbleChart","v2_basicTooltips");
		//v2_progressiveChart
		//v2_combinationTypeTooltips
		V2Tooltips.put("v2_progressiveChart","v2_combinationTypeTooltips");
		//v2_paretoChart
		//v2_combinationTypeTooltips
		V2Tooltips.put("v2_paretoChart","v2_combinationTypeTooltips");
		//v2_bulletChart
		//v2_basicTooltips
		V2Tooltips.put("v2_bulletChart","v2_basicTooltips");

		comboElements = new HashSet<String>();
		//combination chart elements
		comboElements.add("bar");
		comboElements.add("line");
		comboElements.add("area");
		comboElements.add("threeDBar");
		comboElements.add("threeDLine");
		comboElements.add("threeDArea");
		
		comboElements.add("v2_bar");
		comboElements.add("v2_line");
		comboElements.add("v2_area");		

		seriesEdgeIsMatrix = new HashSet<String>();
		seriesEdgeIsMatrix.add("v2_bulletChart");
		seriesEdgeIsMatrix.add("v2_progressiveChart");

		ordinalEdgeIsMatrix = new HashSet<String>();
		ordinalEdgeIsMatrix.add("v2_gaugeChart");
		ordinalEdgeIsMatrix.add("v2_pieChart");
		ordinalEdgeIsMatrix.add("bulletChart");

		singleEdgeMatrixCharts = new HashSet<String>();
		singleEdgeMatrixCharts.add("v2_combinationChart");
		singleEdgeMatrixCharts.add("v2_pieChart");
		singleEdgeMatrixCharts.add("v2_scatterChart");
		singleEdgeMatrixCharts.add("v2_bubbleChart");
		singleEdgeMatrixCharts.add("v2_gaugeChart");
		singleEdgeMatrixCharts.add("v2_paretoChart");
		singleEdgeMatrixCharts.add("v2_progressiveChart");		
		singleEdgeMatrixCharts.add("v2_bulletChart");	
		singleEdgeMatrixCharts.add("pieChart");
		singleEdgeMatrixCharts.add("gaugeChart");
		singleEdgeMatrixCharts.add("mapChart");
		singleEdgeMatrixCharts.add("paretoChart");
		singleEdgeMatrixCharts.add("scatterChart");
		singleEdgeMatrixCharts.add("polarChart");
		singleEdgeMatrixCharts.add("radarChart");
		singleEdgeMatrixCharts.add("progressiveChart");
		singleEdgeMatrixCharts.add("combinationChart");
		singleEdgeMatrixCharts.add("metricsChart");
		singleEdgeMatrixCharts.add("bubbleChart");
		singleEdgeMatrixCharts.add("threeDCombinationChart");
		singleEdgeMatrixCharts.add("threeDScatterChart");
		singleEdgeMatrixCharts.add("bulletChart");
		singleEdgeMatrixCharts.add("winLossChart");	
		singleEdgeMatrixCharts.add("marimekkoChart");

		puffedChartBody = new HashSet<String>();
		puffedChartBody.add("pieChart");
		puffedChartBody.add("gaugeChart");
		puffedChartBody.add("mapChart");
		puffedChartBody.add("paretoChart");
		puffedChartBody.add("marimekkoChart");
		puffedChartBody.add("scatterChart");
		puffedChartBody.add("polarChart");
		puffedChartBody.add("radarChart");
		puffedChartBody.add("progressiveChart");
		puffedChartBody.add("combinationChart");
		puffedChartBody.add("metricsChart");
		puffedChartBody.add("bubbleChart");
		puffedChartBody.add("threeDCombinationChart");
		puffedChartBody.add("threeDScatterChart");
		puffedChartBody.add("bulletChart");
		puffedChartBody.add("winLossChart");

		puffedV2ChartBody = new HashSet<String>();
		puffedV2ChartBody.add("v2_combinationChart");
		puffedV2ChartBody.add("v2_pieChart");
		puffedV2ChartBody.add("v2_scatterChart");
		puffedV2ChartBody.add("v2_bubbleChart");
		puffedV2ChartBody.add("v2_paretoChart");
		puffedV2ChartBody.add("v2_gaugeChart");
		puffedV2ChartBody.add("v2_progressiveChart");
		puffedV2ChartBody.add("v2_bulletChart");	

		puffedPoints = new HashSet<String>();
		puffedPoints.add("scatterChart");
		puffedPoints.add("polarChart");
		puffedPoints.add("radarChart");
		puffedPoints.add("bubbleChart");
		puffedPoints.add("threeDScatterChart");
		
		puffedPointClusters = new HashSet<String>();
		puffedPointClusters.add("scatterChart");
		puffedPointClusters.add("polarChart");
		puffedPointClusters.add("bubbleChart");
		puffedPointClusters.add("threeDScatterChart");
		
		puffedChartMeasures = new HashSet<String>();
		puffedChartMeasures.add("defaultChartMeasure");
		
		puffedChartMeasures.add("pointXMeasure");
		puffedChartMeasures.add("pointYMeasure");
		puffedChartMeasures.add("radialMeasure");
		puffedChartMeasures.add("angularMeasure");
		puffedChartMeasures.add("bubbleMeasure");
		puffedChartMeasures.add("pointZMeasure");
		
		puffedChartMeasures.add("toleranceMeasure"); 
		puffedChartMeasures.add("targetMeasure");
		
		puffedChartMeasures.add("pointMeasure"); 
		puffedChartMeasures.add("pointSizeMeasure");
		puffedChartMeasures.add("regionMeasure");
		
		puffedChartMeasures.add("actualChartMeasure");
		puffedChartMeasures.add("targetChartMeasure");
		puffedChartMeasures.add("winLossChartMeasure");

		// V2 measures
		puffedChartMeasures.add("v2_defaultChartMeasure");
		// v2_chartMeasure is added once even though v2_scatterChart and v2_bubbleChart each list
		// it twice; a set holds it once either way.
		puffedChartMeasures.add("v2_chartMeasure");
		puffedChartMeasures.add("v2_bubbleMeasure");
		puffedChartMeasures.add("v2_bulletMeasure");
		puffedChartMeasures.add("v2_bulletTargetMeasure");
		puffedChartMeasures.add("v2_colorByValueMeasure");
		
		//
		// Shares the same set as puffedChartMeasures
		//
		puffedMeasures = puffedChartMeasures;

		

	}
	
 	/**
 	 * Returns a new array of length array1.length + array2.length, with array1's elements followed
 	 * by array2's; neither input is changed. The String references are copied into the new array.
 	 * A null argument throws NullPointerException at .length, while empty arrays are fine: ({},
 	 * {"a"}) gives {"a"}.
 	 */
 	public static String[] concatenateArrays(String[] array1, String[] array2) { 
		String[] result = new String[array1.length + array2.length];
		// Fills slots 0 through array1.length - 1 from array1.
		System.arraycopy(array1, 0, result, 0, array1.length);
		// Starts at array1.length so that array2 follows array1 directly; with 8 and 5 elements it
		// fills slots 8 through 12.
		System.arraycopy(array2, 0, result, array1.length, array2.length);
		return result;
	}
}
