package com.norbevia.viewer.utility;

import com.norbevia.cclcorej.util.CCLResourceCounterSet;
import com.norbevia.indications.LogAuditAccessIndication;
import com.norbevia.indications.LogAuditIndication;
import com.norbevia.indications.LogPerfIndication;
import com.norbevia.indications.LogTraceIndication;
import com.norbevia.indications.LogTypedLogger;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.viewer.controller.NorbeviaViewerException;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.HashSet;

/**
 * Implementation of Trace Logger to provide logging capabilities specifically
 * for the Viewer tier.
 * 
 */
public class IPFLogger
{
    /**
     * Version passed to audit, perf and SOAP trace indications; the plain trace in log() passes 0
     * instead.
     */
    private static final int VIEWERVERSION        = 3;

    // overall performance indication and its resource counters
    private LogPerfIndication m_overallPerfIndication = null;
    private CCLResourceCounterSet m_overallCntSet = null;
    private LogTypedLogger m_traceLogger = null;

    private DebugLogger m_debugLogger = null;

    /**
     * Shared instance, created on the first getInstance() call.
     */
    private static IPFLogger m_ipfLogger = null;

    protected static final String VIEWERCOMPONENT = "VIEWER";

    /**
     * Returns the shared logger, creating it the first time.
     */
    public static IPFLogger getInstance()
    {
    	if(m_ipfLogger == null)
    		m_ipfLogger = new IPFLogger();
    	
    	return m_ipfLogger;
    }

    /**
     * Binds the trace sink "Trace.VIEWER.trace" for LogTraceIndication; the debug logger stays
     * null until setDebugLogger is called.
     */
    private IPFLogger()
    {
    	
        m_traceLogger = LogTypedLogger.getInstance ("Trace." + VIEWERCOMPONENT + ".trace", LogTraceIndication.class);
        
    }

    /**
     * Levels used here: fatal 50000, error 40000, warn 30000, info 20000, debug and enter/exit
     * 10000.
     */
    public void fatal(String message, String className)
    {
        log ("[FATAL] " + className + " - " + message, 50000, className);
    }

    /**
     * A null cause still logs, with an empty section after "Stacktrace: ".
     */
    public void fatal(String message, Throwable cause, String className)
    {
        StringWriter tmp = new StringWriter();
        PrintWriter pwrt = new PrintWriter(tmp);
        if(cause != null)
        	cause.printStackTrace(pwrt);

        log ("[FATAL] " + className + " - " + message + "\nStacktrace: " + tmp.toString(), 50000, className);
    }

    public void error(String message, String className)
    {
        log ("[ERROR] " + className + " - " + message, 40000, className);
    }

    public void error(String message, Throwable cause, String className)
    {
        StringWriter tmp = new StringWriter();
        PrintWriter pwrt = new PrintWriter(tmp);
        if(cause != null)
        	cause.printStackTrace(pwrt);
        
        StringBuffer tracemsg = new StringBuffer();
        tracemsg.append ("[ERROR] ").append (className).append(" - ").append (message);
        
        // add our CCE information to the message
        if (cause instanceof NorbeviaViewerException)
        {
        	BIBusEnvelope responseEnvelope = ((NorbeviaViewerException)cause).getFaultEnvelope();
        	// Fault detail XML is added only when the envelope carries a fault.
        	if (responseEnvelope != null && responseEnvelope.getFault() != null)
        	{
        		tracemsg.append("\n").append(responseEnvelope.getFaultDetail().asXML());
        	}
        }
        
        tracemsg.append("\nStacktrace: ").append(tmp.toString());

        log (tracemsg.toString(), 40000, className);
    }

    public void warn(String message, String className)
    {
        log ("[WARN] " + className + " - " + message, 30000, className);
    }

    public void info(String message, String className)
    {
        log ("[INFO] " + className + " - " + message, 20000, className);
    }

    public void debug(String message, String className)
    {
        log ("[DEBUG] " + className + " - " + message, 10000, className);
    }
    
    /**
     * Enter and exit log at debug level with action codes 5 and 6; other messages use 11.
     */
    public void enter(String method, String className)
    {
    	log ("[ENTER] " + className + "::" + method, 10000, className, (byte) 5);
    }
    
    public void exit(String method, String className)
    {
    	log ("[EXIT] " + className + "::" + method, 10000, className, (byte) 6);
    }
    
    private void log(String tracemsg, int level, String className)
    {
    	log(tracemsg, level, className, (byte) 11);
    }
    
    /**
     * The indication is built only if some sink wants it. Each sink then checks its own condition,
     * so an enabled debug logger gets messages even when the trace level is off.
     */
    private void log(String tracemsg, int level, String className, byte action)
    {
    	if(((m_debugLogger != null && m_debugLogger.isDebugEnabled())) || (!isTraceLoggerNull() && m_traceLogger.isEnabled (level)))
    	{    		
    		LogTraceIndication indication = new LogTraceIndication (VIEWERCOMPONENT, 0);
    	    // A null className falls back to "VIEWER" as the object.
    	    indication.setObject(((null != className) ? className : VIEWERCOMPONENT) );
    	    indication.setAction(action);
    	    indication.setLevel(level);
			indication.setMessage (tracemsg);
    	    
			logTraceUsingDebugLogger(indication);
			
	    	if(!isTraceLoggerNull() && m_traceLogger.isEnabled (level))
	    	{
	    		m_traceLogger.log (indication);
	    	}	
    	}
    }
    
    /**
     * Writes one tab-separated line: date, logger name, thread id, then message.
     */
    private void logTraceUsingDebugLogger(LogTraceIndication indication)
    {
    	if(m_debugLogger != null && m_debugLogger.isDebugEnabled())
		{
    		StringBuffer buffer = new StringBuffer();
    		
    		m_debugLogger.log(buffer.append(new Date(indication.getTime()))
			    		.append("\t")
			    		.append(indication.getLoggerName())
			    		.append("\t")
			    		.append(indication.getThreadID())
			    		.append("\t")
			    		.append(indication.getMessage())
			    		.append("\n")
			    		.toString());
		}
    }
    
    public boolean isTraceLoggerNull()
    {
		return null == m_traceLogger;
	}
    
    private static HashSet<String> ipfLoggableRequests = new HashSet<String>();
    static 
    {
    	ipfLoggableRequests.add("run");
    	ipfLoggableRequests.add("runSpecification");
    	ipfLoggableRequests.add("bux");
    	ipfLoggableRequests.add("wait");
    	ipfLoggableRequests.add("runBux");
    	ipfLoggableRequests.add("modifyReport");
    }
    
    /**
     * Create and log an Audit Indication
     * 
     * @param iLevel detail level for this log entry
     * @param sName name of the logger
     * @param sOperation operation performed
     * @param sStatus status of the operation
     * @param sLogData additional data to log
     * @param sObjectPath object operated on
     * @param sRequestID request ID
     */
    public void audit (int iLevel, String sName, String sOperation, String sStatus, String sLogData, String sObjectPath, String sRequestID)
    {  	
    	audit(iLevel, sName, sOperation, sStatus, sLogData, sObjectPath, sRequestID, null);
    }
    
    /**
     * The audit logger is looked up by sName on every call. sObjectPath must not be null, because
     * getObjectType searches it.
     */
    public void audit (int iLevel, String sName, String sOperation, String sStatus, String sLogData, String sObjectPath, String sRequestID, String sSessionID)
    {
        // get the logger from LPS based on sName
        LogTypedLogger arlog = LogTypedLogger.getInstance (sName, LogAuditIndication.class);

        if (arlog != null && arlog.isEnabled (iLevel))
        {
            LogAuditAccessIndication aind = new LogAuditAccessIndication (VIEWERCOMPONENT, VIEWERVERSION);

            aind.setLevel (iLevel);
            aind.setOperation (sOperation);
            aind.setObjectPath(sObjectPath);
            aind.setObjectType (getObjectType (sObjectPath));
            aind.setStatus (sStatus);
            aind.setLogData (sLogData);
            aind.setRequestID (sRequestID);
            if (sSessionID != null)  // only set the sessionId when one is passed in
            	aind.setSessionID(sSessionID);
            
            arlog.log (aind);
        }
    }
    
    /**
     * get the object type from the object being operated on
     * 
     * @param sObjectPath
     * @return
     */
    private String getObjectType (String sObjectPath)
    {
        String sObjectType = "REPORT";

        if (sObjectPath.indexOf ("reportView") > -1)
            sObjectType = "REPORTVIEW";
        else if (sObjectPath.indexOf ("query") > -1)
            sObjectType = "QUERY";
        else if (sObjectPath.indexOf ("analysis") > -1)
            sObjectType = "ANALYSIS";

        return sObjectType;
    }

    /**
     * The envelope is turned into text only when the logger is enabled at iLevel.
     */
    public void traceSOAP (int iLevel, String sName, byte byAction, String sObject, BIBusEnvelope busEnvelope)
    {
        // get the logger based on sName
        LogTypedLogger arlog = LogTypedLogger.getInstance (sName, LogTraceIndication.class);

        if (arlog != null && arlog.isEnabled (iLevel))
        {
            try
            {
                // get the message
                String sMessage = busEnvelope.getAsString();
                // Null text is not traced. With no '>', indexOf gives -1 and substring(0) keeps
                // the whole text.
                if (sMessage != null)
                {
                    // find the first > that marks the xml area and skip up to it
                    sMessage = sMessage.substring (sMessage.indexOf(">") + 1);
                    performTrace (arlog, iLevel, byAction, sObject, sMessage);
                }
            }
            catch (IOException ioe)
            {
                // trace the stack of the failure instead of the message
                StackTraceElement[] stackTrace = ioe.getStackTrace();
                // Each stack frame goes in brackets on one line, e.g. "[a.B.c(B.java:1)]
                // [d.E.f(E.java:2)] ".
                StringBuffer sbTrace = new StringBuffer();
                for(int i = 0; i < stackTrace.length; i++)
                {
                    sbTrace.append("[" + stackTrace[i].toString() + "] ");
                }
                performTrace (arlog, iLevel, byAction, sObject, sbTrace.toString());
            }
        }
    }

    /**
     * CR and LF are dropped and tabs become spaces, so each indication stays on a single line.
     */
    private void performTrace (LogTypedLogger arlog, int iLevel, byte byAction, String sObject, String sMessage)
    {
        LogTraceIndication aind = new LogTraceIndication (VIEWERCOMPONENT, VIEWERVERSION);

        aind.setLevel (iLevel);
        aind.setAction (byAction);
        aind.setObject (sObject);

        // remove return, new line and tabs
        sMessage = sMessage.replaceAll ("(\n|\r)", "");
        sMessage = sMessage.replaceAll ("\t", " ");

        aind.setMessage (sMessage);

        arlog.log (aind);
    }

    /**
     * Starts only when no overall timing is active. A second start before stopOverallPerf is
     * ignored; it does not nest.
     */
    public void startOverallPerf (int iLevel, String sName, String sMessage)
    {
        // get the Perf Logger based on sName
        LogTypedLogger arlog = LogTypedLogger.getInstance (sName, LogPerfIndication.class);

        if (arlog != null && arlog.isEnabled (iLevel) && m_overallPerfIndication == null && m_overallCntSet == null)
        {
            // create a resource counter for the overall execution
            m_overallCntSet = new CCLResourceCounterSet ("Execution", null);
            m_overallPerfIndication = new LogPerfIndication (VIEWERCOMPONENT, VIEWERVERSION, m_overallCntSet);
            m_overallPerfIndication.setLevel (iLevel);
            m_overallPerfIndication.setLogData (sMessage);
            m_overallPerfIndication.setStatus ("BEGIN");
            // Timing starts after the indication is set up and before BEGIN is logged.
            m_overallCntSet.enableResourceCounter(); // starts the timing of the perforance counter for the overall execution
            arlog.log (m_overallPerfIndication);
        }
    }

    /**
     * Clears the overall state only when the logger is enabled at iLevel. If it is not, timing
     * stays active and later startOverallPerf calls are ignored.
     */
    public void stopOverallPerf (int iLevel, String sName, String sMessage)
    {
        // should only be able to stop the overall perform if it was started above
        if (m_overallPerfIndication != null && m_overallCntSet != null)
        {
            // get the logger based on sName
            LogTypedLogger arlog = LogTypedLogger.getInstance (sName, LogPerfIndication.class);
            if (arlog != null && arlog.isEnabled (iLevel))
            {
                m_overallCntSet.disableResourceCounter();  // ends the timing of the perforance counter for the overall execution
                m_overallPerfIndication.setStatus ("FINISH");
                m_overallPerfIndication.setLogData (sMessage);
                arlog.log (m_overallPerfIndication);
                // Clearing both fields lets a later startOverallPerf begin a new round.
                m_overallCntSet = null;
                m_overallPerfIndication = null;
            }
        }
    }

    // the PerfData Object is returned to the caller by startPerf and passed
    // into stopPerf to finish that round of timing
    public static class PerfData
    {
        private LogPerfIndication m_perfIndication = null;
        private int m_iLevel = 0;
        private String m_sName = null;
        private CCLResourceCounterSet m_cntSet = null;

        /**
         * Keeps the level and logger name so that stopPerf logs to the same logger at the same
         * level as startPerf.
         */
        public PerfData(int iLevel, String sName, LogPerfIndication perfIndication,
                        CCLResourceCounterSet cntSet)
        {
            m_perfIndication = perfIndication;
            m_iLevel = iLevel;
            m_sName = sName;
            m_cntSet = cntSet;
        }

        public LogPerfIndication getPerfIndication()
        {
            return m_perfIndication;
        }

        public int getLevel()
        {
            return m_iLevel;
        }

        public String getName()
        {
            return m_sName;
        }

        public CCLResourceCounterSet getCntSet()
        {
            return m_cntSet;
        }
    }

    /**
     * Returns null when no overall timing is active or the logger is disabled. stopPerf ignores
     * null, so callers can pass the result straight through.
     */
    public PerfData startPerf (int iLevel, String sName, String sMessage, String sStatus)
    {
        // there must be an overall performance started for any of the individual performance stats
        if (m_overallPerfIndication == null)
            return null;

        // get the Perf Logger based on sName
        LogTypedLogger arlog = LogTypedLogger.getInstance (sName, LogPerfIndication.class);

        if (arlog != null && arlog.isEnabled (iLevel))
        {
            CCLResourceCounterSet curCntSet = new CCLResourceCounterSet ("Execution", null);

            curCntSet.enableResourceCounter(); // starts the timing of the perforance counter for the current step

            LogPerfIndication curPerfIndication = new LogPerfIndication (VIEWERCOMPONENT, VIEWERVERSION, curCntSet);

            curPerfIndication.setLevel (iLevel);
            curPerfIndication.setLogData (sMessage);
            curPerfIndication.setStatus (sStatus);
            arlog.log (curPerfIndication);
            return new PerfData (iLevel, sName, curPerfIndication, curCntSet);
        }

        return null;
    }

    public void stopPerf (PerfData curPerfData, String sMessage, String sStatus)
    {
        if (curPerfData == null)
            return;

        // get the perf Logger based on the name stored in the PerfData
        LogTypedLogger arlog = LogTypedLogger.getInstance (curPerfData.getName(), LogPerfIndication.class);

        // The stop is recorded only if the logger is still enabled at the stored level.
        if (arlog != null && arlog.isEnabled (curPerfData.getLevel()))
        {
            CCLResourceCounterSet curCntSet = curPerfData.getCntSet();
            curCntSet.disableResourceCounter(); // stops the timing of the perforance counter for the current step

            LogPerfIndication curPerfIndication = curPerfData.getPerfIndication();
            curPerfIndication.setLogData (sMessage);
            curPerfIndication.setStatus (sStatus);
            arlog.log (curPerfIndication);
        }
    }
    
    // gives subclasses and package classes access to the trace logger
    protected LogTypedLogger getTraceLogger()
    {
    	return m_traceLogger;
    }

	public DebugLogger getDebugLogger() {
		return m_debugLogger;
	}

	/**
	 * Null turns off debug output. When set and enabled, log() builds messages even with tracing
	 * off.
	 */
	public void setDebugLogger(DebugLogger logger) {
		this.m_debugLogger = logger;
	}
    
}
