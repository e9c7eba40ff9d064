/*
 * Prepares a paging request on the current conversation with three marshallers: the conversation,
 * the parameter values of a new ParameterValueManager, and the options from getOptions. Only the
 * pageGroup option is sent when the state has one; otherwise the array of a new OptionManager is
 * sent.
 */
package com.norbevia.viewer.action;

import com.norbevia.developer.schemas.bibus._3.Option;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.OptionManager;
import com.norbevia.viewer.model.ParameterValueManager;
import com.norbevia.viewer.model.marshallers.ConversationMarshaller;
import com.norbevia.viewer.model.marshallers.IArgumentMarshaller;
import com.norbevia.viewer.model.marshallers.OptionMarshaller;
import com.norbevia.viewer.model.marshallers.ParameterValuesMarshaller;

public class PageAction extends SecondaryRequestAction
{      
    /* (non-Javadoc)
     * @see com.norbevia.viewer.action.SecondaryRequestAction#prepareRequest()
     */
    public void prepareRequest() throws NorbeviaViewerException
    {
        // This changes the shared option manager in m_state, but getOptions below takes at most
        // the pageGroup option from it.
        ActionHelper.addReturnOutputWhenAvailableOption(m_state.getOptionManager());

        // Set context block size
        ActionHelper.setContextBlockSize(m_state);
         
        m_arguments = new IArgumentMarshaller[3];
        m_arguments[0] = new ConversationMarshaller( m_state.getConversation() );
        m_arguments[1] = new ParameterValuesMarshaller( (new ParameterValueManager()).toArray() );
        m_arguments[2] = new OptionMarshaller( getOptions() );
    } 
    
    protected Option[] getOptions()
    {
        Option option = (m_state.getOptionManager()).getOption("http://developer.norbevia.com/ceba/constants/runOptionEnum#pageGroup");
        if (option != null)
        {
            Option[] options = new Option[1];
            options[0] = option;
            return options;
        }
        else
        {
            OptionManager om = new OptionManager();
            return om.toArray();
        }
    }
}
