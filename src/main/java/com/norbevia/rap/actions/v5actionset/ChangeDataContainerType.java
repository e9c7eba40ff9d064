package com.norbevia.rap.actions.v5actionset;

import com.norbevia.rap.actions.BaseAction;
import com.norbevia.rap.actions.v5spechelpers.ChangeDisplayPrimaryLayout;
import com.norbevia.rap.actions.v5spechelpers.V5Crosstab;
import com.norbevia.rap.actions.v5spechelpers.V5DataContainer;
import com.norbevia.rap.actions.v5spechelpers.V5DataContainerFactory;
import com.norbevia.rap.actions.v5spechelpers.V5SpecHelper;
import com.norbevia.rap.exceptions.ActionException;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * change selected data container type based on specified parameter.
 */
public class ChangeDataContainerType extends BaseAction {
	
	/**
	 * Argument to specify the id of the data container to change to a new type.
	 */
	public static final String ARGUMENT_CONTAINER_ID = "id";
	
	/**
	 * 
	 *The request arguments:
	 *<p>
	 * "id" - the container Id; if not specified the current container is used.<br>
	 * "templateId" - optional template id.<br>
	 * "bestVisualization" - "true" to use the recommended visualization.<br>
	 * 
	 * @param reportToModify - 
	 * @param actionArgs - Parameter list.
	 * @throws ActionException
	 */
	
	public void apply(Document reportToModify, Element actionArgs) throws ActionException {
		// Runs before getActionArguments() is used below.
		super.apply(reportToModify, actionArgs);
		// Get the container from the report
		V5DataContainer dataContainer = V5DataContainerFactory.create(reportToModify.getRootElement(), getActionArguments().getArgument("id"));
		
		//the argument id was not specified. We will take the current container 
		if (dataContainer == null) {
			dataContainer = V5SpecHelper.getDefaultDataContainer(reportToModify);
		}
		
		//the current container was not found. We can't apply the changes
		if (dataContainer == null) {
			return;
		}
		
		// make sure the id argument is present in the action arguments
		Element idElement = actionArgs.element("id");
		// The id is added when missing so that actionArgs names the container actually being
		// changed.
		if (idElement == null) {
			idElement = actionArgs.addElement("id");
			idElement.setText(dataContainer.getID());
		}
		
		// need to select container since for singleton we may have data container enclosed in cell structure
		V5DataContainer selectedDataContainer = dataContainer.selectContainerForChangeDisplayType();
		// Overwritten with the selected container, which can differ from dataContainer.
		// updateContainer later reads this same actionArgs.
		idElement.setText(selectedDataContainer.getID());

		// make change display primary layout for styling
		ChangeDisplayPrimaryLayout primaryLayout = this.getEnv().getChangeDisplayPrimaryLayout();
		// The primary layout is optional; without it, no styling is kept across the type change.
		if (primaryLayout != null) {
			primaryLayout.initialize(selectedDataContainer);
		}

		String templateId = actionArgs.elementText("templateId");
		boolean bestVisualization =  "true".equals(actionArgs.elementText("bestVisualization"));
		ChangeDataContainerVisCoach dcRecommendedType = null;
		
		// The VisCoach path is taken only when the mode is positive and either bestVisualization
		// is "true" or templateId is non-empty. Otherwise the plain display-type change is used.
		if((getEnv().getViscoachMode() > 0) && (bestVisualization || (templateId != null && templateId.length() > 0))) {
				// remove the aggregation edges
				if (selectedDataContainer instanceof V5Crosstab) {
					((V5Crosstab)selectedDataContainer).removeAggregateEdges();
				}
			
			// Mode 1 uses the first VisCoach implementation; any other positive mode uses V2.
			if(getEnv().getViscoachMode() == 1) {
				dcRecommendedType = new ChangeDataContainerVisCoach(this.getEnv());
			} else {
				dcRecommendedType = new ChangeDataContainerVisCoachV2(this.getEnv());
			}
			dcRecommendedType.updateContainer(reportToModify, selectedDataContainer, actionArgs);
			
		} else {
		
			
			Element target = selectedDataContainer.changeDisplayType(this.getEnv());
			
			
			if (primaryLayout != null) {
				// When replace reports false, the target is saved as the primary layout instead.
				if (primaryLayout.replace(target) == false) {
					primaryLayout.save(target);
				}
			}
		}
	}
}
