package com.norbevia.viewer.view;

import com.norbevia.rap.actions.v5spechelpers.V5X;
import com.norbevia.viewer.action.INorbeviaViewerActionResponse;
import com.norbevia.viewer.model.CMServerResponse;
import com.norbevia.viewer.utility.JSONObject;

import org.dom4j.Element;

/* 
 *  This class takes in the CMServerReponse class from CM Service and 
 *  parses out the SearchPath for different formats provided by the 
 *  response
 *  
 *  Returned JSON: {oOutputFormatPath: {
 *                    'XLS': '/output/report/item[@id=\'ID-2BAF1A4037F1453A93CAFEBB2C29254F\']',
 *                    'HTML': '/output/report/item[@id=\'ID-8DDDD911584A4DF580ECB74A90DAAD55\']', 
 *                    'PDF': '/output/report/item[@id=\'ID-8D4DFF6592DA4DF9B5D9FC4E87B45190\']',
 *                    'singleXLS': '/output/report/item[@id=\'ID-4DC8653108E54D20B050E09FB52365D0\']',
 *                    'XML': '/output/report/item[@id=\'ID-DAD3DE04D6AA4C848A64F1091D289BA9\']', 
 *                    'CSV': '/output/report/item[@id=\'ID-A835EAAA17AA433290932B141C0849C5\']'}
 *               }
 * 
 *  
 */
public class GetAvailableOutputsOutput extends JSONOutput 
{
    // This is a list of the formats that we need to check.  
    private final String[] m_aFormats =
    {
        "HTML",
        "PDF",
        "xlsxData",
        "singleXLS",
        "XLS",
        "XLWA",
        "CSV",
        "XML",
        "spreadsheetML"
    };

    public void generateText(INorbeviaViewerActionResponse actionResponse, StringBuilder sbOutput) 
    {
    	
    	sbOutput.append( "{ " );
    	sbOutput.append( generateOutput(actionResponse).toString() );
    	sbOutput.append( " }" );
    }

    public StringBuilder generateOutput( INorbeviaViewerActionResponse actionResponse )
    {
    	StringBuilder sbOutput = new StringBuilder(512);

        CMServerResponse cmResponse    = (CMServerResponse) actionResponse;
        String           sBurstKey     = actionResponse.getFormFieldAsString( "ui.burstKey" );		// Get burst key, if any for burst reports
        String           sLocale       = actionResponse.getFormFieldAsString( "ui.outputLocale" );	// Locale of the outputs to look for
        JSONObject		 jsonObject    = new JSONObject( sbOutput );
        int              iIndex        = 0;
        String           sBurstKeyXPathFilter = "";

        if ( sBurstKey.length() > 0) {
            sBurstKeyXPathFilter = "[burstKey/value = " + V5X.safeValue( sBurstKey ) + "]";            
        }

        jsonObject.addObjectMember( "oOutputFormatPath", false );
        
        for ( ; iIndex < m_aFormats.length; iIndex++ )
        {
            String sFormat     = m_aFormats[iIndex]; // Get format type
            String sSearchPath = "";

            // Use xPath to access the search path for a particular format
            Element outputItem = 
                (Element) cmResponse.getBusEnvelope().getBody().selectSingleNode(
                "*[local-name()='queryResponse']/result/item[format/value = '" + sFormat + "' and locale/value = " + V5X.safeValue( sLocale ) + "]" + 
                sBurstKeyXPathFilter );
            
            if ( outputItem != null )
            {
                sSearchPath = ((Element) outputItem.selectSingleNode( "searchPath/value" )).getStringValue(); // Get search path from xml
            }
 
            jsonObject.addMember( sFormat, sSearchPath, false, true );
        }
        
        jsonObject.endObject();
        
        return sbOutput;
    }
}
