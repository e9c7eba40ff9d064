/*
 * Groups string constants under nested classes; the code here only declares them and reads
 * nothing. General keys are bare words, while DrillThrough, Asynch and Run prefix theirs with the
 * group name and a dot, so General.prompt and Run.prompt are different strings.
 */
package com.norbevia.viewer.utility;

public final class Options
{
    
  public static final class General
  {
      /**
       * Matches Asynch.alwaysIncludePrimaryRequest only after that one's "asynch." prefix, so the
       * two strings never compare equal.
       */
      public static final String alwaysIncludePrimaryRequest     = "alwaysIncludePrimaryRequest";
      public static final String prompt                          = "prompt";        
      public static final String outputLocation                  = "outputLocation";
  }
  
  public static final class DrillThrough
  {
      public static final String useEditSpecification            = "drillThrough.useEditSpecification";
  }
  
  public static final class Asynch
  {
      public static final String alwaysIncludePrimaryRequest     = "asynch.alwaysIncludePrimaryRequest";
      public static final String attachmentEncoding              = "asynch.attachmentEncoding";
  }
  
  public static class Run
  {
    public static final String outputFormat         = "run.outputFormat";
    public static final String outputEncapsulation  = "run.outputEncapsulation";
    public static final String xslURL               = "run.xslURL";
    public static final String prompt               = "run.prompt";
    public static final String outputLocation       = "run.outputLocation";
    public static final String verticalElements     = "run.verticalElements";
    public static final String promptFormat        = "run.promptFormat";
    public static final String layoutParameters     = "run.layoutParameters";
    public static final String continueConversation = "run.continueConversation";
  }
  
  /**
   * Each key is "generic.", a value type word (anyURI or boolean), a dot, then a full option URI
   * ending in a fragment name, so one string carries both the type and the option.
   */
  public static class Generic
  {          
    public static final String promptXslUrl    = "generic.anyURI.http://developer.norbevia.com/ceba/constants/runOptionEnum#promptXslUrl";
    public static final String saveSearchPath  = "generic.anyURI.http://developer.norbevia.com/ceba/constants/runOptionEnum#saveSearchPath";
    public static final String preview         = "generic.boolean.http://developer.norbevia.com/ceba/constants/runOptionEnum#preview";
  }
      
  /**
   * Values in this group and the two below are bare URIs with no type or group prefix, each ending
   * in a # fragment that names the option.
   */
  public static class SystemOptionEnum
  {
    public static final String flashChart     = "http://developer.norbevia.com/ceba/constants/systemOptionEnum#flashCharts";
    public static final String accessibility  = "http://developer.norbevia.com/ceba/constants/systemOptionEnum#accessibilityFeatures";
  }
  
  public static class AnyURIOptionAnyURIEnum
  {
    public static final String pagination = "http://developer.norbevia.com/ceba/constants/runOptionEnum#pagination";
    public static final String pageNumber = "http://developer.norbevia.com/ceba/constants/runOptionEnum#pageNumber";
    public static final String reportName = "http://developer.norbevia.com/ceba/constants/runOptionEnum#reportName";
  }

  public static class GenericOptionXMLEncodedXML
  {
      public static final String drill             = "http://developer.norbevia.com/ceba/constants/runOptionEnum#drill";
  }
}
