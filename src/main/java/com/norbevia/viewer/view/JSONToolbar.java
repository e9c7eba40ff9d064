/*
 * Turns a toolbar or menu specification element, looked up by id, into a JavaScript array literal
 * of item objects with unquoted keys. render fetches the spec and passes its item and separator
 * children to processItems. processItems calls renderItem for each child and decides where commas
 * and separators go. renderItem recurses through processItems for submenus. Each item's visibility
 * comes from its rule object's state, and hidden items render as empty text and are dropped.
 */
package com.norbevia.viewer.view;

import com.norbevia.viewer.action.INorbeviaViewerActionResponse;
import com.norbevia.viewer.model.NorbeviaViewerDispatcherHandlerState;
import com.norbevia.viewer.toolbar.ToolbarFactory;
import com.norbevia.viewer.utility.MessageManager;
import com.norbevia.xts.ext.XTSExt;

import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

/**
 * Serializes toolbar to JSON object
 *
 */
public class JSONToolbar
{
	/**
	 * Serve both as keys in the output and as the child element names read from each item spec.
	 */
	public static final String ITEM_ID = "id";
	public static final String ITEM_NAME = "name";
	public static final String ITEM_TOOLTIP = "tooltip";
	public static final String ITEM_LABEL = "label";
	public static final String ITEM_ACTION = "action";
	public static final String ITEM_CLICK_ACTION = "clickaction";
	public static final String ITEM_ICON_CLASS = "iconClass";
	public static final String ITEM_DISABLED = "disabled";
	public static final String ITEM_SUB_MENU = "submenu";
	public static final String ITEM_SUB_MENU_ITEMS = "items";
	public static final String ITEM_PLACE_TYPE = "placeType";
    
	
	public static StringBuilder render(INorbeviaViewerActionResponse actionResponse, String sToolbarId			
			)
	{
		// When no spec exists for the id, the returned builder is empty rather than "[]".
		StringBuilder stringBuffer = new StringBuilder(2048);
		
		Element eMenuSpecification = ToolbarFactory.getToolbarSpec(sToolbarId);
		if(eMenuSpecification != null)
		{
			String sProductLocale = NorbeviaViewerDispatcherHandlerState.getProductLocale(actionResponse);
			// Only direct item and separator children are rendered, in document order.
			List elements = eMenuSpecification.selectNodes("./*[name() = 'item' or name() = 'separator']");
			Iterator iterator = elements.iterator();
			
			stringBuffer.append("[ ");
			processItems(actionResponse, stringBuffer, iterator, sProductLocale);
			stringBuffer.append("]");
		}
		return stringBuffer;
	}
	
	
	/**
	 * A separator is written only in front of the next visible item, so a run of separators
	 * collapses to one and trailing separators vanish; for example, separator, A, separator,
	 * separator, hidden, B, separator yields {separator: true},A,{separator: true},B. A leading
	 * separator is kept.
	 */
	protected static void processItems(INorbeviaViewerActionResponse actionResponse, StringBuilder stringBuffer, Iterator iterator, String sProductLocale)
	{
		boolean bLastItemWasSeparator = false;
		boolean bItemAdded = false;
		while(iterator.hasNext())
		{
			StringBuilder sbItem = renderItem(actionResponse, (Element)iterator.next(), sProductLocale);
			if(sbItem.length() > 0)
			{
				// A rendered item starts with "{" followed by a key, so only a real separator
				// begins with this text.
				boolean bSeparator = (sbItem.indexOf("{separator: true}") == 0) ? true : false;
				if(!bSeparator)
				{
					if(bItemAdded)
					{
						stringBuffer.append(",");
					}
					if(bLastItemWasSeparator)
					{
						stringBuffer.append("{separator: true},");
					}
					stringBuffer.append(sbItem);
					bItemAdded = true;
				}
				// Hidden items never reach this line, so a hidden item does not cancel a pending
				// separator.
				bLastItemWasSeparator = bSeparator;
			}
		}
	}

	private static StringBuilder renderItem(INorbeviaViewerActionResponse actionResponse, Element eItem, String sProductLocale)
	{
		StringBuilder stringBuffer = new StringBuilder(256);
		
		if(eItem != null)
		{
			if(eItem.getName().equals("separator"))
				stringBuffer.append("{separator: true}");
			else
			{
				// The rule object decides visibility per request; a state of "hidden" leaves the
				// builder empty.
				String sState = ToolbarFactory.getRuleObject(eItem).getState(actionResponse, eItem).getValue();
				if(!"hidden".equals(sState))
				{
					stringBuffer.append("{");
	
			        Element eId = eItem.element(ITEM_ID);
			        Element eName = eItem.element(ITEM_NAME);
			        Element eTooltip = eItem.element(ITEM_TOOLTIP);
			        Element eAction = eItem.element(ITEM_ACTION);
			        Element eClickAction = eItem.element(ITEM_CLICK_ACTION);
			        Element eIconClass = eItem.element(ITEM_ICON_CLASS);
			        Element ePlacetype = eItem.element(ITEM_PLACE_TYPE);
			        Element eSubMenu = eItem.element(ITEM_SUB_MENU);
			        
			        // Each field that is present is followed by ", ", which cannot leave a
			        // trailing comma because the items key is always written last.
			        if(eId != null)
			        {
			        	addItem(stringBuffer, ITEM_ID, eId.getText(), false);
						stringBuffer.append(", ");
			        }
		        	if(eName != null)
			        {
		        		addItem(stringBuffer, ITEM_NAME, eName.getText(), false);
						stringBuffer.append(", ");
			        }
			        if(eTooltip != null)
			        {
			        	Element eStringTooltip = eTooltip.element("string");
			        	// The id of the tooltip's string child is a message key; its localized
			        	// text becomes the label, the only value JavaScript-encoded here.
			        	String sTooltipKey = eStringTooltip.attributeValue("id");
			        	
						// the localized tooltip string is used as the label
			        	String sLabel = MessageManager.convert(sTooltipKey, sProductLocale);
			        	
			        	addItem(stringBuffer, ITEM_LABEL, sLabel, true);

			        	stringBuffer.append(", ");
			        }
			        if(eAction != null)
			        {
			        	String sActionType = eAction.attributeValue("type");
			        	// Type "item" makes the action a quoted string; any other or missing type
			        	// wraps the text in braces as an object literal.
			        	if(sActionType != null && "item".equals(sActionType))
			        		addItem(stringBuffer, ITEM_ACTION, eAction.getText(), false);
			        	else
			        		addObject(stringBuffer, ITEM_ACTION, eAction.getText());

						stringBuffer.append(", ");
			        }

			        if(eClickAction != null)
			        {
			        	addObject(stringBuffer, ITEM_CLICK_ACTION, eClickAction.getText());
			        	stringBuffer.append(", ");
			        }
			        
			        if(eIconClass != null)
			        {
			        	addItem(stringBuffer, ITEM_ICON_CLASS, eIconClass.getText(), false);
						stringBuffer.append(", ");
			        }

			        if(ePlacetype != null)
			        {
			        	addItem(stringBuffer, ITEM_PLACE_TYPE, ePlacetype.getText(), false);
			        	stringBuffer.append(", ");
			        }

					stringBuffer.append(ITEM_SUB_MENU_ITEMS);
					stringBuffer.append(": ");

					// A submenu's child elements are rendered under the same separator rules;
					// without a submenu, items is null.
					if(eSubMenu != null)
					{
						Iterator iterator = eSubMenu.elementIterator();
						stringBuffer.append('[');
						while(iterator.hasNext())
						{
							processItems(actionResponse, stringBuffer, iterator, sProductLocale);
						}
						stringBuffer.append(']');
					}
					else
					{
						stringBuffer.append("null");
					}
	
		
					stringBuffer.append("}");
				}
			}
		}
        return stringBuffer;
	}

	private static void addItem(StringBuilder stringBuffer, String sName, boolean sValue)
	{
		stringBuffer.append(sName);
		stringBuffer.append(": ");
		stringBuffer.append(Boolean.toString(sValue));
	}

	
	/**
	 * Unencoded values are inserted verbatim between quotes, so they must contain no double quote
	 * or backslash.
	 */
	private static void addItem(StringBuilder stringBuffer, String sName, String sValue, boolean bEncode)
	{
		stringBuffer.append(sName);
		stringBuffer.append(": ");
		
		stringBuffer.append('"');
		if(bEncode) {
			stringBuffer.append(XTSExt.javascriptencode(sValue));
		} else {
			stringBuffer.append(sValue);
		}
		stringBuffer.append('"');
	}
	
	/**
	 * The value goes between the braces verbatim, so the spec text must already be valid
	 * object-literal content.
	 */
	private static void addObject(StringBuilder stringBuffer, String sName, String sValue)
	{
		stringBuffer.append(sName);
		stringBuffer.append(": ");
		
		stringBuffer.append('{');
		stringBuffer.append(sValue);
		stringBuffer.append('}');
	}	
}
