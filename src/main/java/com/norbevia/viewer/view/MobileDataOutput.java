/*
 * Builds a mobile data response by writing the XML status document into the caller's buffer and,
 * when the request calls for HTML, appending the rendered mobile page after it. Both writers have
 * response headers turned off because their text is embedded in this buffer. Faults are answered
 * by the XML writer.
 */
package com.norbevia.viewer.view;

import com.norbevia.viewer.action.INorbeviaViewerActionResponse;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.view.helper.MobileHelper;

public class MobileDataOutput extends DataOutput
{

    @Override
    public void generateText(INorbeviaViewerActionResponse actionResponse, StringBuilder sbOutput) throws NorbeviaViewerException
    {
        MobileXmlOutput mobileXmlOutput = new MobileXmlOutput();
        // Turns the writer's response header off so only the status document lands in the caller's
        // buffer.
        mobileXmlOutput.setAddResponseHeaders(false);
        mobileXmlOutput.generateXML(actionResponse, sbOutput);
        
        if (MobileHelper.shouldReturnHTML(actionResponse))
        {
            MobileOutput mobileOutput = new MobileOutput();
    		mobileOutput.setAddResponseHeaders(false);
    
            INorbeviaViewerOutputResponse output = mobileOutput.render(actionResponse);
            // The page text goes after the closing </response>, so the buffer holds the XML
            // document followed by the HTML page.
            sbOutput.append(output.getStringBufferOutput());
        }
    }

	@Override
	public INorbeviaViewerOutputResponse handleFault(INorbeviaViewerActionResponse faultResponse) 
	{
		MobileXmlOutput output = new MobileXmlOutput();
		return output.handleFault(faultResponse);
	}

}
