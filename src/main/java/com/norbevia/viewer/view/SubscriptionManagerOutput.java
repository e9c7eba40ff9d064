package com.norbevia.viewer.view;

import com.norbevia.viewer.action.INorbeviaViewerActionResponse;
import com.norbevia.viewer.model.CMServerResponse;
import com.norbevia.viewer.model.NorbeviaViewerDispatcherHandlerState;
import com.norbevia.viewer.model.DeliveryServiceResponse;
import com.norbevia.viewer.model.MultipleServerResponse;
import com.norbevia.viewer.utility.JSONObject;
import com.norbevia.viewer.utility.MessageManager;
import com.ibm.cognos.i18n.util.Bidi;

import java.util.List;
import java.util.ListIterator;

import org.dom4j.Element;

/**
 * This class is used to format the JSON output for the subscription manager:
 * the notification settings, the e-mail address and the watch rules.
 */
public class SubscriptionManagerOutput extends JSONOutput
{
  @Override
  public void generateText(INorbeviaViewerActionResponse actionResponse, StringBuilder sbOutput)
  {

    // The casts require a multiple-server response. Index 0 must be the content manager response,
    // and index 1, which is read only outside context menu requests, must be the delivery service
    // response.
    MultipleServerResponse multipleServerResponse = (MultipleServerResponse) actionResponse;
    CMServerResponse cmResponse = (CMServerResponse) multipleServerResponse.getSoapResponse(0);
    // The braces opened here are closed at the end of the method. All members go into
    // sbSubscriptionInfo first and are then copied into the output.
    sbOutput.append("{ \"subscriptionInfo\" : {  ");
    
    StringBuilder sbSubscriptionInfo = new StringBuilder(512);
    JSONObject jsonObject = new JSONObject(sbSubscriptionInfo);
    
    // Only "true", compared ignoring case, counts as initialized. Any other value runs the
    // initialization step.
    boolean bInitialized = actionResponse.getFormFieldAsString("initialized").equalsIgnoreCase("true");
    
    //We are intializing the subscription manager, fill in the data it needs to initialize.
    if (!bInitialized)
    { 
      this.initializeSubscriptionManager(jsonObject,cmResponse, multipleServerResponse);
    }
    
    /* for a context menu request, the notification status and the watch rules are not written. */
    if (!actionResponse.getFormFieldAsString("contextMenu").equalsIgnoreCase("true"))
    {
      DeliveryServiceResponse dsResponse = (DeliveryServiceResponse) multipleServerResponse.getSoapResponse(1);
      String sQueryNotificationResponseResult = dsResponse.getStringValue("*[local-name()='queryNotificationResponse']/result/details/details/status");
      jsonObject.addMember("sQueryNotificationResponse",sQueryNotificationResponseResult, false, true);
  
     // Watch Rule
     jsonObject.addArrayMember("aWatchRules",false);
     // cmResponseNodes now contain details about the item being used to create the notification.  
     // This assumed sequential order that we will see the item details first and then the watch rules
     String queryPosition = bInitialized ? "1" : "3"; 
     // When initialization runs, the watch rules are the third query result; otherwise they are
     // the first. The position must follow the order in which the queries were issued.
     List ruleList = cmResponse.getNodes("*[local-name()='queryResponse']/returns/item[position()=" + queryPosition + "]/queryResult/item");
     ListIterator iterator = ruleList.listIterator();
  
     while (iterator.hasNext())
     {
      // hasPrevious is false only before the first next(), so the separator is written before
      // every rule except the first.
      if (iterator.hasPrevious())
      {
        sbSubscriptionInfo.append(" , ");
      }
      Element reportDataServiceAgentDefinition = (Element) iterator.next();
  
      JSONObject ruleObject = new JSONObject(sbSubscriptionInfo);
      sbSubscriptionInfo.append(" { ");
  
      // A missing name or search path simply omits that member. A rule missing both is written as
      // an empty object.
      Element defaultName = (Element) reportDataServiceAgentDefinition.selectSingleNode("defaultName/value");
      if (defaultName != null)
      {
       ruleObject.addMember("name", defaultName.getStringValue(), false, true);
      }
  
      Element searchPath = (Element) reportDataServiceAgentDefinition.selectSingleNode("searchPath/value");
      if (searchPath != null)
      {
       ruleObject.addMember("searchPath", searchPath.getStringValue(), false, true);
      }
      
      sbSubscriptionInfo.append(" } ");
     }
     jsonObject.endArray();
    }

    sbOutput.append(sbSubscriptionInfo);

    sbOutput.append(" } }");
  }
  
  
  private void initializeSubscriptionManager(JSONObject jsonObject, CMServerResponse cmResponse, INorbeviaViewerActionResponse actionResponse)
  {
  
    String sProductLocale = NorbeviaViewerDispatcherHandlerState.getProductLocale(actionResponse);

    String sEmailAddress = cmResponse.getProperty("notificationEMail",1);
    // An empty notification address falls back to the account's e-mail property.
    if (sEmailAddress.length() == 0)
    {
      sEmailAddress = cmResponse.getProperty("email",1);
    }
    if (NorbeviaViewerDispatcherHandlerState.isViewerBidiEnabled(actionResponse))
    {
        // The bidi marks are injected before the address is used, so both sEmail and the
        // confirmation message carry the adjusted address.
        sEmailAddress = Bidi.sttInjectUCCIntoStr(sEmailAddress, "email");
    }
    jsonObject.addMember("sEmail", sEmailAddress, false, true);
  
    // Check if we are allowed to notify or to distribute
    String sOutput = cmResponse.getProperty("allowNotification",2);
    // compareTo equal to 0 means only the exact, case-sensitive string "true" grants the
    // permission.
    jsonObject.addMember("bAllowNotification", sOutput.compareTo("true") == 0, false);
  
    sOutput = cmResponse.getProperty("allowSubscription",2);                        
    jsonObject.addMember("bAllowSubscription", sOutput.compareTo("true") == 0, false);

    sOutput = MessageManager.convert("RV_ALERT_NEW_VERSION_CONFIRM", sProductLocale, new Object[]{sEmailAddress});
    jsonObject.addMember("sAlertNewVersionConfirm", sOutput, false, true); 
  }
  
  
}
