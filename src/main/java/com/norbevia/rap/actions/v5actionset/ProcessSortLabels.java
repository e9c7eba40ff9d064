/*
 * Strips sort icons from a report's layouts in two passes. The first detaches the whole block that
 * encloses any image whose static value contains "sort.gif". The second detaches remaining image
 * elements whose name attribute starts with "SortIcon", wherever they sit under the layouts.
 */
package com.norbevia.rap.actions.v5actionset;

import com.norbevia.rap.actions.BaseAction;
import com.norbevia.rap.actions.v5spechelpers.V5SpecHelper;
import com.norbevia.rap.actions.v5spechelpers.V5X;
import com.norbevia.rap.exceptions.ActionException;
import com.norbevia.rap.utility.XMLUtility;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

public class ProcessSortLabels extends BaseAction
{
    public boolean doQueryForListSeparator()
    {
        return false;
    }

    public void apply(Document reportToModify, Element actionArgs) throws ActionException {

        // /report/layouts//block//contents/image/dataSource/staticValue[contains(text(), 'sort.gif')]
        List<Element> staticValueElements = V5X.selectNodes(reportToModify, "//V5X//CHILD", "layouts", "//V5X//ANY", "block", "//V5X//CHILD", "contents", "image", "dataSource", "staticValue");
        for (Element staticValueElement : staticValueElements)
        {
            // The match is case-sensitive and may fall anywhere in the path, so any image path
            // containing "sort.gif" removes its block ancestor together with everything else in
            // that block.
            if(staticValueElement.getText().contains("sort.gif"))
                V5SpecHelper.getAncestor(staticValueElement, "block").detach();
        }

        // <image xml:space="preserve" y="0.29167" x="7.33333" name="SortIcon_13166" xmlthemeref="UI.Core" widthValue="14" height="1.33333" left="6" contentType="raw" width="1.33333" heightValue="16" top="0.29167">
        //     <dataSource>
        //         <staticValue>/ibmcognos/b2p/images/bux/sort.gif</staticValue>
        //     </dataSource>
        // </image>
        List<Element> sortIconsElements = XMLUtility.selectNodes(reportToModify, "./*[local-name()='report']/*[local-name()='layouts']//*[local-name()='image'][starts-with(@name, 'SortIcon')]");
        // Runs after the block pass, so icons already removed with their block are no longer found
        // from the document.
        for (Element sortIconsElement : sortIconsElements)
        {
             sortIconsElement.detach();
        }
    }
}
