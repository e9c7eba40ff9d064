/*
 * Loads the PowerPlay toolbar specification while the output is initialized and later hands it
 * back by key. initialize registers the spec with ToolbarFactory under the POWERPLAY_TOOLBAR key.
 * getToolbarSpec reads it back by that same key, so the two methods must keep using the one
 * constant. A load failure is not passed on as an I/O exception: it becomes a
 * NorbeviaViewerException carrying a localized message.
 */
package com.norbevia.viewer.view;

import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.NorbeviaViewerDispatcherHandlerState;
import com.norbevia.viewer.model.INorbeviaViewerState;
import com.norbevia.viewer.toolbar.ToolbarFactory;
import com.norbevia.viewer.utility.MessageManager;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.dom4j.Element;

/**
 * 
 * The PowerPlayOutput is a subclass of CvOutput that adds PowerPlay-specific initialization.
 *
 */
public class PowerPlayOutput extends CvOutput
{

    /**
     * The key for the PowerPlay toolbar
     */
    private static final String POWERPLAY_TOOLBAR = "PowerPlayToolbar";

    /**
     * Loads the PowerPlay toolbar specification from powerplay-toolbar.xml
     * 
     * @see com.norbevia.viewer.view.CvOutput#initialize(com.norbevia.viewer.model.INorbeviaViewerState)
     */
    @Override
    public void initialize(INorbeviaViewerState state) throws NorbeviaViewerException
    {
        // The FileNotFoundException clause has to come before the IOException clause, because it
        // is a subclass and Java rejects a subclass catch placed after its superclass; both
        // clauses build the same exception.
        try
        {
            // The key given here is the one getToolbarSpec looks up, so changing either string on
            // its own breaks that lookup.
            ToolbarFactory.loadToolbarSpec(POWERPLAY_TOOLBAR, "../templates/ps/portal/powerplay-toolbar.xml");
        }
        catch (FileNotFoundException e)
        {
            // The message is resolved in the product locale taken from state, the state's bus
            // envelope is attached, and the original exception is kept as the cause.
            throw new NorbeviaViewerException(state.getBusEnvelope(), MessageManager.convert("RV_COULD_NOT_LOAD_TOOLBAR_SPEC_ERROR",
                NorbeviaViewerDispatcherHandlerState.getProductLocale(state)), e);
        }
        catch (IOException e)
        {
            throw new NorbeviaViewerException(state.getBusEnvelope(), MessageManager.convert("RV_COULD_NOT_LOAD_TOOLBAR_SPEC_ERROR",
                NorbeviaViewerDispatcherHandlerState.getProductLocale(state)), e);
        }

    }
    
    /**
     * 
     * @see com.norbevia.viewer.view.CvOutput#getToolbarSpec()
     */
    @Override
    public Element getToolbarSpec()
    {
        // This reads the entry that initialize stored under the same key.
        return ToolbarFactory.getToolbarSpec(POWERPLAY_TOOLBAR);
    }

}
