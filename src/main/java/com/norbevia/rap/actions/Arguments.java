package com.norbevia.rap.actions;

import org.dom4j.Element;

/**
 * Arguments 
 * ============================================================================== 
 * Arguments class to provide argument info for an action. Arguments are passed
 * to a server action as elements for the action XML - they can also be specified
 * in the action attributes.
 * 
 * This class currently supports getting arguments from action elements. Action attributes
 * are not yet supported.
 */
public class Arguments
{
   /**
    * May be null, in which case getArgument returns null for every name.
    */
   private Element m_actionArgs = null;
   
   /**
    * Constructor.
    */
   public Arguments (Element actionArgs)
   {
      m_actionArgs = actionArgs;
   }
   
   /**
    * Get the action elements...
    * @return
    */
   public Element getActionArgs()
   {
      return m_actionArgs;
   }
   
   /**
    * Get the value of a specified arg element
    * @param sArgName
    * @return
    */
   public String getArgument(String sArgName)
   {
	   if (m_actionArgs==null)
		   return null;   
	   // Uses the first child element with this name. Its text is returned, so an empty element
	   // gives "" rather than null.
	   Element argElement = m_actionArgs.element(sArgName);
	   if (argElement!=null)
		   return argElement.getText();
	   else
		   return null;
   }
}
