/*
 * Adds the request specification returned in the bus response to the state JSON kept on the
 * client, under the key sResponseSpecification. Nothing is added when the value node is absent or
 * holds only whitespace.
 */
package com.norbevia.viewer.view;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.viewer.action.INorbeviaViewerActionResponse;
import com.norbevia.viewer.utility.JSONObject;

import org.dom4j.Element;

/**
 * Adds extension to the norbeviaViewerState maintained on the client.
 * 
 */
public class QsResponseStateExtension extends NorbeviaViewerResponseStateExtention
{

   /* (non-Javadoc)
    * @see com.norbevia.viewer.view.NorbeviaViewerResponseStateExtention#addResponseStateDetails(com.norbevia.viewer.utility.JSONObject, com.norbevia.viewer.action.INorbeviaViewerActionResponse)
    */
   @Override
   public void addResponseStateDetails(JSONObject jsonObject, INorbeviaViewerActionResponse actionResponse)
   {
      BIBusEnvelope busResponse = actionResponse.getBusEnvelope();
      Element soapBody = busResponse.getBody();
      // Every step except item matches by local-name(), so a namespace prefix on those elements
      // does not affect the match.
      Element specificationValue = (Element)soapBody.selectSingleNode("./*/*[local-name()='result']/*[local-name()='primaryRequest']/*[local-name()='specification']/item/*[local-name()='value']");
      // The text is trimmed twice, once for the blank test and once for storage, so a value of "
      // abc " is stored as "abc".
      if (specificationValue != null && !"".equals(specificationValue.getText().trim()))
          jsonObject.addMember("sResponseSpecification", specificationValue.getText().trim(), false, true);
   }

}
