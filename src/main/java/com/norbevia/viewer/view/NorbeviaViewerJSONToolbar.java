/*
 * Turns an XML toolbar specification held in dom4j elements into a compact JSON string for a
 * client-side toolbar, using one- or few-letter keys. render writes the outer object, with its
 * namespace, optional divId and style and the "S" item array, and gets that array from
 * genJSONFromChildren. That method walks the child elements and reflectively calls the public
 * method named like each child, such as button, dropDownMenu, icon or text. Container methods
 * recurse back through genJSONFromChildren for their own children. Viewer ID, product locale, RTL
 * flag and encoded web-content root are set once in the constructor and shared by all rendering.
 * Items whose rule state is "hidden" yield empty buffers, which are dropped, while "disabled" adds
 * a D flag; writeJavaScript separately emits script tags.
 */
package com.norbevia.viewer.view;

import com.norbevia.viewer.action.INorbeviaViewerActionResponse;
import com.norbevia.viewer.model.NorbeviaViewerDispatcherHandlerState;
import com.norbevia.viewer.toolbar.ToolbarFactory;
import com.norbevia.viewer.toolbar.ToolbarRule;
import com.norbevia.viewer.utility.MessageManager;
import com.norbevia.xts.ext.XTSExt;
import com.ibm.cognos.i18n.util.Bidi;

import java.lang.reflect.Method;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * Each instance is tied to one action response, and the reflective dispatch requires every
 * element-rendering method to stay public, take a single Element and return a StringBuffer.
 */
public class NorbeviaViewerJSONToolbar
{	
    //Toolbar Object Specification  
    public static final String JSON_TOOLBAR_SPECIFICATION = "S";    //Array  
    //Toolbar Item Object Specfication
    public static final String JSON_TOOLBAR_BUTTON = "B";           //Object
    /**
     * Item keys: each container method writes its key followed by a nested object of properties.
     */
    public static final String JSON_TOOLBAR_STATIC_TEXT = "T";      //Object
    public static final String JSON_TOOLBAR_LINK = "L";             //Object
    public static final String JSON_TOOLBAR_SEPERATOR = "P";        //Object
    public static final String JSON_TOOLBAR_MENU = "M";             //Object
    public static final String JSON_TOOLBAR_MENU_ITEM = "I";        //Object
    /**
     * Key of the array of entries inside a drop-down menu that has no callback.
     */
    public static final String JSON_TOOLBAR_MENU_ITEMS = "IS";      //Array
    /**
     * Values written under the Y key by dropDownMenu; only a type attribute of exactly "cascaded"
     * selects the second, anything else gives dropDown.
     */
    public static final String JSON_TOOLBAR_MENU_TYPE_DROPDOWN = "dropDown";
    public static final String JSON_TOOLBAR_MENU_TYPE_CASCADED = "cascaded";

    //Toolbar Element Specfication
    public static final String JSON_TOOLBAR_ICON = "C";             //Name/Value   
    public static final String JSON_TOOLBAR_NAME = "N";             //Name/Value   
    public static final String JSON_TOOLBAR_TEXT = "E";             //Name/Value    
    public static final String JSON_TOOLBAR_TOOLTIP = "O";          //Name/Value
    public static final String JSON_TOOLBAR_ACTION = "A";           //Name/Value 
    public static final String JSON_TOOLBAR_DISABLED = "D";         //Name/Value 
    public static final String JSON_TOOLBAR_TYPE = "Y";             //Name/Value
    public static final String JSON_TOOLBAR_HIDE_SINGLE_ITEM_MENU = "H"; //Name/Value       
    public static final String JSON_TOOLBAR_ALT_TEXT = "ALT";       //Name/Value 
    /**
     * Placeholder in divID and action text that replaceCVID swaps for the viewer ID, e.g.
     * "_CVID_tb" becomes "v1tb" for ID "v1".
     */
    public static final String JSON_TOOLBAR_CVID = "_CVID_";
    
    /**
     * When null, render returns an empty buffer without reading the specification.
     */
    private INorbeviaViewerActionResponse m_actionResponse = null;
    /**
     * Taken from the cv.id form field; used as the JSON namespace and as the _CVID_ replacement.
     */
    private String m_sNorbeviaViewerID = "";
    private String m_sProductLocale = "";
    private String m_sWebContent = "";
    /**
     * JavaScript-encoded once here and prefixed to every icon path.
     */
    private String m_sEncodedWebContent = "";    
    /**
     * Set from the product locale; icon uses it to pick "_rtl" image variants.
     */
    private boolean m_bIsRTL = false;
    
    /**
     * With a null response all fields keep their defaults, apart from the encoded root, which is
     * derived from the default root.
     */
    public NorbeviaViewerJSONToolbar( INorbeviaViewerActionResponse actionResponse )
    {
        m_actionResponse = actionResponse;
        
        if( actionResponse != null )
        {
            m_sWebContent = actionResponse.getWebContentRoot();
            m_sNorbeviaViewerID = actionResponse.getFormFieldAsString( "cv.id" );
            m_sProductLocale = NorbeviaViewerDispatcherHandlerState.getProductLocale( actionResponse );
            if( Bidi.isLocaleRTL(m_sProductLocale) )
                m_bIsRTL = true;
        }
        // Runs outside the null check, so the encoded root is set on both paths.
        m_sEncodedWebContent = XTSExt.javascriptencode( m_sWebContent );
    }
    
    /**
     * Static and independent of the JSON output: only direct "javascript" children are read,
     * entries with no src or an empty src are skipped, and each remaining one becomes a script tag
     * on its own line. Example: src "#webContent#/js/tb.js" with root "/web" gives
     * src="/web/js/tb.js". genJSONFromChildren skips these elements, so they never appear in the
     * JSON.
     */
    public static void writeJavaScript(INorbeviaViewerActionResponse actionResponse, Element xmlSpecification , StringBuilder sbOutput)
    {
        List  oScriptNodes = xmlSpecification.selectNodes("javascript");
        for(int iIndex = 0; iIndex < oScriptNodes.size(); iIndex++)
        {   
            Element oScript = (Element)oScriptNodes.get(iIndex);
            String sSrc = oScript.attributeValue("src");
            if (sSrc != null && !"".equals(sSrc))
            {
                if( sSrc.indexOf( "#webContent#" ) != -1 )
                    sSrc = sSrc.replaceAll("#webContent#", actionResponse.getWebContentRoot());
                sbOutput.append("<script type=\"text/javascript\" src=\"" + sSrc + "\"></script>\n");                
            }
        }
    }
            
    /**
     * Example result: {"namespace":"v1","divId":"v1tb","S":[{"B":{...}},{"P":{...}}]}. A hidden
     * root state or a null response gives an empty buffer.
     */
    public StringBuffer render(Element xmlSpecification)
    {
        if(m_actionResponse == null)
            return new StringBuffer();
        
        StringBuffer sbOutput = new StringBuffer();
        // The root specification has its own rule state; a hidden toolbar produces no JSON at all.
        String itemState = ToolbarFactory.getRuleObject(xmlSpecification).getState(m_actionResponse, xmlSpecification).getValue();
        if ( !"hidden".equals(itemState) )
        {
            sbOutput.append('{');
            
            // add toolbar namespace
            sbOutput.append("\"namespace\":\"");
            sbOutput.append(XTSExt.javascriptencode(m_sNorbeviaViewerID));
            sbOutput.append('\"');
            
            // add toolbar div id (optional)
            Attribute divIDAttribute = xmlSpecification.attribute("divID");
            // divID has _CVID_ replaced before encoding, so one specification can serve several
            // viewer instances.
            if( divIDAttribute != null )
            {
                sbOutput.append(",\"divId\":\"");
                sbOutput.append(XTSExt.javascriptencode(replaceCVID(divIDAttribute.getStringValue())));
                sbOutput.append('\"');
            }
            
            // add toolbar style (optional)
            Attribute toolbarStyleAttribute = xmlSpecification.attribute("style");
            // The style value is copied as written, without encoding.
            if ( toolbarStyleAttribute != null )
            {
                sbOutput.append(",\"style\":\"");
                sbOutput.append(toolbarStyleAttribute.getStringValue());
                sbOutput.append('\"');
            }
            
            sbOutput.append(',');
            sbOutput.append('\"');
            sbOutput.append(JSON_TOOLBAR_SPECIFICATION);
            sbOutput.append('\"');
            sbOutput.append(':');
            sbOutput.append('[');
            
            // A failure anywhere among the children discards the whole array content; it is
            // logged, and the brackets are still closed, leaving "S":[] in a well-formed object.
            try
            {
                sbOutput.append(genJSONFromChildren(xmlSpecification, "{", "}", ""));
            }
            catch( com.norbevia.viewer.controller.NorbeviaViewerException ex )
            {
                com.norbevia.viewer.utility.IPFLogger.getInstance().error( ex.getMessage(), ex, this.getClass().getName() );
            }
            
            sbOutput.append(']');
            sbOutput.append('}');
        }
        return sbOutput;
    }
    
    /**
     * Concatenates the JSON of each child in order. Arrays pass "{" and "}" so each child becomes
     * its own object; item bodies pass empty delimiters so children become a comma-separated
     * property list. Example: a button with name, text and action children in state "disabled"
     * gives "N":"save","E":"Save","A":"doSave()","D":"true".
     */
    private StringBuffer genJSONFromChildren (Element elementItem, String sOpeningDelimiter, String sClosingDelimiter , String sItemState) throws com.norbevia.viewer.controller.NorbeviaViewerException
    {
        StringBuffer sbOutput = new StringBuffer();
        List tbItems = elementItem.elements();
                  
        int iNumberOfItems = tbItems.size();
        // Stays true until a child produces output, so commas go only between emitted members; for
        // children [hidden button, separator] the result is {"P":{...}} with no leading comma.
        boolean emptyArrayMember = true;
        
        try
        {
            for( int iIndex = 0; iIndex < iNumberOfItems; iIndex++ )
            {
                Element oTbElement = (Element)tbItems.get( iIndex );
                String sItemName = oTbElement.getName();
                
                // Any other element name must match a public method of this class; otherwise
                // getMethod throws NoSuchMethodException, which is wrapped below.
                if( !sItemName.equals("javascript") && !sItemName.equals("resourceBundle"))
                {
                    // the element name selects the public method of this class that renders it
                    Class toolbarClass = this.getClass();
                    // getMethod finds only public methods, so private helpers such as
                    // addTextProperty cannot be reached through an element name.
                    Method method = toolbarClass.getMethod(sItemName, new Class[] {org.dom4j.Element.class} );
                    StringBuffer sbJSON = (StringBuffer)method.invoke(this, new Object[] {oTbElement} );
                    
                    //check for empty string, dont want to produce empty objects
                    if( sbJSON.length() > 0)
                    {
                        // The check on iIndex is redundant with emptyArrayMember, which is what
                        // actually prevents a leading comma.
                        if ( iIndex > 0 && !emptyArrayMember ) 
                            sbOutput.append(',');
                        sbOutput.append(sOpeningDelimiter);
                        sbOutput.append(sbJSON);                  
                        sbOutput.append(sClosingDelimiter);
                        emptyArrayMember = false;
                    }
                }
            }
            
            // The disabled flag is added after the children, with a comma only when something was
            // emitted before it.
            if( "disabled".equals( sItemState ) )
            {
                if ( sbOutput.length() > 0 && !emptyArrayMember ) 
                    sbOutput.append(',');
                
                sbOutput.append('\"');
                sbOutput.append(JSON_TOOLBAR_DISABLED);
                sbOutput.append("\":\"true\"");
            }
            
            return sbOutput;  
        }
        catch(Exception ex)
        {
            // Every failure, including reflective ones, is rethrown wrapped, and the partial
            // output built so far is discarded.
            throw new com.norbevia.viewer.controller.NorbeviaViewerException( null ,ex.getMessage(), ex );
        }
    }
    
    //*********************** ACTION CLASS *****************************
    public StringBuffer action (Element elementItem)
    {
        StringBuffer sbOutput = new StringBuffer();
        sbOutput.append('\"');
        sbOutput.append(JSON_TOOLBAR_ACTION);
        sbOutput.append('\"');
        sbOutput.append(':');  
        sbOutput.append('\"');
        sbOutput.append(XTSExt.javascriptencode(replaceCVID(elementItem.getStringValue())));
        sbOutput.append('\"');

        return sbOutput;        
    }
    //******************************************************************
    
    //*********************** BUTTON CLASS *****************************
    public StringBuffer button (Element elementItem)
    {
        StringBuffer sbOutput = new StringBuffer();
        String itemState = ToolbarFactory.getRuleObject(elementItem).getState(m_actionResponse, elementItem).getValue();
        if ( !"hidden".equals(itemState) )
        {
            
            // Dynamic buttons are rendered from a rule-modified clone; others use the element
            // itself.
            Element newElement = checkForDynamic( elementItem );
            sbOutput.append('\"');
            sbOutput.append(JSON_TOOLBAR_BUTTON);
            sbOutput.append('\"');
            sbOutput.append(':');  
            sbOutput.append('{');

            try
            {
                // A failure here is logged and the object is still closed, so the button is
                // emitted with whatever properties came before the error.
                sbOutput.append(genJSONFromChildren(newElement, "", "", itemState));
            }
            catch( com.norbevia.viewer.controller.NorbeviaViewerException ex )
            {
                com.norbevia.viewer.utility.IPFLogger.getInstance().error( ex.getMessage(), ex, this.getClass().getName() );
            }
            sbOutput.append('}');
        }
        return sbOutput;
    }
    //******************************************************************
    //******************** DROP DOWN MENU CLASS ************************
    public StringBuffer dropDownMenu (Element elementItem)
    {
        StringBuffer sbOutput = new StringBuffer();        
        String itemState = ToolbarFactory.getRuleObject(elementItem).getState(m_actionResponse, elementItem).getValue();
        if ( !"hidden".equals(itemState) )
        {   
            //check that there is a child name object
            String menuName = "";
            // The name is read from the enclosing element, not from the menu itself; with no named
            // parent the id is only the CV_jsID value.
            Element parentNameElement = elementItem.getParent();
            if( parentNameElement != null)
            {
                if(parentNameElement.element("name") != null)
                    menuName = parentNameElement.element("name").getStringValue();           
            }
            
            sbOutput.append('\"');
            sbOutput.append(JSON_TOOLBAR_MENU);
            sbOutput.append('\"');
            sbOutput.append(':');  
            sbOutput.append('{');
            
            //A unique ID is is created using the name of the item and the jsID unique ID
            sbOutput.append("\"id\":\"");
            sbOutput.append(XTSExt.javascriptencode(menuName));
            sbOutput.append(XTSExt.javascriptencode(m_actionResponse.getFormFieldAsString("CV_jsID")));
            sbOutput.append('\"');
            
            //Items have a type attribute set they will take the default dropDown value
            if( elementItem.attribute("type") != null && JSON_TOOLBAR_MENU_TYPE_CASCADED.equals( elementItem.attribute("type").getStringValue()) )
            {
                sbOutput.append(',');                 
                sbOutput.append('\"');
                sbOutput.append(JSON_TOOLBAR_TYPE);
                sbOutput.append('\"');
                sbOutput.append(':');
                sbOutput.append('\"');
                sbOutput.append(JSON_TOOLBAR_MENU_TYPE_CASCADED);
                sbOutput.append('\"');
            }
            else
            {
                sbOutput.append(',');                 
                sbOutput.append('\"');
                sbOutput.append(JSON_TOOLBAR_TYPE);
                sbOutput.append('\"');
                sbOutput.append(':');
                sbOutput.append('\"');
                sbOutput.append(JSON_TOOLBAR_MENU_TYPE_DROPDOWN);
                sbOutput.append('\"');               
            }
            
            //Check if the item has a show single item attribute set
            if( elementItem.attribute("showSingleItemMenu") != null && "false".equals( elementItem.attribute("showSingleItemMenu").getStringValue()) )
            {                    
                sbOutput.append(',');                 
                sbOutput.append('\"');
                sbOutput.append(JSON_TOOLBAR_HIDE_SINGLE_ITEM_MENU);
                sbOutput.append('\"');
                sbOutput.append(':');
                sbOutput.append('\"');
                sbOutput.append("true");
                sbOutput.append('\"');  
            }
              
            // With callback="true" the menu carries its action child in place of an entry list,
            // and neither IS nor the disabled flag is written.
            if( elementItem.attribute("callback") != null && "true".equals( elementItem.attribute("callback").getStringValue()) )
            {
                sbOutput.append(",");
                sbOutput.append(action(elementItem.element("action")));
            }
            else
            {
                sbOutput.append(',');                 
                sbOutput.append('\"');
                sbOutput.append(JSON_TOOLBAR_MENU_ITEMS);
                sbOutput.append('\"');
                sbOutput.append(':');
                sbOutput.append('[');

                //Loop through the array of menu items
                try
                {
                    // Each child is wrapped in its own {} as an array entry. The state is passed
                    // as empty, so the disabled flag is never placed inside the array and is
                    // instead added after it below.
                    sbOutput.append( genJSONFromChildren(elementItem, "{", "}", "") );                    
                }
                catch( com.norbevia.viewer.controller.NorbeviaViewerException ex )
                {
                    com.norbevia.viewer.utility.IPFLogger.getInstance().error( ex.getMessage(), ex, this.getClass().getName() );
                }
                sbOutput.append(']');
                if( "disabled".equals( itemState ) )
                {
                    sbOutput.append(',');
                    sbOutput.append('\"');
                    sbOutput.append(JSON_TOOLBAR_DISABLED);
                    sbOutput.append("\":\"true\"");
                }
            }

            sbOutput.append('}');
        }
        return sbOutput;
    }
    //******************************************************************
    
    //*********************** ICON CLASS *******************************
    public StringBuffer icon (Element elementItem)
    {
        StringBuffer sbOutput = new StringBuffer();
        
        Attribute useSkinAttribute = elementItem.attribute("useSkin");
        Attribute rtlAvailable = elementItem.attribute("rtlAvailable");
          
        String sIconPath = elementItem.getStringValue();

        // RTL variant example: "/tb/save.gif" becomes "/tb/save_rtl.gif". The first dot is used,
        // so "/a.b.gif" becomes "/a_rtl.b.gif", and a path with no dot, or one starting with a
        // dot, is left unchanged.
        if(m_bIsRTL && rtlAvailable != null && "true".equals(rtlAvailable.getStringValue()))
        {
            int iDotIndex = sIconPath.indexOf(".");
            if(iDotIndex > 0)                
                sIconPath = sIconPath.substring(0, iDotIndex) + "_rtl" + sIconPath.substring(iDotIndex);
        }
        
        if(useSkinAttribute != null && "true".equals(useSkinAttribute.getStringValue()))
        {
            // Example: root "/web", skin "corp" and path "/tb/save.gif" give
            // "/web/skins/corp/tb/save.gif".
            String sSkin = m_sEncodedWebContent + "/skins/" + XTSExt.javascriptencode(m_actionResponse.getUserPreference("skin"));
            sbOutput.append('\"');
            sbOutput.append(JSON_TOOLBAR_ICON);
            sbOutput.append('\"');
            sbOutput.append(':');  
            sbOutput.append('\"');
            sbOutput.append(sSkin);
            sbOutput.append(sIconPath);
            sbOutput.append('\"');
        }
        else
        {
            sbOutput.append('\"');
            sbOutput.append(JSON_TOOLBAR_ICON);
            sbOutput.append('\"');
            sbOutput.append(':');  
            sbOutput.append('\"');
            sbOutput.append(m_sEncodedWebContent);
            sbOutput.append( sIconPath );
            sbOutput.append('\"');
        }
        return sbOutput;
    }
    //******************************************************************
    
    //*********************** LINK CLASS ********************************
    public StringBuffer link (Element elementItem)
    {
        StringBuffer sbOutput = new StringBuffer();
        
        String itemState = ToolbarFactory.getRuleObject(elementItem).getState(m_actionResponse, elementItem).getValue();
        if ( !"hidden".equals(itemState) )
        {
            sbOutput.append('\"');
            sbOutput.append(JSON_TOOLBAR_LINK);
            sbOutput.append('\"');
            sbOutput.append(':');  
            sbOutput.append('{');

            try
            {
                sbOutput.append(genJSONFromChildren(elementItem, "", "", itemState));
            }
            catch( com.norbevia.viewer.controller.NorbeviaViewerException ex )
            {
                com.norbevia.viewer.utility.IPFLogger.getInstance().error( ex.getMessage(), ex, this.getClass().getName() );
            }

            sbOutput.append('}');
        }
        return sbOutput;
    }
    //******************************************************************
    
    //*********************** MENUITEM CLASS ***************************
    public StringBuffer menuItem (Element elementItem)
    {        
        StringBuffer sbOutput = new StringBuffer();
        String itemState = ToolbarFactory.getRuleObject(elementItem).getState(m_actionResponse, elementItem).getValue();
        if ( !"hidden".equals(itemState) )
        {
            // A dynamic entry's rule edits a clone before its children are rendered.
            Element newElement = checkForDynamic( elementItem );
            
            sbOutput.append('\"');
            sbOutput.append(JSON_TOOLBAR_MENU_ITEM);
            sbOutput.append('\"');
            sbOutput.append(':');  
            sbOutput.append('{');
            
            
            try
            {
                sbOutput.append(genJSONFromChildren(newElement, "", "", itemState));
            }
            catch( com.norbevia.viewer.controller.NorbeviaViewerException ex )
            {
                com.norbevia.viewer.utility.IPFLogger.getInstance().error( ex.getMessage(), ex, this.getClass().getName() );
            }
            
            sbOutput.append('}');
        }
        return sbOutput;
    }
    //******************************************************************
    
    //*********************** NAME CLASS *******************************
    public StringBuffer name (Element elementItem)
    {
        StringBuffer sbOutput = new StringBuffer();
        
        sbOutput.append('\"');
        sbOutput.append(JSON_TOOLBAR_NAME);
        sbOutput.append('\"');
        sbOutput.append(':');  
        sbOutput.append('\"');
        sbOutput.append( elementItem.getStringValue() );
        sbOutput.append('\"');
  
        return sbOutput;
    }
    //******************************************************************
    
    //*********************** SEPERATOR CLASS **************************
    public StringBuffer separator (Element elementItem)
    {
        StringBuffer sbOutput = new StringBuffer();
        
        // *** generate JSON for separator type ***
        sbOutput.append('\"');
        sbOutput.append(JSON_TOOLBAR_SEPERATOR);
        sbOutput.append('\"');
        sbOutput.append(':');  
        sbOutput.append('{');
        
        sbOutput.append('\"');
        sbOutput.append(JSON_TOOLBAR_TYPE);
        sbOutput.append('\"');
        sbOutput.append(':');
        sbOutput.append('\"');
        sbOutput.append("vertical_line");
        sbOutput.append('\"');
        
        sbOutput.append('}');
        
        return sbOutput;
    }
    //******************************************************************
    
    //*********************** STATICTEXT CLASS *************************
    
    public StringBuffer staticText (Element elementItem)
    {
        StringBuffer sbOutput = new StringBuffer();
        String itemState = ToolbarFactory.getRuleObject(elementItem).getState(m_actionResponse, elementItem).getValue();
        if ( !"hidden".equals(itemState) )
        {
        
            Element newElement = checkForDynamic( elementItem );
            
            sbOutput.append('\"');
            sbOutput.append(JSON_TOOLBAR_STATIC_TEXT);
            sbOutput.append('\"');
            sbOutput.append(':');  
            sbOutput.append('{');
        
            try
            {
                sbOutput.append(genJSONFromChildren(newElement, "", "", itemState));
            }
            catch( com.norbevia.viewer.controller.NorbeviaViewerException ex )
            {
                com.norbevia.viewer.utility.IPFLogger.getInstance().error( ex.getMessage(), ex, this.getClass().getName() );
            }
            sbOutput.append('}');
        }
        return sbOutput;
    }
    
    //******************************************************************
    
    //*********************** TEXT CLASS *******************************
    
    public StringBuffer text(Element elementItem)
    {
        // text, tooltip and alt differ only in the key passed to addTextProperty.
        return addTextProperty(elementItem, JSON_TOOLBAR_TEXT );
    }
    
    //******************************************************************
    
    //*********************** TOOLTIP CLASS ****************************
    
    public StringBuffer tooltip(Element elementItem)
    {
        return addTextProperty(elementItem, JSON_TOOLBAR_TOOLTIP );
    }
    
    //******************************************************************
    
    //*********************** ALT CLASS ********************************
    
    public StringBuffer alt(Element elementItem)
    {
        return addTextProperty(elementItem, JSON_TOOLBAR_ALT_TEXT );
    }
    
    //******************************************************************
    
    private StringBuffer addTextProperty(Element elementItem, String jsonName)
    {
        StringBuffer sbOutput = new StringBuffer();      
        Element   stringElement = elementItem.element( "string" );
        
        sbOutput.append('\"');
        sbOutput.append( jsonName );
        sbOutput.append('\"');
        sbOutput.append(':');
        sbOutput.append('\"');
        if(stringElement != null)
        {
            Attribute id = stringElement.attribute( "id" );
            sbOutput.append(XTSExt.javascriptencode(MessageManager.convert( id.getStringValue(), m_sProductLocale )));
        }
        else
        {
            sbOutput.append(XTSExt.javascriptencode( elementItem.getStringValue() )); 
        }
        
        sbOutput.append('\"');
        
        return sbOutput;        
    }
    
    /**
     * Replace all instances of the CVID place holder with the actual CVID
     * 
     * @param sValue String value that will be globably searched to replace CVID place holder
     * @return String The String value with the CVID placeholders replaced with actual NorbeviaViewer ID
     */
    private String replaceCVID(String sValue)
    {
        // Replaces every occurrence, not just the first.
        return sValue.replaceAll(JSON_TOOLBAR_CVID, m_sNorbeviaViewerID);
    }
    
    /**
     * If you have the dynamic attribute then execute the RuleObject to run and modify the Element object
     * 
     * @param elementItem used to find the toolbar rule object
     * @return Element returns the original Element if not dynamic, otherwise return a clone of the Element which was modified to a state 
     */
    private Element checkForDynamic( Element elementItem )
    {
        Element newElement = elementItem;

        if( elementItem.attribute("dynamic") != null && "true".equals( elementItem.attribute("dynamic").getStringValue()) )
        {         
                newElement = (Element)elementItem.clone();
                ToolbarRule toolbarRule = ToolbarFactory.getRuleObject(newElement);

                if(toolbarRule != null)
                {
                    toolbarRule.processDynamicElement( m_actionResponse, newElement);
                }
        }

        return newElement;
    }
}
