/*
 * Converts one report layout element (a chart, list or crosstab) into another display type by
 * carrying settings from a source element onto an already-built target element. The only public
 * entry point for a whole conversion is applyChartConversionRules. It reads rule lists stored in
 * the target and applies copy, deep-copy and merge rules. It then copies supported attributes and,
 * for v2 targets, converts palettes, conditional palettes, data labels, tooltips and the matrix.
 * After that it handles styles, sort lists, per-node styles, axes, micro-chart adjustments and
 * renamed labels. All changes are made in place on the target's dom4j tree, while the source is
 * only read and copied through createCopy.
 */
package com.norbevia.rap.actions.v5spechelpers;

import com.norbevia.rap.actions.ActionEnv;
import com.norbevia.rap.actions.v5infoactionset.GetInfo;
import com.norbevia.rap.exceptions.ActionException;
import com.norbevia.rap.utility.XMLUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;

public class ChangeDisplayTypeRulesProcessor {
	/**
	 * Suffix joined to a palette type name to form the name of its entry element, so
	 * "v2_progressivePalette" would become "v2_progressivePaletteEntry".
	 */
	private static final String Entry = "Entry";
	/**
	 * Supplies the report, action arguments and locale used by the sort-list, style-sizing,
	 * numeric-check and renamed-label steps.
	 */
	private ActionEnv actionEnv; 
	public ChangeDisplayTypeRulesProcessor(ActionEnv actionEnv){
		this.actionEnv = actionEnv;
	}
	
	/**
	 * Passes false, so the full conversion also rebuilds multiple axes for same-type combination
	 * charts.
	 */
	public void applyChartConversionRules(Element sourceChart, Element targetChart) throws ActionException{
		applyChartConversionRules(sourceChart,targetChart, false);
	}
	/**
	 * 
	 * @param sourceChart
	 * @param targetChart
	 * @param preventAxisManipulation, 
	 * @throws ActionException
	 */
	public void applyChartConversionRules(Element sourceChart, Element targetChart, boolean preventAxisManipulation) throws ActionException{

		// The rule sets are read from the target chart, not the source, so the target type decides
		// what is carried over. A missing rule set yields an empty list, and that pass then does
		// nothing.
		Collection <String> copyRules = ChangeDisplayTypeRulesProcessor.this.getPropertyRules(targetChart, "convertCopyNodes");
		Collection <String> deepCopyRules = ChangeDisplayTypeRulesProcessor.this.getPropertyRules(targetChart,"convertDeepCopyNodes");
		Collection <String> overrideAttributeRules = ChangeDisplayTypeRulesProcessor.this.getPropertyRules(targetChart, "convertOverrideAttributes");
		Collection <String> convertMergeRules = ChangeDisplayTypeRulesProcessor.this.getPropertyRules(targetChart, "convertMergeNodes");
		
		String sourceChartName = sourceChart.getName();
		
		// Copy rules run first, then deep-copy rules, then merge rules. A later rule on the same
		// path therefore works on the element an earlier rule left behind.
		for (String rule : copyRules ){
			applyConvertCopy(rule, sourceChart, targetChart); // Copy elements over, overwriting any nodes at the target with the copy from the source.
		}

		for (String rule : deepCopyRules){
			applyConvertDeepCopy(rule, sourceChart, targetChart); //Copy the elements over, but merge any attributes and common child elements.
		}		
		
		for (String rule : convertMergeRules){
			applyConvertMerge(rule, sourceChart, targetChart); //Append the child elements of the source node to the target node.
		}
		
		// Copy the supported attributes from the source chart to the target chart
		if(!sourceChartName.equals("crosstab") && !sourceChartName.equals("list")) {
			// This step is skipped for list and crosstab sources. refQuery is never copied, so the
			// target stays bound to its own query. Names listed in convertOverrideAttributes also
			// keep the target's default value.
			String[] attributes = ChartElements.SupportedAttributes.get(targetChart.getName());
			if (attributes != null) {
				for (int i = 0; i < attributes.length; i++) {
					if(!attributes[i].equals("refQuery")  ){
						if(!overrideAttributeRules.contains(attributes[i])){
							copyAttributeByRules(sourceChart, targetChart, attributes[i]); // Copy everything, but only if the rules were not satisfied with using the defaults.
						}
					}
				}
			}
		}
		
		//Set the palette
		if (V5Chart.isV2Chart(targetChart) && !sourceChartName.equals("crosstab") && !sourceChartName.equals("list")){
			// Radar and marimekko sources use the dedicated migration helper instead of the
			// path-based palette conversion below.
			if(sourceChartName.equals("radarChart") || sourceChartName.equals("marimekkoChart")){
				V1ToV2PaletteMigrationHelper.migratePalette(sourceChart, targetChart);
			}
			else{
				// Both chart types must have a palette parent path. The source palette comes from
				// the first matching source parent and is applied to every matching target parent,
				// so one source parent and three target parents give three conversions from the
				// same palette.
				String sourcePath = ChartElements.V2PaletteParentPath.get(sourceChart.getName());	
				String targetPath = ChartElements.V2PaletteParentPath.get(targetChart.getName());	
				if ( sourcePath != null && targetPath != null ){
					Element sourcePaletteParent = (Element)sourceChart.selectSingleNode(ChartElements.V2PaletteParentPath.get(sourceChart.getName()));
					List <Element> targetPaletteParents = XMLUtility.selectNodes(targetChart, ChartElements.V2PaletteParentPath.get(targetChart.getName()));			
					if (sourcePaletteParent != null ){
						for (Element targetPaletteParent : targetPaletteParents){
							convertPaletteV2(sourcePaletteParent, targetPaletteParent);
						}
					}
				}
			}
			// The conditional palette is handled outside the radar/marimekko branch, so it is
			// converted for every v2 target with mapped paths on both sides.
			String sourceConditionalPath = ChartElements.V2ConditionalPaletteParentPath.get(sourceChart.getName());
			String targetConditionalPath = ChartElements.V2ConditionalPaletteParentPath.get(targetChart.getName());
			if (sourceConditionalPath != null && targetConditionalPath != null ){
				Element sourcePaletteParent = (Element)sourceChart.selectSingleNode(sourceConditionalPath);
				List <Element> targetPaletteParents = XMLUtility.selectNodes(targetChart, targetConditionalPath);			
				if (sourcePaletteParent != null){
					for (Element targetPalleteParent : targetPaletteParents){
						convertConditionalPaletteV2(sourcePaletteParent, targetPalleteParent);
					}
				}
			}
			// This must follow the conditional palette conversion, so that conditions copied from
			// the source but naming data items absent from the target are pruned.
			removeConditionalPaletteForUnusedDataItems(targetChart);
			// Data labels, tooltips and the matrix are each converted by type-specific lookups and
			// are independent of the palette steps above.
			copyDataLabelsV2(sourceChart, targetChart);
			copyTooltipsV2(sourceChart,targetChart);		
			copyV2Matrix(sourceChart, targetChart);
		}
		
		//Set the style
		copyStyle(sourceChart,targetChart);
		
		//sort list
		copySortList(sourceChart, targetChart);
		
		// Migrate customized style 
		copyCustomizedStyle(sourceChart, targetChart);
	
		//Migrate conditional styles
		copyConditionalStyles(sourceChart, targetChart);
		
		// Callers that pass true keep the target's axis layout untouched. The first-axis attribute
		// copy below still runs.
		if( !preventAxisManipulation){
			// Migrate the multiple axes
			convertMultipleAxes(sourceChart, targetChart);
		}		
		// Copy changes on first axis node to keep them same
		copyAxisElementAttributes(getFirstAxisElement(sourceChart),getFirstAxisElement(targetChart));
		
		// This runs after copyStyle because, for non-combination targets, it edits the CSS that
		// copyStyle has just placed on the target.
		postprocessMicroChart(sourceChart, targetChart);
		
		//if data item is renamed, need to add label to query
		setDataItemLabelForRenamedNodes(sourceChart, targetChart);
	}
	
	/**
	 * Copies only the attributes listed as supported for the target axis's element name that also
	 * have a value on the source. Existing target values are overwritten. A null on either side,
	 * or an unmapped name, makes the call a no-op.
	 */
	private void copyAxisElementAttributes(Element sourceAxis,
			Element targetAxis) {
		if(sourceAxis !=null && targetAxis != null){
			String[] supportedAttributes= ChartElements.SupportedAttributes.get(targetAxis.getName());
			if(supportedAttributes!=null){
				for(String attrToCopy : supportedAttributes){
					if(sourceAxis.attributeValue(attrToCopy)!=null){
						targetAxis.addAttribute(attrToCopy, sourceAxis.attributeValue(attrToCopy));
					}
				}
			}
		}
		
	}
	/**
	 * micro chart conversion is enabled for the combination chart targets
	 * e.g. 
	 * 		if source or target is not a chart, return
	 * 		if source is chart but not a micro chart, return
	 * 		if target is combo chart, turn it into a micro chart
	 * 		else remove the size properties from the target's style
	 * @param sourceChartElement
	 * @param targetChartElement
	 */
	private void postprocessMicroChart(Element sourceChartElement,
			Element targetChartElement){
		
		// Both element names must be charts, whether v1 or v2; list and crosstab conversions stop
		// here.
		if(!V5RSXChart.isChart(sourceChartElement.getName()) || !V5RSXChart.isChart(targetChartElement.getName())) {
			return; // only applicable for chart, no matter v1 or v2
		}
		
		// The source is wrapped only to ask whether it is a micro chart; a regular source chart
		// leaves the target as built.
		V5Chart sourceChart = new V5Chart(sourceChartElement);
		if(!sourceChart.isMicroChart()){
			return; // only when a micro chart is changed to another chart type
		}
		
		// Combination targets become micro charts in the matching generation. Every other chart
		// target loses the size properties that a micro chart's CSS carried.
		if(canTurnIntoMicroChart(targetChartElement)){
			if(V5Chart.isV1Chart(targetChartElement)){
				turnToV1MicroChart(targetChartElement);
			}
			else{
				turnToV2MicroChart(targetChartElement);
			}
		}
		else{
			// Size entries are stripped from the target's style CSS. For example,
			// "width:200px;color:red;height:100px" becomes "color:red". When nothing remains, the
			// CSS element is removed rather than kept empty.
			Element css = V5X.selectSingleNode(targetChartElement, "//V5X//CHILD", 
					"style", "CSS");
			String value = removeSizeProperties(css.attributeValue("value"));
			if(value.length()>0){
				css.addAttribute("value", value);
			}
			else{
				css.detach();
			}
		}
		
		
	}
	
	/**
	 * Splits on ";" and drops every declaration whose text contains width, height or padding
	 * anywhere. Names such as "max-width" or "padding-left" are therefore removed as well. The
	 * survivors are rejoined with ";" and no trailing separator.
	 */
	private String removeSizeProperties(final String css){
		StringBuilder sb = new StringBuilder();
		String[] values = css.split(";");
		for(String value : values){
			if(!value.contains("width") && !value.contains("height") && !value.contains("padding")){
				if(sb.length()>0){
					sb.append(";");
				}
				sb.append(value);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Exactly three element names qualify: the v1, 3D and v2 combination chart types.
	 */
	private boolean canTurnIntoMicroChart( Element chartElement){
		// micro chart can only be turned into a combination chart
		if("v2_combinationChart".equals(chartElement.getName())||
			"combinationChart".equals(chartElement.getName()) ||
			"threeDCombinationChart".equals(chartElement.getName()) ) {
				return true;
		}
		return false;		
	}
	
	/**
	 * Removes the v2 legend, resets the ordinal axis to an empty element, and strips the top-left
	 * v2_axis of every child except v2_axisRange. It then marks the chart as having begun as a
	 * micro chart.
	 */
	private void turnToV2MicroChart(final Element chartElement){
		Element v2_legend = V5X.selectSingleNode(chartElement, "v2_legend");
		if(v2_legend!=null){
			v2_legend.detach();
		}
		
		Element ordinalAxis = V5X.selectSingleNode(chartElement, "v2_commonAxis", "//V5X//CHILD", "v2_ordinalAxis");
		if(ordinalAxis!=null){
			Element parent = ordinalAxis.getParent();
			ordinalAxis.detach();
			// The replacement is appended as the parent's last child, so the ordinal axis drops
			// all of its settings and may change position among its siblings.
			parent.addElement("v2_ordinalAxis");
		}
		
		Element v2_axis = V5X.selectSingleNode(chartElement, "v2_topLeftAxis", "v2_axis");
		if(v2_axis!=null){
			Collection <String> exclude = new ArrayList<String>();
			exclude.add("v2_axisRange");
			removeChildElements(v2_axis, exclude);
		}		
		V5SpecHelper.setXMLAttribute(chartElement, "beganAsMicroChart", "true", "no");
	}
	/**
	 * The v1 path removes the legend and hides each of the six possible axis elements. Axes the
	 * chart does not have are skipped inside hideAxis.
	 */
	private void turnToV1MicroChart(final Element chartElement){
		Element legend = V5X.selectSingleNode(chartElement, "legend");
		if(legend!=null){
			legend.detach();
		}
		hideAxis(chartElement, "ordinalAxis");
		hideAxis(chartElement, "ordinalAxisY");
		hideAxis(chartElement, "ordinalAxisX");
		hideAxis(chartElement, "numericalAxisY1");
		hideAxis(chartElement, "numericalAxisY2");
		hideAxis(chartElement, "numericalAxis");
		V5SpecHelper.setXMLAttribute(chartElement, "beganAsMicroChart", "true", "no");
	}
	
	/**
	 * Keeps only the axis's style child and turns off its labels; a missing axis is ignored.
	 */
	private void hideAxis(Element chartElement, String axisName){
		Collection <String> exclude = new ArrayList<String>();
		exclude.add("style");
		
		Element axis = V5X.selectSingleNode(chartElement, axisName);
		if(axis!=null){
			removeChildElements(axis, exclude);
			axis.addAttribute("showAxisLabels", "false");
		}
	}
	
	/**
	 * A null parent is a no-op. Children are matched by element name, so every child whose name is
	 * in the exclude collection survives, regardless of how many share that name.
	 */
	private void removeChildElements(Element parent, Collection<String> exclude){
		if(parent == null){
			return;
		}
		Iterator <Element>ite = parent.elementIterator();
		while(ite.hasNext()){
			Element child = ite.next();
			if(!exclude.contains(child.getName())){ // only remove the children that are not in the exclude set
				child.detach();
			}
		}
		
	}
	
	/**
	 * Returns the text of each rule child in document order, with duplicates kept. A
	 * convertNamedSetRef child is replaced by the texts of the named set, from the shared chart
	 * templates document, whose name attribute equals the ref attribute.
	 */
	public Collection<String> getPropertyRules(Element chartElement, String ruleSetName) throws ActionException{
		Element ruleSet = (Element) chartElement.selectSingleNode(V5X.select(ruleSetName));
		
		if(ruleSet == null) return new ArrayList<String>(); //There are no rules, continue and copy nothing.
		
		Collection <String> rules = new ArrayList<String>();
		for(Element rule : ruleSet.elements()){
			if("convertNamedSetRef".equals(rule.getName())){
				//Get the named set
				//We have to get the rule from the templates document.
				String xPath = V5X.selectPath("//V5X//CHILD", "xmlFragment", "convertNamedSet", "//V5X//ATTR", "name", rule.attributeValue("ref"));
				// Named sets are looked up in the shared chart templates document, not in the
				// chart being converted.
				Element refSet = (Element) ChangeDisplayTypeHelper.getChartTemplates().selectSingleNode(xPath);
				for(Element ruleInRef : refSet.elements()){
					rules.add(ruleInRef.getText());
				}
			} else {
				rules.add(rule.getText());
			}
		}
		return rules;
	}
	
	/**
	 * Overwrites the target's value whenever the source has one; when the source lacks the
	 * attribute, the target keeps its default.
	 */
	private void copyAttributeByRules(Element sourceChartElement, Element targetChartElement, String attribute){
			String value = sourceChartElement.attributeValue(attribute);
				//we don't need to check for matching values here
			if(value!=null){
				targetChartElement.addAttribute(attribute, value);		
			}
	}
	
	/**
	 * Missing source elements are ignored. Otherwise the rule path is created under the target as
	 * needed, and copies of the source element's children are appended after any children already
	 * there. Running the same merge twice therefore adds the children twice.
	 */
	private void applyConvertMerge(String rule, Element sourceChart, Element targetChart){
		String xpath = getXPathForRule(rule);
		Element sourceElement = (Element) sourceChart.selectSingleNode(xpath);
		// if the element doesn't exist in the source chart , do NOT copy it
		// if the target doesn't have such element, simply add it
		// add the children of the source element to the target node.
				
		if(sourceElement == null) {
			return;
		}
		
		// makeElement takes the plain slash path and reuses existing segments, creating only the
		// missing ones. Selection, by contrast, uses the prefixed path from getXPathForRule.
		Element addPoint = DocumentHelper.makeElement(targetChart, rule);
		
		
		Iterator <Element> childrenIterator = sourceElement.elementIterator();
        while (childrenIterator.hasNext())
        {
 
            addPoint.add(childrenIterator.next().createCopy());
        }
	}
	
	/**
	 * Replaces the target element at the rule path with a copy of the source element. When the
	 * source has nothing at that path, the target keeps what it has, including any new node the
	 * target type introduced.
	 */
	private void applyConvertCopy(String rule, Element sourceChart, Element targetChart){
		String xpath = getXPathForRule(rule);
		Element sourceElement = (Element) sourceChart.selectSingleNode(xpath);
		if(sourceElement == null) {
			// if the element doesn't exist in the source chart , do NOT copy it into the target.
			// this handles the situation where we may be creating a new node (eg. new symbol) in the target.
			return;
		}
		Element toRemoveElement = (Element) targetChart.selectSingleNode(xpath);
		if(toRemoveElement != null){
			toRemoveElement.detach();
		}
		// makeElement is used only to guarantee the parent chain exists. The leaf it creates is
		// detached at once, and the copy is appended as the parent's last child. For
		// "combinationChartTypes/bar/style/CSS", the chain up to style is ensured before the
		// source CSS is added.
		Element temp =  DocumentHelper.makeElement(targetChart, rule);
		Element addPoint = temp.getParent();
		temp.detach();
		addPoint.add(sourceElement.createCopy());	
	}
		
	/**
	 * Merges the source element into the target at the rule path. If the source lacks the element,
	 * the target's copy is removed only when both charts have the same type. If the target lacks
	 * it, the whole source element is copied. If both have it, their attributes and children are
	 * merged.
	 */
	private void applyConvertDeepCopy(String rule, Element sourceChart, Element targetChart){
		String xpath = getXPathForRule(rule);
		Element sourceElement = (Element) sourceChart.selectSingleNode(xpath);
		Element targetElement = null;
		if(sourceElement == null) {
			Element oldElement = (Element) targetChart.selectSingleNode(xpath);
			//remove the old element if converting within the same chart type.
			if(sourceChart.getName().equals(targetChart.getName()) && oldElement != null){
				oldElement.detach();
			}
			return;

		} else {
			targetElement = (Element) targetChart.selectSingleNode(xpath);			
			
			if(targetElement == null) {
				Element temp =  DocumentHelper.makeElement(targetChart, rule);
				Element addPoint = temp.getParent();
				temp.detach();
				targetElement = sourceElement.createCopy();
				addPoint.add(targetElement);
			} else { //Use the target attributes, but copy anything in the source.
				Iterator <Attribute> attrIterator = sourceElement.attributeIterator();
				while (attrIterator.hasNext()){
					Attribute attr = attrIterator.next();
					// Target attribute values win; only source attributes the target does not have
					// are added.
					if(targetElement.attribute(attr.getName()) == null){
						targetElement.addAttribute(attr.getName(), attr.getValue());
					}
				}
				// For a same-type conversion, the target's children are cleared first so the
				// source's children fully replace them. Attributes are left alone.
				if(sourceChart.getName().equals(targetChart.getName())){
					targetElement.clearContent();
				}
				List<Element> elements = sourceElement.elements();
				 
	            for (Element child : elements){
	            	// Each source child replaces the first target child of the same name. Children
	            	// with no counterpart are simply appended.
	            	Element existingChild = targetElement.element(child.getName());
	            	if(existingChild != null){
	            		existingChild.detach();
	            	}
	            	targetElement.add(child.createCopy());
	            }
		  }
		}
		
		// After the copy, the target element and every descendant that carries refQuery are
		// repointed at the target chart's query. This keeps copied content from referring to the
		// source's query.
		String targetQuery = targetChart.attributeValue("refQuery");
		
		// targetElement is always set here, because the source-missing branch returned earlier.
		if(targetElement.attribute("refQuery") != null) {
			targetElement.addAttribute("refQuery", targetQuery);
		}
		// Point every refQuery inside the copied element at the target chart's query.
		List <Element> elementsWithRefQuery = XMLUtility.selectNodes(targetElement, V5X.selectByAttr("refQuery"));
		for(Element element : elementsWithRefQuery){
			element.addAttribute("refQuery", targetQuery);
		}
	}
	

	/**
	 * Palette element names are found through each parent's element name. When both sides use the
	 * same conditional palette type, the source palette is copied wholesale. Otherwise the target
	 * palette is rebuilt condition by condition.
	 */
	private void convertConditionalPaletteV2(Element sourcePaletteParent, Element targetPaletteParent){

		String targetPalette = ChartElements.V2ConditionalPaletteType.get(targetPaletteParent.getName());
		String sourcePalette = ChartElements.V2ConditionalPaletteType.get(sourcePaletteParent.getName());

		if (sourcePalette.equals(targetPalette)){
			applyConvertCopy(targetPalette, sourcePaletteParent, targetPaletteParent);
			return;
		}
		
		// Remove the existing palette, we will replace it with the correct palette.
		Element targetPaletteElement = targetPaletteParent.element(targetPalette);
		if (targetPaletteElement != null){
			targetPaletteElement.detach();
		}
		
		Element sourcePaletteElement = sourcePaletteParent.element(sourcePalette);
			if (sourcePaletteElement != null){
			targetPaletteElement = targetPaletteParent.addElement(targetPalette);
		
			List<Element> sourceConditions = sourcePaletteElement.elements();
			for (Element sourceCondition : sourceConditions){
				String sourceConditionName = sourceCondition.getName();
				// Each source condition is routed by its element name. Advanced and range
				// conditions match the names mapped for the source palette type; all other
				// conditions are treated as string conditions.
				if (sourceConditionName.equals(ChartElements.V2AdvancedCondition.get(sourcePalette))){
					convertAdvancedConditionV2(sourceCondition, sourcePalette, targetPaletteElement);						
				} else if (sourceConditionName.equals(ChartElements.V2RangeCondition.get(sourcePalette))){
					convertRangeConditionV2(sourceCondition, sourcePalette, targetPaletteElement);											
				} else{ // convert any String conditions, this includes caseValuesCondition. 
					convertStringConditionV2(sourceCondition, sourcePalette, targetPaletteElement);											
				}
			}
		}
	}
	
	/**
	 * Entry names come from the palette parent types: the source type from the condition's
	 * grandparent, and the target type from the target palette's parent. For example, a condition
	 * inside a palette inside a bar element uses the bar's palette type plus "Entry".
	 */
	public void convertStringConditionV2(Element sourceCondition, String sourcePalette,  Element targetPaletteElement){	
		
		// The grandparent walk assumes the condition sits at condition, palette, palette parent.
		String sourceType = ChartElements.V2PaletteType.get(sourceCondition.getParent().getParent().getName());
		
		
		// Copy the string condition
		Element targetCondition = targetPaletteElement.addElement(ChartElements.V2StringCondition.get(targetPaletteElement.getName()));
		
		//copy dataItem
		applyConvertCopy("conditionalDataItem", sourceCondition, targetCondition);
		
		//values
		//cases and values are implied
		List<Element> valueList = V5X.selectNodes(sourceCondition,  "//V5X//ANY", 
				ChartElements.V2StringValueList.get(sourcePalette));
		
		for(Element value : valueList){
			// makeElement reuses an existing cases element, so every value list and every criteria
			// entry of this condition share one cases holder. Each gets its own new child inside
			// it.
			Element cases = DocumentHelper.makeElement(targetCondition, ChartElements.V2StringConditionCases.get(targetPaletteElement.getName()));
			Element valueListElement = XMLUtility.addElementWithAttributes(cases, ChartElements.V2StringValueList.get(targetPaletteElement.getName()));
			
			Element sourcePaletteEntry = value.element(sourceType+ Entry);

			// The source entry is converted into the target's entry type, which may reshape it
			// between line and other palette entries.
			convertPaletteEntry(sourcePaletteEntry, valueListElement, ChartElements.V2PaletteType.get(targetPaletteElement.getParent().getName())+Entry);	
			
			applyConvertCopy("v2_conditionalPaletteEntryLabel", value, valueListElement);
			
			applyConvertCopy("v2_stringValues", value, valueListElement);

			// selectedValues travels as an attribute; labels and string values are copied as child
			// elements above.
			XMLUtility.copyAttribute(value, valueListElement,"selectedValues");

		}
		
		List<Element> criteriaList = V5X.selectNodes(sourceCondition,  "//V5X//ANY", 
				ChartElements.V2StringCriteria.get(sourcePalette));
		
		// Criteria are converted the same way as value lists, but they carry an operator attribute
		// and a single string value.
		for(Element criteria : criteriaList){
			
			Element cases = DocumentHelper.makeElement(targetCondition, ChartElements.V2StringConditionCases.get(targetPaletteElement.getName()));
			Element criteriaElement = XMLUtility.addElementWithAttributes(cases, ChartElements.V2StringCriteria.get(targetPaletteElement.getName()));		
		
			XMLUtility.copyAttribute(criteria, criteriaElement,"operator");

			Element sourceCriteriaPaletteEntry = criteria.element(sourceType + Entry);

			convertPaletteEntry(sourceCriteriaPaletteEntry, criteriaElement, ChartElements.V2PaletteType.get(targetPaletteElement.getParent().getName())+Entry);			
			
			applyConvertCopy("v2_conditionalPaletteEntryLabel", criteria, criteriaElement);

			applyConvertCopy("v2_stringValue", criteria, criteriaElement);
			
					}
	}
	
	/**
	 * Builds the target range condition, copying its type and data item. It converts the optional
	 * "remaining" bucket and then each range case with its entry, label, value and inclusive flag.
	 */
	private void convertRangeConditionV2(Element sourceCondition, String sourcePalette, Element targetPaletteElement){
		String sourceType = ChartElements.V2PaletteType.get(sourceCondition.getParent().getParent().getName());
		
		Element targetCondition = XMLUtility.addElementWithAttributes(targetPaletteElement, ChartElements.V2RangeCondition.get(targetPaletteElement.getName()));
		XMLUtility.copyAttribute(sourceCondition, targetCondition,"type");
		applyConvertCopy("conditionalDataItem", sourceCondition, targetCondition);
		
		// The remaining bucket's name is looked up by condition element name, while the cases
		// below are looked up by palette name.
		Element sourceRemaining = sourceCondition.element(ChartElements.V2RangeRemaining.get(sourceCondition.getName()));
		
		if(sourceRemaining != null) {
			Element targetRemaining = targetCondition.addElement(ChartElements.V2RangeRemaining.get(targetCondition.getName()));
			applyConvertCopy("v2_conditionalPaletteEntryLabel", sourceRemaining, targetRemaining);
		
			Element sourcePaletteEntry = sourceRemaining.element(sourceType + Entry);

			convertPaletteEntry(sourcePaletteEntry, targetRemaining, ChartElements.V2PaletteType.get(targetPaletteElement.getParent().getName())+Entry);
		}
		
 
		List<Element> sourceCases=  V5X.selectNodes(sourceCondition, ChartElements.V2RangeConditionCase.get(sourcePalette));
		
		Element targetCases = null;
		
		// The cases container is created on the first iteration only, so a condition with no cases
		// gets no empty container.
		for( int i=0; i < sourceCases.size(); i++){
			if (i==0){
				targetCases = targetCondition.addElement(ChartElements.V2RangeConditionCases.get(targetPaletteElement.getName()));
			}
			// Get the case values items
			Element targetCase = XMLUtility.addElementWithAttributes(targetCases, ChartElements.V2RangeConditionCase.get(targetPaletteElement.getName()));
			applyConvertCopy("v2_conditionalPaletteEntryLabel", sourceCases.get(i), targetCase);
						
			Element sourceCasePaletteEntry =  sourceCases.get(i).element((sourceType + Entry));

			convertPaletteEntry(sourceCasePaletteEntry, targetCase, ChartElements.V2PaletteType.get(targetPaletteElement.getParent().getName())+Entry);
			//Copy values and inclusive for the case
			XMLUtility.copyAttribute(sourceCases.get(i), targetCase,"value");
			XMLUtility.copyAttribute(sourceCases.get(i), targetCase,"inclusive");			
		}
		
		
		
	}

	/**
	 * Creates one target advanced condition and places every converted case in a single shared
	 * cases element, which makeElement reuses on each pass.
	 */
	private void convertAdvancedConditionV2(Element sourceCondition, String sourcePalette, Element targetPaletteElement){
		String sourceType = ChartElements.V2PaletteType.get(sourceCondition.getParent().getParent().getName());
		
		List<Element> sourceCases= V5X.selectNodes(sourceCondition, "//V5X//ANY", 
				ChartElements.V2AdvancedConditionCase.get(sourcePalette));

		
		Element targetCondition = targetPaletteElement.addElement(ChartElements.V2AdvancedCondition.get(targetPaletteElement.getName()));

		// Source cases are found at any depth under the condition and are converted in document
		// order.
		for(Element sourceCase : sourceCases) {

			// Add the cases node, we need to add all the cases inside this node.  There is just one per condition.
			
			Element targetCases = DocumentHelper.makeElement(targetCondition, ChartElements.V2AdvancedConditionCases.get(targetPaletteElement.getName()));
			
			// Each case keeps its report condition expression, label and converted palette entry.
			Element targetCase = targetCases.addElement(ChartElements.V2AdvancedConditionCase.get(targetPaletteElement.getName()));
			
			applyConvertCopy("reportCondition", sourceCase, targetCase);
			applyConvertCopy("v2_conditionalPaletteEntryLabel", sourceCase, targetCase);

			Element sourcePaletteEntry = sourceCase.element((sourceType +Entry));

			convertPaletteEntry(sourcePaletteEntry, targetCase,  ChartElements.V2PaletteType.get(targetPaletteElement.getParent().getName())+Entry);
		}
	}

	//Remove the conditional palette if the data item has been removed from the chart.	
	private void removeConditionalPaletteForUnusedDataItems(Element chartElement){
		// Only conditional data items that use the chart's own query are checked. A condition
		// survives if its refDataItem appears under chartNodes or under any measure element mapped
		// for this chart type. Otherwise the condition, the data item's parent, is detached.
		String chartQuery = chartElement.attributeValue("refQuery");
		List<Element> conditionalDataItems =V5X.selectNodes(chartElement, "conditionalDataItem", "//V5X//ATTR", 
				"refQuery", chartQuery);
		Collection <Element>conditionalPalettesToBeRemoved = new ArrayList <Element> ();
		for(Element conditionalDataItem : conditionalDataItems){
			String refDataItem = conditionalDataItem.attributeValue("refDataItem");
			
			//first look to see if the data item is on the chartNodes element - this is the fastest way to handle.
			Element chartNodeRefDataItem = V5X.selectSingleNode(chartElement, "chartNodes" , "//V5X//CHILDATTR", 
					"refDataItem", refDataItem);
			if(chartNodeRefDataItem != null) continue; //dont do anymore work, that data item is in the chart.
			
			Element chartMeasureRefDataItem = null;
			String [] measureNames = ChartElements.measureNames.get(chartElement.getName());
			// The measure search stops at the first measure element that references the data item.
			for(String measureName : measureNames){
				chartMeasureRefDataItem = V5X.selectSingleNode(chartElement, measureName, 
					"//V5X//ATTR", "refDataItem", refDataItem);
				if(chartMeasureRefDataItem != null) break;
			}
			//Remove the data item if it's not in the chart.
			if(chartMeasureRefDataItem == null){
				// The palette, the condition's parent, is recorded before the condition is
				// detached, because getParent would return null afterwards.
				conditionalPalettesToBeRemoved.add(conditionalDataItem.getParent().getParent());
				conditionalDataItem.getParent().detach();
			}
		}
		
		//Remove the palettes that had conditions removed.
		for (Element conditionalPalette : conditionalPalettesToBeRemoved){
			// Palettes are removed only once they have no conditions left. The parent check skips
			// a palette already detached earlier in this loop when several of its conditions were
			// removed.
			if(conditionalPalette.elements().size()==0 && conditionalPalette.getParent() != null){
				conditionalPalette.detach();
			}
		}
	}
	/**
	 * Data labels are handled only when the target type has a data-label element. If the source
	 * shows labels, a label is added under each target label parent. Otherwise the target's labels
	 * are removed so the target matches the source.
	 */
	private void copyDataLabelsV2( Element sourceChart, Element targetChart ){
		if(ChartElements.V2DataLabels.get(targetChart.getName()) == null){
			return; // this chart type does not have dataLabel
		}
		
		// get the dataLabels from source chart
		Element sourceLabel = (Element) sourceChart.selectSingleNode(ChartElements.V2DataLabelsParentPath.get(sourceChart.getName())
				+ V5X.subselectImmediateChildren(ChartElements.V2DataLabels.get(sourceChart.getName())));
		if(sourceLabel!=null){
			
			List <Element> labelParents = XMLUtility.selectNodes(targetChart, ChartElements.V2DataLabelsParentPath.get(targetChart.getName()));
			
			for(Element labelParent : labelParents){
				Element targetLabel = XMLUtility.addElementWithAttributes(labelParent, ChartElements.V2DataLabels.get(targetChart.getName()));
				// the data Labels are selected, so copy them over
				Iterator <Attribute> ite = sourceLabel.attributeIterator();
				while(ite.hasNext()){
					Attribute attr = ite.next();
					// Only attributes the newly added target label already has receive the source
					// value; source attributes unknown to the target type are dropped.
					if(targetLabel.attribute(attr.getName())!=null){ // if the target chart has this attribute
						targetLabel.addAttribute(attr.getName(), attr.getValue());
					}
				}
			}
		}
		else{
			List <Element> targetLabels = XMLUtility.selectNodes(targetChart, ChartElements.V2DataLabelsParentPath.get(targetChart.getName())
				+ V5X.subselectImmediateChildren(ChartElements.V2DataLabels.get(targetChart.getName())));			
			for(Element targetLabel : targetLabels){
				targetLabel.detach();
			}
		}
		
	}
	/**
	 * Each kept source sort item is re-added to the target container. Numeric top-level list sorts
	 * are filtered out first by getSortItemsToBeKept.
	 */
	private void copySortList(final Element sourceLayout, final Element targetLayout) throws ActionException {
		V5DataContainer sourceContainer = V5DataContainerFactory.create(sourceLayout);
		V5DataContainer targetContainer = V5DataContainerFactory.create(targetLayout);
		Collection<Element> sortItems = getSortItemsToBeKept(sourceContainer, targetContainer.getV5Query());
		for (Element sortItem : sortItems) {
			String columnName = sortItem.attributeValue("refDataItem");
		
			// When the sort item belongs to a nested layout node rather than the source container,
			// that node's data item becomes the column. For example, a sort on "Revenue" under a
			// "Region" node is added to the target under column "Region" with sort item "Revenue".
			Element layoutElement = sortItem.getParent().getParent();
			if (layoutElement != sourceLayout && layoutElement.attributeValue("refDataItem") != null) {
				columnName = layoutElement.attributeValue("refDataItem");
				
			}
			
			// The action environment is set on the target container before each addSortList call.
			targetContainer.setActionEnv(actionEnv);
			targetContainer.addSortList(columnName, sortItem.attributeValue("refDataItem"), sortItem.attributeValue("sortOrder"));
		}
	}
	/**
	 * Replaces the target's style with the source's while keeping the target's default styles. For
	 * list and crosstab targets, it merges the original CSS and removes fixed sizes. When a list
	 * or crosstab becomes a chart, it can apply widget dimensions.
	 */
	private void copyStyle(final Element sourceLayout, final Element targetLayout){
		// Save target styles before applyConvertCopy because rule "style" will remove copy styles
		Element styles = targetLayout.element("style");
		Element stylesCopy = null;
		if (styles != null) {
			stylesCopy = styles.createCopy();
		}
	
		applyConvertCopy("style", sourceLayout, targetLayout);
		if (stylesCopy != null) {			
			// The saved copy is the only surviving record of the target's defaultStyles once the
			// style element has been replaced.
			applyConvertCopy("defaultStyles", stylesCopy, targetLayout.element("style"));
		}
		
		if(("crosstab".equals(targetLayout.getName()) ||
			"list".equals(targetLayout.getName())) && stylesCopy != null && stylesCopy.element("CSS") != null) {
			String originalCSSValue = stylesCopy.element("CSS").attributeValue("value", "");
			Element css = DocumentHelper.makeElement(targetLayout.element("style"), "CSS");
			String value = css.attributeValue("value");
			// The original CSS is put in front of the copied CSS unless it already appears there.
			// For example, original "color:red" and copied "width:10px" give
			// "color:red;width:10px"; the width is then stripped below.
			if(value == null || value.indexOf(originalCSSValue) < 0) {
				css.addAttribute("value", value == null? originalCSSValue : (originalCSSValue + ";" + value));
			}
		}
		
		
		// clear the fixed size in list/crosstab
		if("crosstab".equals(targetLayout.getName()) ||
				"list".equals(targetLayout.getName())){
			// Lists and crosstabs drop width and height so the converted table sizes itself.
			Element css = V5X.selectSingleNode(targetLayout, "//V5X//CHILD", 
					"style", "CSS");
			if(css!=null){
				String value = css.attributeValue("value");
				value = V5SpecHelper.stripCSSAttribute(value, "width");
				value = V5SpecHelper.stripCSSAttribute(value, "height");
				css.addAttribute("value", value);
			}
		}
		
		GetInfo getInfo = new GetInfo();
		// set micro chart size
		if(("crosstab".equals(sourceLayout.getName()) || "list".equals(sourceLayout.getName())) &&
				V5RSXChart.isChart(targetLayout.getName())){
			// Widget sizes are applied only in a single-container report and only when the chart
			// has no parent container.
			if(getInfo.isSingleContainerReport(actionEnv.getRAPReport())){
				if(V5SpecHelper.findParentContainer(targetLayout)==null){
					String width = actionEnv.getActionArg("widgetWidth");
					String height = actionEnv.getActionArg("widgetHeight");
					if((width != null && width.length() > 0) || (height != null && height.length() > 0)){
						Element cssElement = DocumentHelper.makeElement(targetLayout.element("style"), "CSS");
						String css = cssElement.attributeValue("value", "");
						String cssWidth = "width";
						String cssHeight = "height";
						// A dimension is set only if the CSS text does not already contain its
						// name, so an existing width or height wins over the widget argument.
						if (width != null && width.length() > 0  && css.indexOf(cssWidth) < 0) {
							css = V5SpecHelper.setCSSValue(css, cssWidth, width);
						}
						if (height != null && height.length() > 0  && css.indexOf(cssHeight) < 0) {
							css = V5SpecHelper.setCSSValue(css, cssHeight, height);
						}
						cssElement.addAttribute("value", css);
					}
				}
			}
		}
		
	}
	/**
	 * conditional style is only available in list/crosstab
	 * @param sourceLayout
	 * @param targetLayout
	 */
	private void copyConditionalStyles(final Element sourceLayout, final Element targetLayout){
		
		// Both element names must occur inside "listcrosstab". "list" and "crosstab" do; chart
		// names such as "v2_pieChart" do not, so those return early.
		String supportedLayout = "listcrosstab";
		if(supportedLayout.indexOf(sourceLayout.getName())<0  || supportedLayout.indexOf(targetLayout.getName())<0 ){
			return;
		}
		V5DataContainer sourceContainer = V5DataContainerFactory.create(sourceLayout);
		V5DataContainer targetContainer = V5DataContainerFactory.create(targetLayout);
		List<Element> elements = sourceContainer.collectNodes();
		for( Element element : elements ){
			V5DataContainerNode sourceNode = V5DataContainerFactory.createNode(element);
			if(sourceNode == null){
				continue;
			}
			
			// Nodes are paired by data item name. Source nodes without a wrapper, or with no
			// matching target item, are skipped.
			V5DataContainerNode targetNode = V5DataContainerFactory.createNode(targetContainer.findItem(sourceNode.getDataItemName()));
			if(targetNode == null){
				continue;
			}
			
			List<Element> conditionalStyles = sourceNode.getConditionaStyles();
			// The target's conditional styles and fact-cell conditional styles are set only when
			// the source has a non-empty list of each.
			if(conditionalStyles!=null && conditionalStyles.size()>0){
				targetNode.setConditionalStyles(conditionalStyles);
			}
			
			// try to copy fact cell conditional style
			List<Element> factCellConditionalStyles = sourceNode.getFactCellConditionalStyles();
			if(factCellConditionalStyles!=null && factCellConditionalStyles.size()>0){
				targetNode.setFactCellConditionalStyles(factCellConditionalStyles);
			}
		}	
	}
	/**
	 * Per-node styles are carried only between a list and a crosstab, in either direction; all
	 * other pairs leave node styles alone.
	 */
	private void copyCustomizedStyle(final Element sourceLayout, final Element targetLayout) {
		V5DataContainer sourceContainer = V5DataContainerFactory.create(sourceLayout);
		V5DataContainer targetContainer = V5DataContainerFactory.create(targetLayout);
		if("list".equals(sourceLayout.getName()) && "crosstab".equals(targetLayout.getName())){
			copyListStyleToCrosstab(sourceContainer, targetContainer);
		} else if("crosstab".equals(sourceLayout.getName()) && "list".equals(targetLayout.getName())) {
			copyCrosstabStyleToList(sourceContainer, targetContainer);
		}
	}

	/**
	 * A default measure, or an innermost column node whose fact cell has CSS, keeps both its
	 * header and fact-cell styles. Any other crosstab node's header style becomes the list
	 * column's fact-cell style.
	 */
	private void copyCrosstabStyleToList(V5DataContainer crosstab, V5DataContainer list) {
		List<Element> sourceNodes = crosstab.collectNodes();
		Iterator<Element> iterator = sourceNodes.iterator();
		
		while(iterator.hasNext()) {
			Element sourceNodeElement = iterator.next();
			V5DataContainerNode sourceNode = V5DataContainerFactory.createNode(sourceNodeElement);
			
			String rdi = sourceNode.getDataItemName();
			V5DataContainerNode targetNode = V5DataContainerFactory.createNode(list.findItem(rdi));
			if(targetNode == null){
				continue;
			}
			
			boolean isDefaultMeasure = "defaultMeasure".equals(sourceNodeElement.getName());
			boolean isOnColumn = false;
			boolean isInnerMost = false;
			boolean hasFactCellCSSStyle = false;
			if(!isDefaultMeasure) {
				isOnColumn = V5SpecHelper.getAncestor(sourceNodeElement, "crosstabColumns") != null;
				Element crosstabNode = V5SpecHelper.getAncestor(sourceNodeElement, "crosstabNode");
				// Innermost means the enclosing crosstabNode has no crosstabNestedNodes child.
				isInnerMost = (crosstabNode.element("crosstabNestedNodes") == null);
				hasFactCellCSSStyle = V5X.selectSingleNode(sourceNodeElement, "//V5X//CHILD", "factCell", 
						"style", "CSS") != null; 
			}
			
			if(isDefaultMeasure || (isOnColumn && isInnerMost && hasFactCellCSSStyle)) {
				copyCSSStyle(sourceNode, targetNode);
			} else {
				Element cssElement = sourceNode.getHeaderStyle();
				if(cssElement != null) {
					targetNode.setFactCellStyle(cssElement.attributeValue("value"));
				}
			}
		}
	}

	/**
	 * A list column keeps both styles when its crosstab counterpart is the default measure, or
	 * when the crosstab has no default measure and the node is an innermost column. Otherwise the
	 * list's fact-cell style becomes the crosstab header style.
	 */
	private void copyListStyleToCrosstab(V5DataContainer list, V5DataContainer crosstab) {
		List<Element> sourceNodes = list.collectNodes();
		Iterator<Element> iterator = sourceNodes.iterator();
		
		while(iterator.hasNext()) {
			Element sourceNodeElement = iterator.next();
			V5DataContainerNode sourceNode = V5DataContainerFactory.createNode(sourceNodeElement);
			
			String rdi = sourceNode.getDataItemName();
			V5DataContainerNode targetNode = V5DataContainerFactory.createNode(crosstab.findItem(rdi));
			if(targetNode == null){
				continue;
			}
			
			boolean isDefaultMeasure = "defaultMeasure".equals(targetNode.getNodeElement().getName());
			boolean isOnColumn = false;
			boolean isInnerMost = false;
			// When the crosstab has a default measure, isOnColumn stays false, so every
			// non-default node takes the header path.
			if(!isDefaultMeasure && crosstab.getDefaultMeasure() == null ) {
				isOnColumn = V5SpecHelper.getAncestor(targetNode.getNodeElement(), "crosstabColumns") != null;
				Element crosstabNode = V5SpecHelper.getAncestor(targetNode.getNodeElement(), "crosstabNode");
				isInnerMost = (crosstabNode.element("crosstabNestedNodes") == null);
			}
			
			if(isDefaultMeasure || (isOnColumn && isInnerMost)) {
				copyCSSStyle(sourceNode, targetNode);
			} else {
				Element cssElement = sourceNode.getFactCellStyle();
				if(cssElement != null) {
					targetNode.setHeaderStyle(cssElement.attributeValue("value"));
				}
			}
		}
	}

	/**
	 * Header style maps to header and fact-cell style to fact cell, each only when the source has
	 * it.
	 */
	private void copyCSSStyle(V5DataContainerNode sourceNode, V5DataContainerNode targetNode) {
		Element cssElement = sourceNode.getHeaderStyle();
		if(cssElement != null) {
			targetNode.setHeaderStyle(cssElement.attributeValue("value"));
		}
		
		cssElement = sourceNode.getFactCellStyle();
		if(cssElement != null) {
			targetNode.setFactCellStyle(cssElement.attributeValue("value"));
		}
	}
	/**
	 * For list containers, sort items on numeric data items are dropped when they sit directly
	 * under the list, so only group-level numeric sorts survive. Other containers keep every sort
	 * item.
	 */
	private Collection<Element> getSortItemsToBeKept(V5DataContainer dataContainer, V5Query query) throws ActionException {
		Collection<Element> sortItems = dataContainer.getLayoutSortItems();
		
		if ("list".equals(dataContainer.getContainerElement().getName())) {

			//if sorted by numeric find top level numeric and remove it from the sort list
			Iterator<Element> iterator = sortItems.iterator();
			while(iterator.hasNext()) {
				Element sortItem = iterator.next();
				
				if(isSortOnNumeric(query, sortItem) && sortItem.getParent().getParent() == dataContainer.getContainerElement()) {
					iterator.remove();
				}
			}
		}
		return sortItems;
	}

	/**
	 * Numeric type is judged against the target query. A data item the target query lacks counts
	 * as non-numeric, so its sort is kept.
	 */
	private boolean isSortOnNumeric(V5Query query, Element sortItem) throws ActionException {
		Element dataItem = query.findItem(sortItem.attributeValue("refDataItem"));
		if(dataItem == null) {
			return false;
		}
		
		V5QueryItem queryItem = new V5QueryItem(this.actionEnv, query, dataItem);
		return queryItem.confirmIsNumeric();
	}

	
	
	
	/**
	 * If both types use the same tooltip element, the source's element is copied. If the names
	 * differ but the source has tooltips, an empty tooltip element is ensured on the target.
	 * Otherwise the target's tooltip element is removed.
	 */
	private void copyTooltipsV2( Element sourceChart, Element targetChart ){
		if(ChartElements.V2Tooltips.get(sourceChart.getName())!=null  &&
		   ChartElements.V2Tooltips.get(sourceChart.getName())
				.equals(ChartElements.V2Tooltips.get(targetChart.getName()))	  ){
			applyConvertCopy(ChartElements.V2Tooltips.get(targetChart.getName()), sourceChart, targetChart);
		}
		else if( ChartElements.V2Tooltips.get(sourceChart.getName())!=null && 
				sourceChart.element(ChartElements.V2Tooltips.get(sourceChart.getName())) != null ){ 
			DocumentHelper.makeElement(targetChart, ChartElements.V2Tooltips.get(targetChart.getName()));
		}
		else{
			// remove the old tooltips from the target
			Element tooltip = targetChart.element(ChartElements.V2Tooltips.get(targetChart.getName()));
			if(tooltip!=null){
				tooltip.detach();
			}
		}
	}
	
	/**
	 * Builds the selection path for a rule, starting with a child segment.
	 * @param rule  eg. "combinationChartTypes/bar/style/CSS"
	 * @return the selection path for the rule's segments
	 */
	private String getXPathForRule(String rule) {

		// For "combinationChartTypes/bar/style/CSS", the array passed on is "//V5X//CHILD",
		// "combinationChartTypes", "bar", "style", "CSS".
		String[] path = rule.split("/");
		String[] xpathElements = new String[path.length+1];
		xpathElements[0] = "//V5X//CHILD";
		System.arraycopy(path, 0, xpathElements, 1, path.length);
		String xPath= V5X.selectPath(xpathElements);
		return xPath;
	}
	
/**
 * Same palette types: the source palette is copied and the target's original marker shapes are
 * restored. Progressive palettes on either side leave the target unchanged. Otherwise the target
 * palette is emptied and refilled with converted copies of each source entry.
 */
private void convertPaletteV2(Element sourcePaletteParent, Element targetPaletteParent){
	String sourcePaletteName = ChartElements.V2PaletteType.get(sourcePaletteParent.getName());
	String targetPaletteName = ChartElements.V2PaletteType.get(targetPaletteParent.getName());

	if (sourcePaletteName.equals(targetPaletteName)){
		// A copy of the original target palette is taken before applyConvertCopy replaces it,
		// because the marker shapes are read from that copy afterwards.
		Element originalTargetPaletteElement = targetPaletteParent.element(targetPaletteName);
		if (originalTargetPaletteElement != null) {
			originalTargetPaletteElement = originalTargetPaletteElement.createCopy();
		}
		
		applyConvertCopy(sourcePaletteName, sourcePaletteParent, targetPaletteParent);
		
		if (originalTargetPaletteElement != null) {
			// Marker shapes follow the target's original palette, not the source's.
			setMarkerShapeAttribute(originalTargetPaletteElement, targetPaletteParent.element(targetPaletteName));
		}
		return;
	}
	if("v2_progressivePalette".equals(sourcePaletteName) 
			|| "v2_progressivePalette".equals(targetPaletteName)){
		// a progressive palette is not converted to or from another palette type,
		// just leave the target's palette unchanged.
		return;  
	}
	Element sourcePalette = sourcePaletteParent.element(sourcePaletteName);
	if (sourcePalette != null){
		Element originalTargetPaletteElement = targetPaletteParent.element(targetPaletteName);
		if (originalTargetPaletteElement != null) {
			originalTargetPaletteElement = originalTargetPaletteElement.createCopy();
		}
		
		if (targetPaletteParent.element(targetPaletteName) != null) {
			// clearContent empties the children but keeps the palette element and its attributes,
			// so target-level palette settings survive.
			targetPaletteParent.element(targetPaletteName).clearContent();
		}
		// Ensures the palette element and its entries container both exist, for example
		// v2_progressivePalette/v2_progressivePaletteEntries.
		Element targetPaletteEntriesElement = DocumentHelper.makeElement(targetPaletteParent, targetPaletteName +"/"+targetPaletteName+"Entries" );
		
		List<Element> sourcePaletteEntries = sourcePalette.element(sourcePaletteName + "Entries").elements();
		
		for(Element sourcePaletteEntry : sourcePaletteEntries){
			
			//Create the new entry node and copy it over to the target;
			convertPaletteEntry(sourcePaletteEntry, targetPaletteEntriesElement, targetPaletteName + Entry );

		}
		
		if (originalTargetPaletteElement != null) {
			setMarkerShapeAttribute(originalTargetPaletteElement, targetPaletteEntriesElement);
		}		
	}
}
	
/**
 * Point entries are paired by position up to the shorter list. A shape on the original entry is
 * set on the new entry; a missing one removes the new entry's shape. With two original entries and
 * three new ones, the third new entry is left as it is.
 */
private void setMarkerShapeAttribute(final Element sourcePaletteEntryParent, final Element targetPaletteEntryParent) {
		
		List<Element> sourcePointPaletteEntryElements = V5X.selectNodes(sourcePaletteEntryParent, "v2_pointPaletteEntry");
		List<Element> targetPointPaletteEntryElements = V5X.selectNodes(targetPaletteEntryParent, "v2_pointPaletteEntry");
		
		for (int i = 0; i < sourcePointPaletteEntryElements.size() && i < targetPointPaletteEntryElements.size(); i++) {
			Element sourcePointPaletteEntryElement = sourcePointPaletteEntryElements.get(i);
			Element targetPointPaletteEntryElement = targetPointPaletteEntryElements.get(i);
			
			Attribute sourceMarkerShape = sourcePointPaletteEntryElement.attribute("markerShape");
			
			if(sourceMarkerShape == null) {
				Attribute targetMarkerShape =  targetPointPaletteEntryElement.attribute("markerShape");
				if(targetMarkerShape != null) {
					targetPointPaletteEntryElement.remove(targetMarkerShape);
				}				
			} else {
				targetPointPaletteEntryElement.addAttribute("markerShape", sourceMarkerShape.getValue());
			}
		}
	}

	/**
	 * Three cases. Neither entry is a line entry: all source children are copied. The target is a
	 * line entry: the source is wrapped in a point entry and a line fill is derived. The source is
	 * a line entry and the target is not: the fill effect of its point entry is copied.
	 */
	private void convertPaletteEntry( Element sourcePaletteEntry, Element targetPalleteEntryParent, String paletteEntryName){
		Element targetPaletteEntry = targetPalleteEntryParent.addElement(paletteEntryName );
		if(!"v2_linePaletteEntry".equals(sourcePaletteEntry.getName()) 
		&& !"v2_linePaletteEntry".equals(targetPaletteEntry.getName())){
			Iterator <Element>ite = sourcePaletteEntry.elementIterator();
			 while(ite.hasNext()){
				 //Iterate through the entry children and copy them into the new entry.	
				 targetPaletteEntry.add(ite.next().createCopy());
			 }
		}
		else if("v2_linePaletteEntry".equals(paletteEntryName)){
			// A source point entry is copied whole. Any other entry type contributes only its
			// first child to a new point entry.
			if("v2_pointPaletteEntry".equals(sourcePaletteEntry.getName())){
				targetPaletteEntry.add(sourcePaletteEntry.createCopy());
			}
			else{
				Element pointEntry = targetPaletteEntry.addElement("v2_pointPaletteEntry");
				pointEntry.add(((Element)sourcePaletteEntry.elements().get(0)).createCopy());
			}
			// the inner structure of pointPaletteEntry is the same as lineFill except that
			// default color use fillEffect, and fillEffect is migrated, so we should create a lineFill here
			Element lineFill=  targetPaletteEntry.addElement("v2_lineFill");
			// Solid color is checked first, then any of the three gradient kinds, and finally the
			// fill effect's default color.
			Element sourceGradient = V5X.selectSingleNode(sourcePaletteEntry,  "//V5X//ANY", 
					"v2_linearGradient","//V5X//OR",
					"v2_radialRectGradient","//V5X//OR",
					"v2_radialLinearGradient");
			Element solidColor = V5X.selectSingleNode(sourcePaletteEntry,  "//V5X//ANY", "v2_solidColor");
			if(solidColor!=null){ // color
				Element color = lineFill.addElement("v2_color");
				color.addAttribute("color", solidColor.attributeValue("color"));
			}
			else if(sourceGradient!=null){
				Element linearGradient = lineFill.addElement("v2_linearGradient");
				Iterator <Element>ite = sourceGradient.elementIterator();
				 while(ite.hasNext()){
					 //Iterate through the entry children and copy them into the new entry.	
					 linearGradient.add(ite.next().createCopy());
				 }
				 // The new linearGradient carries no attributes of its own yet, so the angle comes
				 // from a linear source gradient. Radial gradients give no angle.
				 if(sourceGradient.getName().equals("v2_linearGradient")){// if the source has a gradientAngle
					 // copy it over when the target has none
					 if(linearGradient.attribute("gradientAngle") == null){
						 linearGradient.addAttribute("gradientAngle", sourceGradient.attributeValue("gradientAngle"));
					 }
				 }
			}
			else{ // default color
				// With neither a solid color nor a gradient, the line color falls back to the fill
				// effect's defaultColor.
				String defaultColor = V5X.selectSingleNode(sourcePaletteEntry, "//V5X//ANY", "v2_fillEffect")
						.attributeValue("defaultColor");

				solidColor = DocumentHelper.makeElement(lineFill, "v2_color");
				solidColor.addAttribute("color", defaultColor);
								
			}
		}
		else{ // line -> pointPaletteEntry 
			// Going from a line entry to another entry type keeps only the point entry's fill
			// effect.
			Element fillEffect = V5X.selectSingleNode(sourcePaletteEntry, 
					"v2_pointPaletteEntry", "v2_fillEffect");
			targetPaletteEntry.add(fillEffect.createCopy());
				
		}
	}
	
/**
 * Pie and gauge targets have their matrix rebuilt by the helper. Same-type conversions copy the
 * source matrix. Every other pair keeps the target's matrix.
 */
private void copyV2Matrix(Element sourceChart, Element targetChart){
	if("v2_pieChart".equals(targetChart.getName()) 
			|| "v2_gaugeChart".equals(targetChart.getName())){
		ChangeDisplayTypeHelper.setMatrixElementForV2Chart(targetChart);
	}
	else if(sourceChart.getName().equals(targetChart.getName())){
		applyConvertCopy("v2_matrix", sourceChart, targetChart);
	}
	
}

/**
 * Migrates the multiple axes when converting between combination charts of the same type.
 * @param sourceChart
 * @param targetChart
 */
private void convertMultipleAxes(Element sourceChart, Element targetChart){
	// Axes are rebuilt only when source and target are the same combination type, v2 or v1.
	if(sourceChart.getName().equals(targetChart.getName())){
		if(sourceChart.getName().equals("v2_combinationChart")){
			convertMultipleAxesV2(sourceChart, targetChart);					
		}
		else if(sourceChart.getName().equals("combinationChart") ){
			convertMultipleAxesV1(sourceChart, targetChart);					
		}

	}
}

/**
 * Each source Y2 series has its member chart nodes moved in the target into a new series copied
 * from the template and bound to numericalAxisY2. Members the target no longer has are skipped.
 * For example, a Y2 line holding A and B moves the target chart nodes for A and B into a new Y2
 * series.
 */
private void convertMultipleAxesV1(Element sourceChart, Element targetChart){
	
	Element template = getAxisTemplateV1(targetChart);
	if(template == null){
		return;
	}
	List <Element> y2AxisNodes = V5X.selectNodes(sourceChart, "bar", 
			"//V5X//OR", "line", "//V5X//OR", "area",
			"//V5X//ATTR", "useNumericalAxis", 
			"numericalAxisY2");
	
	for(Element y2AxisNode : y2AxisNodes){
		List <Element> chartNodeMemberNodes = V5X.selectNodes(y2AxisNode, 
				"chartNodeMember", 
				"//V5X//ATTR_DEFINED", 
				"refDataItem");

		if(chartNodeMemberNodes.size()==0){
			continue;
		}
		Element targetNewChartNodes = null;
		for(Element sourceChartNodeMember:chartNodeMemberNodes){
			Element targetChartNodeMember = V5X.selectSingleNode(targetChart, 
					"chartNodeMember", 
					"//V5X//ATTR", 
					"refDataItem", sourceChartNodeMember.attributeValue("refDataItem"));
			if(targetChartNodeMember == null){ // this source y2 axis does not have the chart node member now. e.g. delete target dataitem
				continue;
			}
			Element targetChartNode = V5SpecHelper.getAncestor(targetChartNodeMember, "chartNode");
			if(targetNewChartNodes == null){
				// The new chartNodes element takes the moved node's namespace so it matches the
				// rest of the document.
				targetNewChartNodes = DocumentHelper.createElement(new QName("chartNodes", targetChartNode.getNamespace()));
			}
			// A dom4j node can have only one parent, so it must be detached before being added to
			// the new holder.
			targetChartNode.detach();
			targetNewChartNodes.add(targetChartNode);
			
		}
		
		if(targetNewChartNodes!=null){
			Element chartNodesParent = template.createCopy();
			chartNodesParent.addAttribute("useNumericalAxis", "numericalAxisY2");
			chartNodesParent.add(targetNewChartNodes);
			//copy changes on first axis node to keep them same
			copyAxisElementAttributes(y2AxisNode, chartNodesParent);
			targetChart.element("combinationChartTypes").add(chartNodesParent);
			// The cleanup runs after each new series is added and targets chartNodes elements
			// emptied by the moves.
			V5SpecHelper.removeLeafNodesByName(targetChart,"chartNodes");
		}
	}
}
/**
 * get the first axis element of a chart to copy attribute info from source chart to target chart.
 */
private Element getFirstAxisElement(Element chart){
	// For chart types not listed, the chart element itself is returned, so
	// copyAxisElementAttributes copies chart-level supported attributes instead.
	if("combinationChart".equals(chart.getName())
			|| "metricsChart".equals(chart.getName())){
		return V5X.selectSingleNode(chart, "//V5X//CHILD", "combinationChartTypes",
					"bar",  "//V5X//OR", "area",
					"//V5X//OR", "line");

	}
	else if("threeDCombinationChart".equals(chart.getName())){
		return V5X.selectSingleNode(chart, "threeDCombinationChartTypes", 
				"threeDBar", "//V5X//OR", 
				"threeDArea", "//V5X//OR",
				"threeDLine");
	}
	else if("v2_combinationChart".equals(chart.getName())){
		return V5X.selectSingleNode(chart, "//V5X//CHILD", "v2_topLeftAxis", "//V5X//ANY", 
				"v2_combinationChartTypes", "v2_bar", "//V5X//OR",
				"v2_area", "//V5X//OR", "v2_line");
	}
	else if("v2_pieChart".equals(chart.getName())){
		return V5X.selectSingleNode(chart, "//V5X//CHILD", "v2_pieSlices");
	}
	
	return chart;
}

/**
 * The template is a copy of the first bar, line or area series with its chartNodes removed. A new
 * series built from it starts without data mapping.
 */
private Element getAxisTemplateV1(Element chartElement){
	Element template = V5X.selectSingleNode(chartElement,  
			"//V5X//CHILD", "combinationChartTypes",
			"bar", "//V5X//OR", 
			"line", "//V5X//OR", "area");
	
	if( template != null){
		template = template.createCopy();
		Element chartNodes = V5X.selectSingleNode(template, "chartNodes");
		if(chartNodes != null){
			chartNodes.detach();
		}
		return template;
	}
	return null;
}

/**
 * The first series under the target's top-left axis is detached and used as a template. For each
 * source axis, the same-named target axis gets a copy of the template under its combination chart
 * types, and its series are then matched to the source axis.
 */
private void convertMultipleAxesV2(Element sourceChart, Element targetChart){
	
	Element targetTopLeftAxis = targetChart.element("v2_topLeftAxis");
	
	Element template =  V5X.selectSingleNode(targetTopLeftAxis, 
			"v2_bar", "//V5X//OR", 
			"v2_line", "//V5X//OR", 
			"v2_area");
	if(template == null){// ignore if there is not a combo chart type
		return;
	}
	
	// remove it from the target chart
	template.detach();
	
	List <Element> sourceAxes = V5X.selectNodes(sourceChart, 
			"//V5X//CHILD", "v2_topLeftAxis",
			"//V5X//OR", "v2_topRightAxis",
			"//V5X//OR", "v2_bottomLeftAxis",
			"//V5X//OR", "v2_bottomRightAxis");
	
	for(Element sourceAxis : sourceAxes){
		Element targetAxis = V5X.selectSingleNode(targetChart, sourceAxis.getName());
		Element chartTypes = DocumentHelper.makeElement(targetAxis, "v2_combinationChartTypes");

		// copy the combo chart type
		chartTypes.add(template.createCopy());
		copyComboToComboLegendEdgeV2( sourceAxis, targetAxis);
	}
	
}

/**
 * The target's series are padded to the source count by cloning the first target series. For
 * example, three source series and one target series give two clones. Each target series then
 * takes its counterpart's chartNodes and supported attributes.
 */
private void copyComboToComboLegendEdgeV2(Element sourceEdge, Element targetEdge){
	// combo chart type entry
	List <Element> sourceElements = V5X.selectNodes(sourceEdge, "v2_bar" , "//V5X//OR",
				"v2_line", "//V5X//OR", "v2_area");
	List <Element> targetElements = V5X.selectNodes(targetEdge, "v2_bar" , "//V5X//OR",
			"v2_line", "//V5X//OR", "v2_area");
	
	if(targetElements.size() < sourceElements.size()){
		Element targetFirstElement = targetElements.get(0);
		// add copies until the target has as many entries as the source
		for(int i = targetElements.size() ; i < sourceElements.size(); i++){
			targetFirstElement.getParent().add(targetFirstElement.createCopy());
		}
	}
	
	// do datamapping here
	targetElements = V5X.selectNodes(targetEdge, "v2_bar" , "//V5X//OR",
			"v2_line", "//V5X//OR", "v2_area");
	
	// Old data mapping is always detached. Trend lines and palettes are copied only when the
	// source series has chartNodes.
	for(int i = 0 ; i < targetElements.size(); i++){
		// detach old datamapping
		Element chartNodes = targetElements.get(i).element("chartNodes");
	    
        if(chartNodes != null){
            chartNodes.detach();
            
        }
        // copy the new one
        chartNodes = sourceElements.get(i).element("chartNodes");
        if(chartNodes != null){
            targetElements.get(i).add(chartNodes.createCopy());
            //need to copy common chart type(trendLines, paletteV2, conditionalPaletteV2)
            copyComboChartTypeCommonV2(sourceElements.get(i), targetElements.get(i));
        }
        
        copyAxisElementAttributes(sourceElements.get(i),
        		targetElements.get(i));
	}
}

/**
 * Trend lines are appended, not replaced. The series elements themselves act as palette parents
 * for the palette and conditional palette conversion.
 */
private void copyComboChartTypeCommonV2(Element sourceElement, Element targetElement){
	// trend lines
	if(sourceElement.element("v2_trendLines")!=null){
		targetElement.add(sourceElement.element("v2_trendLines").createCopy());
	}
	
	// COPY PALETTE
	convertPaletteV2(sourceElement, targetElement);
	
	// copy conditional palette
	convertConditionalPaletteV2( sourceElement, targetElement);
}

/**
 * Only list or crosstab sources converted to charts are handled. Each renamed node whose data item
 * exists in the target query has that data item's label set to the node's renamed static text.
 */
private void setDataItemLabelForRenamedNodes(Element sourceContainer, Element targetChart){
	if((sourceContainer.getName().equals("list") || sourceContainer.getName().equals("crosstab"))
			&& V5RSXChart.isChart(targetChart.getName())){
		V5DataContainer v5SourceContainer = V5DataContainerFactory.create(sourceContainer);
		V5DataContainer v5TargetContainer = V5DataContainerFactory.create(targetChart);
		V5Query query = v5TargetContainer.getV5Query();
		List<Element> elements = v5SourceContainer.collectNodes();
		
		for(Element nodeE : elements){
			V5DataContainerNode containerNode = V5DataContainerFactory.createNode(nodeE); 
			if(containerNode.isRenamed()){
				String rdi = containerNode.getDataItemName();
				if(rdi!=null){
					Element dataItem = query.findItem(rdi);
					if(dataItem!=null){
						// Report variables are read from the report's root element for each
						// renamed item and, together with the locale, resolve the renamed text.
						V5Variables variables = new V5Variables(this.actionEnv.getRAPReport().getDOM().getRootElement());
						String renamedValue = v5SourceContainer.getRenamedStaticValue(variables, rdi, this.actionEnv.getLocale());
						if (renamedValue != null) {
							dataItem.addAttribute("label", renamedValue);
						}
					}
				}
			}
		}
	}
}

}
