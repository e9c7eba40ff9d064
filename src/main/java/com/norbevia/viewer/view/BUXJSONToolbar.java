package com.norbevia.viewer.view;

import com.norbevia.viewer.action.INorbeviaViewerActionResponse;
import com.norbevia.viewer.model.Capabilities;
import com.norbevia.viewer.model.NorbeviaViewerDispatcherHandlerState;
import com.norbevia.viewer.toolbar.ToolbarFactory;

import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

public class BUXJSONToolbar extends JSONToolbar {
	
	/**
	 * render all the toolbar items and sub toolbar items from a toolbar
	 * 
	 * @param actionResponse
	 * @param key
	 * @return
	 */
	public static StringBuilder render(
	   INorbeviaViewerActionResponse actionResponse, String key) {

		StringBuilder stringBuffer = new StringBuilder(2048);

		Element toolbar = ToolbarFactory.getToolbarSpec(key);
		if (toolbar != null) {

			String productLocale = NorbeviaViewerDispatcherHandlerState.getProductLocale(actionResponse); 

			@SuppressWarnings("unchecked")
			List list = toolbar.selectNodes("./*[name() = 'item' or name() = 'separator']"); //$NON-NLS-1$
			Iterator iterator = list.iterator();
			stringBuffer.append("[ "); //$NON-NLS-1$

			// temporary string buffer used to flag if items appear
			// for later processing
			StringBuilder tempStringBuffer = new StringBuilder(2048);

			// do the toolbar items
			processItems(actionResponse, tempStringBuffer, iterator, productLocale);
			if (tempStringBuffer.length() > 0)
			{	// only append list if they are items
				stringBuffer.append(tempStringBuffer);
			}

			Element rootItems = toolbar.element("rootItems"); //$NON-NLS-1$

			// is there a root items
			if (rootItems != null
	        // always show or if has mobile ui show it on mobile.
			  && (!"mobile".equals(rootItems.attributeValue("show")) || "mobile".equals( //$NON-NLS-1$ //$NON-NLS-2$
			    actionResponse.getFormFieldAsString("container")))) //$NON-NLS-1$
			{

				iterator = rootItems.elementIterator();
				if (tempStringBuffer.length() > 0)
				{
					stringBuffer.append(", "); //$NON-NLS-1$
				}
				stringBuffer.append("{_root : ["); //$NON-NLS-1$
				processItems(actionResponse, stringBuffer, iterator, productLocale);
				stringBuffer.append("]}"); //$NON-NLS-1$

			}

			Element copyItems = toolbar.element("copyItems"); //$NON-NLS-1$
			if (copyItems != null)
			{
				iterator = copyItems.elementIterator();
				if (stringBuffer.length() > 2)
				{
					stringBuffer.append(", "); //$NON-NLS-1$
				}
				stringBuffer.append("{_copy : ["); //$NON-NLS-1$
				processItems(actionResponse, stringBuffer, iterator, productLocale);
				stringBuffer.append("]}"); //$NON-NLS-1$
			}
			
			if ("buxToolbar".equals(key) || "buxToolbarInteract".equals(key) || "buxSavedOutputToolbar".equals(key)) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				Capabilities capabilities = actionResponse.getCapabilities();
				if (capabilities.hasCapability("canUseReportStudio")) { //$NON-NLS-1$
					iterator = toolbar.elementIterator("editItem");   //$NON-NLS-1$
					if (stringBuffer.length() > 2)
					{
						stringBuffer.append(", "); //$NON-NLS-1$
					}
					stringBuffer.append("{_edit : [");  //$NON-NLS-1$
					if (iterator != null){
						processItems(actionResponse, stringBuffer, iterator, productLocale);
					}
					stringBuffer.append("]}");  //$NON-NLS-1$
				}
			}
			
			stringBuffer.append("]"); //$NON-NLS-1$
		}
		return stringBuffer;
	}
}
