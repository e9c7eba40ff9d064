/*
 * Builds a calculated data item from selected report cells and an optional constant, joins the
 * operands with the subclass's calculationOperator, and inserts the item into the query and the
 * layout. addCalculationToSpec loads the selection, sets m_v5query from the first cell's query,
 * and then picks one of three build methods. Each call to processOperand updates the shared
 * CalculationData tag, hun and dun, which decide what kind of element the query receives.
 * insertCalculationElements adds that element, places it after the last selected cell in a
 * crosstab or list, and applies default styles and the data format. It then sets a locale-specific
 * label when the stored name differs from the intended one.
 */
package com.norbevia.rap.actions.v5actionset;

import com.norbevia.rap.actions.BaseAction;
import com.norbevia.rap.actions.ISelectionManager;
import com.norbevia.rap.actions.SelectedCell;
import com.norbevia.rap.actions.SelectionContextManager;
import com.norbevia.rap.actions.v5spechelpers.V5Crosstab;
import com.norbevia.rap.actions.v5spechelpers.V5DataContainer;
import com.norbevia.rap.actions.v5spechelpers.V5List;
import com.norbevia.rap.actions.v5spechelpers.V5Query;
import com.norbevia.rap.actions.v5spechelpers.V5SpecHelper;
import com.norbevia.rap.actions.v5spechelpers.V5Style;
import com.norbevia.rap.actions.v5spechelpers.V5Variables;
import com.norbevia.rap.actions.v5spechelpers.V5X;
import com.norbevia.rap.exceptions.ActionException;
import com.norbevia.rap.utility.RAPCommand;
import com.norbevia.rap.utility.XMLUtility;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.dom4j.Document;
import org.dom4j.Element;

public abstract class Calculation extends BaseAction{
	/**
	 * Set by each concrete subclass constructor; buildCalculation returns null while it is still
	 * null.
	 */
	protected String calculationOperator = null;
	/**
	 * Query of the first selected cell, set by addCalculationToSpec before any build method runs;
	 * the measure-set and calculated-reference checks read it, and the reference checks return
	 * false while it is null.
	 */
	protected V5Query m_v5query = null;
	/**
	 * Tag for calculations over measure sets; insertCalculationElements swaps it for "dataItem"
	 * before adding the item to the query.
	 */
	static final String dataItemMeasureSetCalculation = "dataItemMeasureSetCalculation";
	
	/**
	 * Accumulator shared across operand processing: tag starts null, and processOperand moves it
	 * between the calculated-member, calculated-measure, measure-set and plain data item kinds as
	 * operands arrive.
	 */
	public class CalculationData {
		static public final String defaultStyle = "cl";
		static public final String defaultFactCellStyle = "cv";
		public String dataFormat = null;
		public String tag = null;
		public String name = ""; //Initialising this so that a concatenation on a null value does not occur
		public String expression = ""; //Initialising this so that a concatenation on a null value does not occur
		public String locale = "";
		public String hun = null;
		public String dun = null;
	}

	/**
	 * Needs at least two cells; for plain cells A and B with operator "+" it gives name "A + B"
	 * and expression "[A] + [B]", the separator being added only between operands. Returns null
	 * for fewer cells, which leaves addCalculationToSpec with nothing to insert.
	 */
	CalculationData buildCalculation(ArrayList selectedCells ) throws ActionException {

		CalculationData returnCalculation = null;
		
		if ((selectedCells.size() >= 2) && (calculationOperator != null) ) {

			ListIterator iterator  = selectedCells.listIterator();

			returnCalculation = new CalculationData();
			
			while(iterator.hasNext()) {
				SelectedCell selectedCell = (SelectedCell)iterator.next();
				returnCalculation.name += getOperandLabel(selectedCell);
				returnCalculation.expression +=processOperand(returnCalculation, selectedCell);
				if(iterator.hasNext()) {
					returnCalculation.name += " " + calculationOperator + " ";
					returnCalculation.expression += " " + calculationOperator + " ";
				}
			}
		}
		return returnCalculation;
	}

	/**
	 * Only the given cell and the constant take part; cell Sales, constant 2 and operator "*" give
	 * name "Sales * 2" and, for a plain operand, expression "[Sales] * 2".
	 */
	CalculationData buildConstantCalculation(SelectedCell selectedCell, String constantValue ) throws ActionException {
		CalculationData returnCalculation = null;
		
		returnCalculation = new CalculationData();			
			
		returnCalculation.name += getOperandLabel(selectedCell);
		returnCalculation.name += " " + calculationOperator + " ";
		returnCalculation.name += constantValue;
		returnCalculation.expression +=processOperand(returnCalculation, selectedCell);
		returnCalculation.expression += " " + calculationOperator + " " + constantValue;
		
		return returnCalculation;
	}

	/**
	 * The constant leads both strings, so constant 100 with cell Cost and operator "-" gives
	 * expression "100 - [Cost]" for a plain operand; processOperand still runs once so the tag
	 * gets set.
	 */
	CalculationData buildConstantFirstCalculation(SelectedCell selectedCell, String constantValue ) throws ActionException {
		CalculationData returnCalculation = null;
		returnCalculation = new CalculationData();			
			
		returnCalculation.name = constantValue;
		returnCalculation.name += " " + calculationOperator + " ";
		returnCalculation.name += getOperandLabel(selectedCell);
		returnCalculation.expression = constantValue;
		returnCalculation.expression += " " + calculationOperator + " " + processOperand(returnCalculation, selectedCell);
		
		return returnCalculation;
	}
	/**
	 * Add a calculated item to the report specification.
	 * 
	 * This method populates the calculation based on argument values and contextual information.
	 * 
	 * 
	 * @param reportToModify
	 * @param actionArgs -    Parameters:
	 * 						selection - the selected cells used as operands.
	 * 						constant - optional constant operand.
	 * 						constantFirst - if present, the constant is the first operand.
	 * 						columnName - optional name of the calculation.
	 * 						id - the id of the data container to add the calculation to.
	 * @param dataFormatOverride - Specifies a dataformat to be applied to the calculated data item
	 * @throws ActionException
	 */
	
	public void addCalculationToSpec(Document reportToModify, Element actionArgs, String dataFormatOverride) throws ActionException {
		
		ISelectionManager selMgr = new SelectionContextManager();
		// An empty selection ends the action without touching the report.
		ArrayList<SelectedCell> selectedCells= selMgr.loadSelectedCells(actionArgs.element("selection"));
		String constantValue = getArgument(actionArgs, "constant");
		if(selectedCells.size() > 0){
			// Must come before the build calls, because processOperand and getOperandLabel consult
			// m_v5query.
			m_v5query = new V5Query(reportToModify.getRootElement(), selectedCells.get(0).queryName);
			
			
			CalculationData calculationData = null ;
			// A constant takes precedence over a multi-cell selection, so only the first selected
			// cell is used; the mere presence of a constantFirst element, whatever its text, puts
			// the constant first.
			if (constantValue != null){
				if(getArgument(actionArgs, "constantFirst") != null){
					calculationData = buildConstantFirstCalculation(selectedCells.get(0), constantValue); 	
				} else {
					calculationData = buildConstantCalculation(selectedCells.get(0), constantValue);
				}
			} else {
				calculationData = this.buildCalculation(selectedCells);  
			}
			if(calculationData!=null){
				// columnName replaces only the display name; the expression built from the
				// operands is kept.
				if(getArgument(actionArgs, "columnName") != null) {
					calculationData.name = getArgument(actionArgs, "columnName");	
				}
				String queryName = selectedCells.get(0).queryName;
				
				calculationData.dataFormat = dataFormatOverride;			
				
				//might as well pass the locale down here
				calculationData.locale = this.getLocale();
				// The new column or member goes after the last selected cell, inside the container
				// whose name matches the id argument.
				insertCalculationElements(reportToModify, queryName, calculationData, getArgument(actionArgs, "id"), (selectedCells.get(selectedCells.size() -1)).nodeName );
			}
		}
	}
	
	public void addCalculationToSpec(Document reportToModify, Element actionArgs) throws ActionException {
		// Passes no data format override, so the inserted styles receive a null format.
		addCalculationToSpec(reportToModify, actionArgs, null);
	}
	
	/**
	 * Returns the operand's text for the expression: the cell's nodeUse for members and measure
	 * sets, otherwise its bracketed node name. Once the tag is "dataItem" the kind stays fixed and
	 * every later operand is bracketed. A null tag counts as both a calculated member and a
	 * calculated measure, so the first operand alone picks the kind; e.g. a member first sets
	 * dataItemCalculatedMember and returns its nodeUse, while a cell fitting no branch sets
	 * dataItem and returns "[name]".
	 */
	protected String processOperand(CalculationData calcData, SelectedCell cell) throws ActionException{
		if(!("dataItem".equals(calcData.tag))) {
			boolean prevParamIsDataItemCalculatedMember = "dataItemCalculatedMember".equals(calcData.tag) || calcData.tag == null;
			boolean prevParamIsDataItemCalculatedMeasure = "dataItemCalculatedMeasure".equals(calcData.tag) || calcData.tag == null;
			boolean prevParamIsDataItemMeasureSetCalculation = "dataItemMeasureSetCalculation".equals(calcData.tag) && calcData.tag != null;
			if(prevParamIsDataItemCalculatedMember && operandIsMember(cell)) {
				calcData.tag = "dataItemCalculatedMember";// new calc is for dataItemCalculatedMember
				calcData.hun = cell.nodeHierarchyUniqueName;
				calcData.dun = cell.nodeDimensionUniqueName;
				return cell.nodeUse;
			} else if (prevParamIsDataItemCalculatedMember && operandIsCalculatedMemberRef(cell)) {
				calcData.tag =  "dataItemCalculatedMember";// new calc is for dataItemCalculatedMember
				calcData.hun = cell.nodeHierarchyUniqueName;
				calcData.dun = cell.nodeDimensionUniqueName;
			} else if(operandIsMeasureSet(cell)){
				calcData.tag =  "dataItemMeasureSetCalculation";// new calc is for dataItemMeasureSetCalculation
				calcData.hun = cell.nodeHierarchyUniqueName;
				calcData.dun = cell.nodeDimensionUniqueName;
				return cell.nodeUse;
				
			} else if (operandIsMeasure(cell) && !prevParamIsDataItemMeasureSetCalculation) {
				calcData.tag =  "dataItemCalculatedMeasure";// new calc is for dataItemCalculatedMeasure
				calcData.dun = cell.nodeDimensionUniqueName != null ? cell.nodeDimensionUniqueName : cell.nodeHierarchyUniqueName; // use the nodeHierarchyUniqueName when nodeDimensionUniqueName is null
			} else if (prevParamIsDataItemCalculatedMeasure && operandIsCalculatedMeasureRef(cell)) {
				calcData.tag =  "dataItemCalculatedMeasure";// new calc is for dataItemCalculatedMeasure
			} else if (prevParamIsDataItemMeasureSetCalculation) {
				calcData.tag =  "dataItemMeasureSetCalculation";
			} else {
				calcData.tag =  "dataItem";
			}
			
		}
		return "[" + cell.nodeName + "]";
	}
	
	/**
	 * Member unique names that are measures are excluded here, so measures fall through to the
	 * measure branches.
	 */
	private boolean operandIsMember(SelectedCell cell) {
		return cell.isMemberUniqueName() && !cell.isMeasure();
	}
	
	public boolean operandIsMeasureSet(SelectedCell cell) throws ActionException {
		 return V5SpecHelper.isMeasureSetItem(cell.isMeasure(), false, cell.nodeName, m_v5query, this.getEnv());
	}
	
	private boolean operandIsCalculatedMemberRef(SelectedCell cell) {
		if(m_v5query != null) {
			Element calculatedElement = m_v5query.findItem(cell.nodeName);
			if((calculatedElement != null) && "dataItemCalculatedMember".equals(calculatedElement.getName())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Requires a dimension or hierarchy unique name, one of which becomes the calculation's dun.
	 */
	private boolean operandIsMeasure(SelectedCell cell) {
		return cell.isMeasure()
				&& (cell.nodeDimensionUniqueName != null || cell.nodeHierarchyUniqueName != null);
	}
	
	private boolean operandIsCalculatedMeasureRef(SelectedCell cell) {
		if(m_v5query != null) {
			Element calculatedElement = m_v5query.findItem(cell.nodeName);
			if((calculatedElement != null) && "dataItemCalculatedMeasure".equals(calculatedElement.getName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Members and measure sets are labelled by display text and other cells by node name, so the
	 * name can read "Canada + Mexico" while the expression uses the members' nodeUse values.
	 */
	protected String getOperandLabel(SelectedCell cell) throws ActionException {
		if(operandIsMember(cell)) {
			return cell.nodeDisplay;
		} else if(operandIsMeasureSet(cell)){
			return cell.nodeDisplay;
		}
		return cell.nodeName;
	}

	/**
	 * Returns the child's text, which is empty rather than null for an empty element; only a
	 * missing element gives null.
	 */
	protected String getArgument(Element actionArgs, String sArgName) {
		Element e = actionArgs.element(sArgName);
		if (e!=null) return e.getText();
		else return null;
	}

	public void insertCalculationElements(Document reportToModify,
			String queryName,
			CalculationData calcData,
			String layoutID,
			String layoutInsertionPoint
		)
		throws ActionException {

		Element eReport = reportToModify.getRootElement();

		V5Query v5Query = new V5Query();
		// Nothing is added when the report has no root element or the named query cannot be
		// focused.
		if (eReport != null && v5Query.focusQuery(eReport, queryName)) {
			
			if ( Calculation.dataItemMeasureSetCalculation.equals( calcData.tag ) ) {
				calcData.tag = "dataItem";
			}
			
			Element newDI = v5Query.getItemList().addCalculation(calcData.tag, calcData.name, calcData.expression,
					calcData.dun, calcData.hun);
			// The name the item list actually stored is read back and used for layout insertion
			// and the label check, rather than calcData.name.
			String itemNameAdded = newDI.attributeValue("name");
			
			// Without both a container id and an insertion point, the item exists only in the
			// query.
			if(layoutID != null && layoutInsertionPoint != null){
				
				Element dataContainer // We assume here is there is only one top level container dataContainer 
						= V5X.selectSingleNode(reportToModify.getRootElement(), "layout", "//V5X//ANYCHILD", "//V5X//ATTR", "name", layoutID);
				
				V5Style v5Style = new V5Style();
				
				V5DataContainer container = null;
				
				//insert the calculation into the dataContainer
				if(dataContainer.getName().equals("crosstab")){
					//using a V5Crosstab helper class for crosstab operations
					V5Crosstab v5Crosstab = new V5Crosstab(dataContainer);
					// The new member is placed after the node named by the last selected cell;
					// styling is skipped when no member is returned.
					Element calculationMember = v5Crosstab.insertNodeAfter(layoutInsertionPoint, itemNameAdded);
					
					// Set style on member, use default style on member and cellstyle
					
					//the style needs to be on the same style group for the style variation to be applied to the value.
					
					if(calculationMember != null){
						this.removeClonedHistory(calculationMember);
						
						//remove any sortLists
						Element sortList = calculationMember.element("sortList");
						// The inserted member drops any sortList, so it carries no sort of its
						// own.
						if(sortList != null) {
							sortList.detach();
						}
						v5Style.setDefaultStyle(calculationMember, calcData.defaultStyle);
						// The fact cell style receives the data format, and the intersections are
						// updated so that values under the new member use the same format.
						Element eFactCellStyle = v5Style.addFactCellStyle(calculationMember, calcData.defaultFactCellStyle);
						v5Style.setDataFormat(eFactCellStyle, calcData.dataFormat);
						v5Crosstab.updateIntersectionDataFormats(calculationMember, calcData.dataFormat);
					}
					
					container = v5Crosstab;
				} else if(dataContainer.getName().equals(RAPCommand.list)){
					
					V5List v5List = new V5List(dataContainer);
					Element calculationColumn = v5List.insertColumnAfter(layoutInsertionPoint, itemNameAdded);
					this.removeClonedHistory(calculationColumn);
					
					// In a list, the column title gets the default "cl" style and the body gets
					// the "cv" style carrying the data format.
					v5Style.setDefaultStyle(calculationColumn.element("listColumnTitle"),calcData.defaultStyle);
					Element eBodyStyle = v5Style.setDefaultStyle(calculationColumn.element("listColumnBody"),calcData.defaultFactCellStyle);
					v5Style.setDataFormat(eBodyStyle, calcData.dataFormat);
					
					container = v5List;
				}
				
				updateCalculationLabel(container, itemNameAdded, calcData);
				
			}
				
		}
	}	
		
			
					
	/**
	 * Clears customised labels for the item. When the stored name differs from calcData.name, it
	 * adds a "locale" report variable holding the current locale and makes the item's label show
	 * calcData.name for that locale; if no label is found, only the variable is added.
	 */
	private void updateCalculationLabel(V5DataContainer container, String itemNameAdded, CalculationData calcData) {
		V5SpecHelper.resetCustomizedLabels(container, itemNameAdded, "locale");
		
		if( false == itemNameAdded.equals(calcData.name) ) {
			V5Variables variables = new V5Variables((container.getContainerElement().getDocument().getRootElement()));
			Element eLocale = variables.addLocaleVariable("locale");
			variables.addVariableValue(eLocale, calcData.locale);
			V5Style style = new V5Style();
			Element cdsParent = container.findItemLabelByRDI(itemNameAdded);
			if (cdsParent != null) {
				style.setConditionalText(cdsParent, "locale", calcData.locale, calcData.name);
			}
		}
	}
	
	private void removeClonedHistory(Element clonedElement) {
		removeClonedRenameHistory(clonedElement);
	}
	
	// remove rp_originalName from cloned item
	public void removeClonedRenameHistory(Element clonedElement) {
		// Every descendant XMLAttribute whose name starts with rp_originalName_ is detached.
		List<Element> xmlAttributeList = XMLUtility.selectNodes(clonedElement,
				".//*[local-name()='XMLAttribute'][starts-with(@name, 'rp_originalName_')]");
		Element parentNode = null;
		Iterator<Element> ite = xmlAttributeList.iterator();
		while (ite.hasNext()) {
			Element element = (Element) ite.next();
			// Only the parent of the first match is kept, so only that parent is checked for
			// emptiness afterwards.
			if (parentNode == null) {
				parentNode = element.getParent();
			}
			element.detach();
		}
		if (parentNode != null) {
			List xmlAttributes = parentNode.elements();
			// remove xmlAttributes element if empty
			if (xmlAttributes.size() == 0) {
				parentNode.detach();
			}
		}
	}
}
