package com.norbevia.rap.actions.v5spechelpers;

import com.norbevia.rap.utility.XMLUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Class managing V5 prompt pages
 */
public class V5PromptPage
{
	/**
	 * Root of the layout spec. Prompt pages are looked up under it, and new footers take its
	 * namespace.
	 */
	private Element _parentV5Layout     = null;

   /**
    * 
    * @param parentLayout : V5 layout spec root element
    */
	public V5PromptPage( Element parentLayout ) {
	    _parentV5Layout = parentLayout;
	}

	/**
	 * Prompt button values
	 */
	public final static String prmtBtnCancel    = "cancel";
	public final static String prmtBtnBack      = "back";
	public final static String prmtBtnNext      = "next";
	public final static String prmtBtnFinish    = "finish";
	public final static String prmtBtnOK        = "OK";
	public final static String prmtBtnReprompt  = "reprompt";
	
	/**
	 * List all controls that are considered prompts
	 */
	private static HashSet<String> promptCtrlSet = null;
	static{
		// add all controls that should be treateed as prompt controls
		// We check explicitly in this case which controls we will treat as prompt controls
		promptCtrlSet = new HashSet<String>(); 
		// promptButton counts as a prompt control. removeExistingPromptControls drops buttons from
		// incoming controls because the footer generates its own.
		promptCtrlSet.add( "promptButton" );  // NOTE: we do manage the promptButton ourselves
		promptCtrlSet.add( "textBox" );
		promptCtrlSet.add( "selectWithTree" );
		promptCtrlSet.add( "selectWithSearch" );
		promptCtrlSet.add( "generatedPrompt" );
		promptCtrlSet.add( "selectTime" );
		promptCtrlSet.add( "selectDate" );
		promptCtrlSet.add( "selectInterval" );
		promptCtrlSet.add( "selectValue" );
	}
	
	/**
	 * 
	 * @param parentNode
	 * @return list of the prompt controls found below the node, or null if there are none
	 */
    public static ArrayList<Element> collectPromptControls( Element parentNode ) {
        // Stays null rather than empty when nothing matches. addPromptPageWithCustomFooter accepts
        // null.
        ArrayList<Element> promptControls = null;

        // let's procees all the "parameter" and "type" attributes found in the report
        List<Element> pageElements = XMLUtility.selectNodes( parentNode, ".//*[@parameter or @type]" );
        // Only elements that carry a parameter or type attribute are candidates. The name filter
        // below decides which of them are prompts.
        for(Element pageElement: pageElements) {
            // is this element a prompt control
            if(promptCtrlSet.contains( pageElement.getName() )) {
                if(promptControls==null) {
                    promptControls=new ArrayList<Element>();
                }
                promptControls.add( pageElement );
            }
        }

        return promptControls;
    }

    /**
     * Check if the specified element name is associated to a prompt control
     * 
     * @param name
     *            : Element name
     * @return true if the name is associated to a prompt control
     */
    public static boolean isPromptCtrl( String name ) {
        return promptCtrlSet.contains( name );
    }
  	
	/**
	 * Generate a prompt page with controls and the navigation buttons
	 * 
	 * @param promptControls    Prompt controls to put on page
	 * @param targetLayout      Parent layout element to create the page 
	 * 
	 * @return  true if a prompt page was created
	 */
	public boolean addPromptPageWithControls( ArrayList<Element> promptControls, Element targetLayout )
	{
	    // generte the standard navigation buttons.
		// A page can have a default or a custom footer
        Element promptPages =  addPromptPageWithCustomFooter( promptControls, targetLayout, createPromptPageNavigationButtons(), "promptPages");
        
        return ( promptPages != null );		    	 
	}

    /**
     * Generate a prompt page
     * 
     * @param promptControls
     *            Prompt controls to put on page
     * @param targetLayout
     *            Parent layout element to create the page
     * @param pageFooter
     *            footer to add to the page, may be null
     * @param parentPagesType
     *            name of the pages element holding the new page
     * 
     * @return the prompt pages element, or null if there are no prompt controls
     */
    public Element addPromptPageWithCustomFooter( ArrayList<Element> promptControls, Element targetLayout, Element pageFooter, String parentPagesType) {
        Element promptPages = null;
        if(promptControls != null && promptControls.size() > 0) {
            // Reuses an existing pages element of this name or creates one. Repeated calls
            // therefore add pages side by side under the same parent.
            promptPages = DocumentHelper.makeElement( targetLayout, parentPagesType );

            Element newPromptPage = promptPages.addElement( "page" );            
            Element promptPageContents = DocumentHelper.makeElement( newPromptPage, "pageBody/contents" );
            for(Element promptElement: promptControls) {
                // dom4j refuses to add a node that still has a parent, so each control is detached
                // from its old page first.
                promptElement.detach();  // remove control from current page
                promptPageContents.add( promptElement ); // add prompt control to prompt page
            }
            
            // Name the prompt page
            String sNewPageName = V5SpecHelper.findUniqueName( promptPages, "./*[local-name()='page']", "promptPage");
            newPromptPage.addAttribute( "name", sNewPageName );
            
            // add the page footer to the new page
            if (pageFooter != null) {
            		// Added after pageBody, so the footer follows the body in document order.
            		newPromptPage.add(pageFooter);
            }
        }

        return promptPages;
    }

    /**
     * Add a "Next" button before a "Finish" or "OK" button of a prompt page.
     * 
     * @param pageElement
     *            : the element of the page where the button should be added
     * @return the added block or null if no button was added
     */
    public static Element insertNextButton(Element pageElement) {
        // add a Next button if there's none
        Element existingNextButton = V5X.selectSingleNode( pageElement, "promptButton", "//V5X//ATTR", "type", prmtBtnNext );
        if ( existingNextButton != null ) {
            return null;
        }

        // insert the next button before the Finish button or the OK button
        Element existingFinishButton = V5X.selectSingleNode( pageElement, "promptButton", "//V5X//ATTR", "type",
                prmtBtnFinish );
        // Finish is preferred. OK is used only when the page has no Finish button.
        if ( existingFinishButton == null ) {
            existingFinishButton = V5X.selectSingleNode( pageElement, "promptButton", "//V5X//ATTR", "type",
                    prmtBtnOK );
        }

        // The button is first appended to the footer contents, which are created if missing. This
        // is its final place when there is no Finish or OK button.
        Element contents = DocumentHelper.makeElement( pageElement, "pageFooter/contents" );
        Element nextButton = addPromptButtonElement( contents, prmtBtnNext, null );
        
        // insert the next button before the Finish or OK button
		if ( existingFinishButton != null ) {
            // The index is taken before detaching. When Finish shares the footer contents, Next
            // was appended after it, so the index stays valid. For example, with [cancel, finish,
            // next], Next goes back in at index 1.
            int index = existingFinishButton.getParent().elements().indexOf( existingFinishButton );
 
            nextButton.detach();
            // elements() is backed by the element in dom4j, so inserting at the index places Next
            // directly before Finish or OK.
            existingFinishButton.getParent().elements().add( index, nextButton );
        }

        return nextButton;
    }
  
	/**
	 * Remove any existing prompt controls in the action controls that are 
	 * on the target prompt pages
	 * 
	 * @param promptControls  List of prompt controls to Add to prompt page
	 */
	public void removeExistingPromptControls( Collection<Element> promptControls )
	{
       // find parameter references that point to the same report parameter
	   Element promptPages = _parentV5Layout.element("promptPages");
       // remove any promptControls that refer to the same parameter in the flight controls
		for (Iterator<Element> controlIte = promptControls.iterator(); controlIte.hasNext(); ) {
			Element promptControl = controlIte.next();
			// The button is automatically generated
			if ( promptControl.getName().equals("promptButton") ) {
				// Removes from the caller's collection, so buttons never reach the page.
				controlIte.remove();
				continue;
			}
			// Without prompt pages no control can be a duplicate, so only buttons are dropped.
			if ( promptPages == null ) {
				continue;
			}

			String parameter = promptControl.attributeValue("parameter");
			// A control is a duplicate only if the prompt pages already hold a prompt control
			// bound to the same parameter. Other elements using that parameter do not count.
			List<Element> matches = V5X.selectNodes( promptPages, "//V5X//ANYCHILD", "//V5X//ATTR", "parameter", parameter );

			for( Element match : matches ) {
				if( promptCtrlSet.contains( match.getName() )) {
					controlIte.remove();
					break;
				}
			}
		}
	}
	
	/**
	 * Add a prompt button of the specified type to the prompt footer
	 * 
	 * @param parent
	 *            : parent of the prompt button, most likely the footer contents
	 * @param sPromptName
	 *            : type of the prompt button (OK, finish, etc)
	 * @param buttonContent 
	 *            : A container element containing the button content
	 * @return The added prompt button element
	 */
    private static Element addPromptButtonElement( Element parent, String sPromptName, Element buttonContent ) {
        Element button = parent.addElement( "promptButton" );
        button.addAttribute( "type", sPromptName );
        // Add contents to the button, if defined
        Element contentElem = button.addElement( "contents" );
        if ( buttonContent != null )
        {
            contentElem.add( buttonContent );
        }
        // add the default button style
        Element defaultStyle = DocumentHelper.makeElement( button, "style/defaultStyles/defaultStyle" );
        defaultStyle.addAttribute("refStyle", "bp");

        return button;
    }

	/**
	 * Generate a prompt page footer with the following default buttons:
	 * cancel, back, next, finish
	 *  
	 * @return The prompt page footer (not appended to any page)
	 */
	private Element createPromptPageNavigationButtons() {
		// Footer buttons appear in this order: cancel, back, next, finish.
		return createPromptPageButtons( Arrays.asList( prmtBtnCancel, prmtBtnBack, prmtBtnNext, prmtBtnFinish ) );
	}	

	/**
	 * Generate a prompt page footer with buttons that can be:
	 * cancel, back, next, finish and/or OK.
	 * @param buttons The list of buttons for the page, it can be one or more of the following values:
	 * cancel, back, next, finish, OK
	 * 
	 * @return The prompt page footer (not appended to any page)  
	 */
    public Element createPromptPageButtons( List<String> buttons )
    {
		// The footer is built detached and in the layout's namespace. The caller must attach it.
		Element promptPageFooter = DocumentHelper.createElement(
				DocumentHelper.createQName(
						"pageFooter",
						_parentV5Layout.getNamespace()));
		Element promptPageFooterContents = promptPageFooter
				.addElement("contents");

        // add the specified buttons with their type
        for ( String sButton : buttons ) {
            addPromptButtonElement(promptPageFooterContents, sButton, null);
        }

        Element defaultStyle = DocumentHelper.makeElement( promptPageFooter,
                "style/defaultStyles/defaultStyle" );
        defaultStyle.addAttribute( "refStyle", "fp" );
        return promptPageFooter;
    }

	/**
	 * Generate a prompt page footer with custom buttons
	 * @param buttons The list of buttons for the page, each button is an array of Object representing the type and content of the button
	 * first element of the array is the type of the button which can be:
	 * OK, reprompt, cancel, back, next, finish
	 * second element of the array is an Element containing the content of the button to be used as value
	 * for example: [OK, element] will produce the following button XML
	 * <promptButton type="OK">
	              <contents>
	                <element/>
	              </contents>
	              <style>
	                <defaultStyles>
	                  <defaultStyle refStyle="bp"/>
	                </defaultStyles>
	              </style>
	            </promptButton>
	            
	 * @return The prompt page footer (not appended to any page) 
	 */
    public Element createPromptPageFooter( List<Object[]> buttons )
    {
		Element promptPageFooter = DocumentHelper.createElement(
				DocumentHelper.createQName("pageFooter",
						_parentV5Layout.getNamespace()));
		Element promptPageFooterContents = promptPageFooter
				.addElement("contents");

        // add the buttons
		if ( buttons != null )
		{
			for ( Object[] button : buttons )
			{
				// Each entry must hold a String type at index 0 and an Element or null at index 1.
				// Fewer than two entries throws ArrayIndexOutOfBoundsException.
				addPromptButtonElement( promptPageFooterContents, (String) button[0], (Element) button[1] );
			}
		}

        Element defaultStyle = DocumentHelper.makeElement( promptPageFooter,
                "style/defaultStyles/defaultStyle" );
        defaultStyle.addAttribute( "refStyle", "fp" );
        return promptPageFooter;
    }
}
