package com.norbevia.rap.actions.v5actionset;

import com.norbevia.rap.actions.BaseAction;
import com.norbevia.rap.actions.ISelectionManager;
import com.norbevia.rap.actions.SelectedCell;
import com.norbevia.rap.actions.SelectionContextManager;
import com.norbevia.rap.actions.v5spechelpers.V5DataContainer;
import com.norbevia.rap.actions.v5spechelpers.V5DataContainerFactory;
import com.norbevia.rap.actions.v5spechelpers.V5SetExpandCollapse;
import com.norbevia.rap.exceptions.ActionException;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Expands or collapses the selected members of a data container.
 */
public class ExpandCollapseMember extends BaseAction {

    @Override
    public void apply(Document reportToModify, Element actionArgs) throws ActionException
  {
    super.apply(reportToModify, actionArgs);
    // A null container makes this action do nothing.
    V5DataContainer dataContainer =
        V5DataContainerFactory.create(reportToModify.getRootElement(), getActionArguments().getArgument("id"));

    if (dataContainer != null)
    {
      ISelectionManager selMgr = new SelectionContextManager();
      List<SelectedCell> selectedCells = selMgr.loadSelectedCells((Element)actionArgs.element("selection"));
      // Copied so the list passed on is a separate ArrayList, not the one the selection manager
      // returned.
      ArrayList<SelectedCell> selectedCellsArrayList = new ArrayList<SelectedCell>();
      selectedCellsArrayList.addAll(selectedCells);

      // Environment, report and model path must all be set before doSetExpandCollapse runs.
      V5SetExpandCollapse setExpandCollapse = new V5SetExpandCollapse();

      setExpandCollapse.setEnv(this.getEnv());        // set the client Env to allow access to configuration data
      setExpandCollapse.setRAPReport(this.getRAPReport());           // set the RAPReport object to allow metadata access
      setExpandCollapse.setModelPath(getRAPReport().getModelPath()); // set the ModelPath used to lookup things in COM

      // PUN is passed as an element. ExpandCollapseType is its text and is null when absent.
      setExpandCollapse.doSetExpandCollapse(dataContainer, selectedCellsArrayList, actionArgs.element("PUN"), actionArgs.elementText("ExpandCollapseType"));
    }
  }
}
