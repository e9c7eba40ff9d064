/*
 * Picks and builds the output renderer for an action response based on its response format. The
 * constructor fills a table of no-argument constructors once. `getOutput` first handles the
 * download and asynchronous-report cases and otherwise defers to `load`. `load` looks the format
 * up in that table, or resolves a class named after the format in this package by reflection. It
 * then instantiates the chosen class and calls `initialize` with the given state before returning
 * it.
 */
package com.norbevia.viewer.view;

import com.norbevia.viewer.action.INorbeviaViewerActionResponse;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.NorbeviaViewerDispatcherHandlerState;
import com.norbevia.viewer.model.INorbeviaViewerState;
import com.norbevia.viewer.utility.IPFLogger;

import java.lang.reflect.Constructor;
import java.util.HashMap;

public class OutputFactory
{
    /**
     * Keyed by response format name; "cv" and "page" share one constructor, so both produce a
     * `CvOutput`.
     */
    private HashMap<String, Constructor> m_outputClasses = new HashMap<String, Constructor>();

    public OutputFactory() throws NorbeviaViewerException
    {
        initializeOutputMap();
    }
    
    private void initializeOutputMap() throws NorbeviaViewerException
    {
        try{
            m_outputClasses.put("qs", QsOutput.class.getConstructor((Class[]) null));
            m_outputClasses.put("view", ViewOutput.class.getConstructor((Class[]) null));
            m_outputClasses.put("rs", RsOutput.class.getConstructor((Class[]) null));
            m_outputClasses.put("cv", CvOutput.class.getConstructor((Class[]) null));
            m_outputClasses.put("page", CvOutput.class.getConstructor((Class[]) null));
            m_outputClasses.put("data", DataOutput.class.getConstructor((Class[]) null));
            m_outputClasses.put("fragment",FragmentOutput.class.getConstructor((Class[]) null));
            m_outputClasses.put("iWidget", IWidgetOutput.class.getConstructor((Class[]) null));
            m_outputClasses.put("asynchDetailContext", AsynchDetailContextOutput.class.getConstructor((Class[]) null));
            m_outputClasses.put("asynchDetailUnstructuredData", AsynchDetailUnstructuredDataOutput.class.getConstructor((Class[]) null));
            m_outputClasses.put("cached", CachedOutput.class.getConstructor((Class[]) null));
            m_outputClasses.put("subscriptionManager", SubscriptionManagerOutput.class.getConstructor((Class[]) null));

            m_outputClasses.put("successfulRequest", SuccessfulRequestOutput.class.getConstructor((Class[]) null));
            m_outputClasses.put("studioLaunchOutput", StudioLaunchOutput.class.getConstructor((Class[]) null));
            m_outputClasses.put("powerPlay", PowerPlayOutput.class.getConstructor((Class[]) null));

            m_outputClasses.put("getAnnotations", GetAnnotationsOutput.class.getConstructor((Class[]) null));

            m_outputClasses.put("xmlResponse", XmlOutput.class.getConstructor((Class[]) null));

            m_outputClasses.put("json", JSONOutput.class.getConstructor((Class[]) null));
            
            m_outputClasses.put("mobileData", MobileDataOutput.class.getConstructor((Class[]) null));
            m_outputClasses.put("mobile", MobileOutput.class.getConstructor((Class[]) null));
            m_outputClasses.put("mobileView", MobileViewOutput.class.getConstructor((Class[]) null));

            m_outputClasses.put("print",PrintOutput.class.getConstructor((Class[]) null));
        }catch(Exception e){
            // Any reflection failure here, such as a class without a public no-argument
            // constructor, is wrapped, so the factory constructor fails instead of leaving a
            // partly filled map.
            NorbeviaViewerException e2 = new NorbeviaViewerException(null, e.getMessage(), e);
            throw e2;
        }
    }
	
   /**
    * Returns null when `actionResponse` is null, or when `load` resolves no output for the
    * response format.
    */
   public INorbeviaViewerOutput getOutput(INorbeviaViewerActionResponse actionResponse) throws NorbeviaViewerException
   {
	   INorbeviaViewerOutput output = null;
	   
	   if(actionResponse != null)
	   {
		   	boolean bDownload = "true".equals(actionResponse.getFormFieldAsString("cv.promptForDownload"));
			// The download branch is taken only when `isIROTReport` holds and
			// "cv.promptForDownload" is exactly "true". The response must also not be BUX, the
			// action must be neither "view" nor "release", and the format must not be
			// "mobileData".
			if(NorbeviaViewerDispatcherHandlerState.isIROTReport(actionResponse) && bDownload && !actionResponse.isBUX() && !"view".equals(actionResponse.getAction()) && !"release".equals(actionResponse.getAction()) && !"mobileData".equals(actionResponse.getResponseFormat()))
				{

					String sStatus = actionResponse.getStatus();
					// Any status other than working, stillWorking or prompting, including null,
					// counts as complete and yields a `DownloadObjectOutput`; a pending status
					// yields an `AsynchReportOutput`.
					boolean requestComplete = !"working".equals(sStatus) && !"stillWorking".equals(sStatus) && !"prompting".equals(sStatus);
					if(requestComplete && bDownload)
						output = new DownloadObjectOutput();
					else
						output = new AsynchReportOutput();
					
				}
				else if ((actionResponse.getFormFieldAsString("cv.useAsynchReportOutput").equals("true")) && ("fragment".equals(actionResponse.getResponseFormat()) == false))
				{
					// Clearing the field makes the asynchronous choice one-shot: a later
					// `getOutput` call on the same response falls through to the format lookup.
					actionResponse.setFormFieldFromString("cv.useAsynchReportOutput", "");
					output = new AsynchReportOutput();				
				}
				else
				{
					// The normal path: the output type is chosen purely by the response format
					// string.
					String sResponseFormat = actionResponse.getResponseFormat();
				    output = load(sResponseFormat, actionResponse);
				}
	   }
	   
	   return output;
   }

   /**
    * Returns null for a null or empty format, for unresolvable names, and for non-output classes.
    * Only a NorbeviaViewerException propagates.
    */
   public INorbeviaViewerOutput load(String sResponseFormat, INorbeviaViewerState state) throws NorbeviaViewerException
   {
	   INorbeviaViewerOutput output = null;
	   
	   if(sResponseFormat != null && sResponseFormat.length() > 0)
	   {
		   try
		   {
		       	// Mapped names win; only formats absent from the table are resolved by class name.
		       	Constructor constructor = m_outputClasses.get(sResponseFormat);
	                
	                if (constructor  == null)
	                {
	                    // Unmapped formats resolve to a class named "<Format>Output" in this package
	                    char[] cArray = sResponseFormat.toCharArray();
	                    // For example "cachedReport" becomes "CachedReportOutput"; the rest of the
	                    // name keeps its case.
	                    cArray[0] =  Character.toUpperCase(cArray[0]);
	                    sResponseFormat = new String(cArray) + "Output";
	                    
	                    // A dot in the name would let it reach another package, so such names get
	                    // no constructor and `load` returns null.
	                    if (sResponseFormat.indexOf('.') < 0)
	                    {
	                        // Passing false skips static initialisation until an instance is made.
	                        // The check below stops classes that are not `INorbeviaViewerOutput`
	                        // from being constructed.
	                        Class outputClass = Class.forName("com.norbevia.viewer.view." +  sResponseFormat, false, OutputFactory.class.getClassLoader());
	                        if (INorbeviaViewerOutput.class.isAssignableFrom(outputClass))
	                        {
	                            constructor = outputClass.getConstructor((Class[]) null);
	                        }
	                    }
	                }
	                
	                if (constructor != null)
	                {
	                    // Each call builds a fresh instance, and it is initialised with the
	                    // caller's state before it is returned.
	                    output = (INorbeviaViewerOutput)constructor.newInstance((Object[]) null);
	                    output.initialize(state);
	                }				                
		   }
		   catch (NorbeviaViewerException e)
		   {
			   throw e;
		   }
		   catch(Exception e)
		   {
			   // Failures such as an unknown class or a missing public no-argument constructor end
			   // up here. They are logged and turned into a null result.
			   IPFLogger.getInstance().error(e.getMessage(), e, this.getClass().getName());
			   return null;
		   }
	    }
	   
	    return output;
    }
}
