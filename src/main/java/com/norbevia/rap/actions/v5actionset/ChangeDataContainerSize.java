/*
 * Sets or clears the CSS width and height of report data containers from the width and height
 * action arguments. With idSelectAll, every chart under the report pages whose id begins with that
 * value is resized. Otherwise one container is chosen by id, falling back to the report's default
 * container, and nothing changes if neither is found. Viz charts size themselves; other containers
 * get the values written into their style/CSS value attribute, and a missing width clears both
 * dimensions.
 */
package com.norbevia.rap.actions.v5actionset;

import com.norbevia.rap.actions.BaseAction;
import com.norbevia.rap.actions.v5spechelpers.V5Chart;
import com.norbevia.rap.actions.v5spechelpers.V5DataContainer;
import com.norbevia.rap.actions.v5spechelpers.V5DataContainerFactory;
import com.norbevia.rap.actions.v5spechelpers.V5SpecHelper;
import com.norbevia.rap.actions.v5spechelpers.V5VizChart;
import com.norbevia.rap.actions.v5spechelpers.V5X;
import com.norbevia.rap.exceptions.ActionException;

import java.util.ArrayList;

import javax.swing.text.html.CSS;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/*
 * enter new width and height for data container
 */
public class ChangeDataContainerSize extends BaseAction {
	/**
	 * Path below the container element whose value attribute holds the inline CSS; makeElement
	 * creates it when missing.
	 */
	private static final String STYLE_CSS = "style/CSS";
	public static final String ARG_WIDTH = "width";
	public static final String ARG_HEIGHT = "height";

	public void apply(Document reportToModify, Element actionArgs) throws ActionException {
		super.apply(reportToModify, actionArgs);

		String height = getActionArguments().getArgument(ARG_HEIGHT);
		String width = getActionArguments().getArgument(ARG_WIDTH);
		String idSelectAll = getActionArguments().getArgument("idSelectAll");
		// Only V5Chart containers qualify in this mode; other containers under the report pages
		// are skipped even when their id matches.
		if (idSelectAll != null) {
			Element reportPages = V5X.selectSingleNode(reportToModify, "layouts", "layout", "reportPages");
			ArrayList<V5DataContainer> containers = V5DataContainerFactory.createChildContainers(reportPages);
			for (V5DataContainer container : containers) {
				if (container instanceof V5Chart && container.getID().startsWith(idSelectAll)) {
					setDataContainerSize(container, width, height);
				}
			}
		} else {
			V5DataContainer dataContainer = V5DataContainerFactory.create(reportToModify.getRootElement(),
					getActionArguments().getArgument("id"));
			// the argument id was not specified. We will take the current container
			if (dataContainer == null) {
				dataContainer = V5SpecHelper.getDefaultDataContainer(reportToModify);
			}

			// the current container was not found. We can't apply the changes
			if (dataContainer == null) {
				return;
			}
			setDataContainerSize(dataContainer, width, height);
		}
	}

	private void setDataContainerSize(V5DataContainer dataContainer, String width, String height) {
		if (dataContainer instanceof V5VizChart) {
			((V5VizChart) dataContainer).setSize(width, height);
		} else {
			Element cssElement = DocumentHelper.makeElement(dataContainer.getContainerElement(), STYLE_CSS);
			// A missing width clears both width and height from the CSS, whatever the height
			// argument holds.
			if (width == null) {
				resetDataContainerSize(cssElement);
			} else {
				setDataContainerSize(cssElement, width, height);
			}
		}
	}

	private void resetDataContainerSize(Element cssElement) {
		// Without a value attribute there is nothing to strip, and none is added.
		String oldValue = cssElement.attributeValue("value");
		if (oldValue == null) {
			return;
		}
		String newValue = V5SpecHelper.stripCSSAttribute(oldValue, CSS.Attribute.WIDTH.toString());
		newValue = V5SpecHelper.stripCSSAttribute(newValue, CSS.Attribute.HEIGHT.toString());
		cssElement.addAttribute("value", newValue);
	}

	private void setDataContainerSize(Element cssElement, String width, String height) {
		String oldValue = cssElement.attributeValue("value");
		String newValue = V5SpecHelper.setCSSValue(oldValue, CSS.Attribute.WIDTH.toString(), width);
		newValue = V5SpecHelper.setCSSValue(newValue, CSS.Attribute.HEIGHT.toString(), height);
		cssElement.addAttribute("value", newValue);
	}
}
