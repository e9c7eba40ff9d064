package com.norbevia.rap.actions.v5actionset;

import com.norbevia.rap.actions.Arguments;
import com.norbevia.rap.actions.BaseAction;
import com.norbevia.rap.actions.v5spechelpers.V5Chart;
import com.norbevia.rap.actions.v5spechelpers.V5ChartPalette;
import com.norbevia.rap.actions.v5spechelpers.V5RSXChart;
import com.norbevia.rap.actions.v5spechelpers.V5SpecHelper;
import com.norbevia.rap.exceptions.ActionException;
import com.norbevia.rap.utility.XMLUtility;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * @cm.name com.norbevia.rap.actions.v5actionset.ChangePalette
 */

public class ChangePalette extends BaseAction {

    /**
     * @param reportToModify
     * @param actionArgs
     * @throws ActionException
     * @cm.name apply
     */
    @Override
    public void apply(Document reportToModify, Element actionArgs) throws ActionException {

        // check if there is a name attribute, if not than just pick "Flow" as the default scheme

        Element chartPalette = loadPaletteContents(reportToModify.getRootElement(), actionArgs);
        
        int i;
        // No palette means there is nothing to apply, so the report is left as it is.
        if (chartPalette == null)
        	return;
        
        // Id elements are matched at any depth of the action arguments.
        List<Element> argIdList = XMLUtility.selectNodes(actionArgs, ".//*[local-name()='id']");

        List<Element> layoutIdList;

        // With selected ids, only their layout elements change. With none, every named element
        // under layouts is visited.
        if(argIdList.size() > 0)
            layoutIdList = V5SpecHelper.findLayoutElementsFromIdList(reportToModify.getRootElement(), argIdList);
        else // get all elements that have names (not always all elements!
             // that would mean that any selection would change the entire pallete, not just what was selected
            layoutIdList = XMLUtility.selectNodes(reportToModify, ".//*[local-name()='layouts']//*[@name!='']");

        for (i = 0; i < layoutIdList.size(); i++) {
        	Element layoutId = layoutIdList.get(i);
        	
            // for each of the id's go through and only select the chart types
            if (V5RSXChart.isChart(layoutId.getName())) {
            	// Every chart found receives the same palette element.
            	V5Chart v5Chart = new V5Chart(layoutId);
            	v5Chart.setChartPalette(chartPalette);
            }
        }
    }

    /**
    * This method will retrieve the correct palette contents for the given action arguments
    *
    * @param reportElement
    * @param actionArgs
    * @return Element of palette contents
    * @throws ActionException
    */
    private Element loadPaletteContents(Element reportElement, Element actionArgs) throws ActionException {

        // if there is no name (aka user selected default) then just use flow palette
        // if there is a name than load the palette with the same user friend name
        // if the palette is not found just set it to the flow palette

        Element chartPalette = null;
        Arguments actionArguments = new Arguments(actionArgs);

        // A missing name, or a name that does not load, both fall back to the flow palette.
        if (actionArguments.getArgument("name") != null) {

            chartPalette = V5ChartPalette.loadPalette(actionArguments.getArgument("name"));

            if (chartPalette == null)
                chartPalette = V5ChartPalette.initialize(V5ChartPalette._flowPalette);

        } else
            chartPalette = V5ChartPalette.initialize(V5ChartPalette._flowPalette);

        return chartPalette;
    }

}
