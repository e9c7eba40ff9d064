/*
 * Collects per-request debug output for the viewer and a process-wide trace log, driven by
 * configuration, request cookies and form fields. The static initialize reads configuration once
 * and sets the global flags and root directory, and each request builds its own instance from its
 * envelope. When debugging is on, setRunLocation picks a session directory under the root and an
 * action subdirectory, then log and logXML write envelopes, XML or bytes into numbered folders
 * through write and writeToFile. The same calls can also build a nested JSON tree in memory with
 * timing entries, which getLogsAsJSON closes and returns. Static flags and the master trace stream
 * are shared by every instance, so a request that changes them changes them for all.
 */
package com.norbevia.viewer.utility;

import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.pogo.impl.CAFFactoryNoOpImpl;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.CAFFactory;
import com.norbevia.viewer.controller.NorbeviaViewerDispatcherHandler;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.controller.expeditor.NorbeviaViewerExpeditorDispatcherHandler;
import com.norbevia.viewer.controller.expeditor.DelayedOutput;
import com.norbevia.viewer.model.NorbeviaViewerDispatcherHandlerState;
import com.norbevia.xts.ext.XTSExt;
import com.ibm.icu.text.DateFormat;
import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.json.java.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.Date;
import java.util.HashMap;
import java.util.Stack;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

public class DebugLogger {
	/**
	 * Severity codes for logTrace; each known code adds a VIEWER ERROR, WARNING or INFO prefix,
	 * and any other value writes the message unprefixed.
	 */
	public static final int TRACE_ERROR = 1;
	public static final int TRACE_WARNING = 2;
	public static final int TRACE_INFO = 3;

	private static final String DEFAULT_TRACE_DIR = "../temp/viewer";

	public static final String DEBUG_DIRECTORY_PARAM = "cv.debugDirectory";

	private static final String TRACE_LOG = "trace.log";
	
	private static final String LOG_VIEWER_COOKIE = "viewerLogs";
	private static final String LOG_REPORT_HTML_COOKIE = "reportHtml";
	private static final String LOG_INTERMEDIATE_XML = "returnIntermediateXML";
	private static final String CAPTURE_CLIENT_LOGS_COOKIE = "captureViewerClientLogs";	
	private static final String CAUSE_FAULT_COOKIE = "throwFault";

	/**
	 * Set by initialize or setRootDirectory and shared by every instance; every session directory
	 * and the master trace files are created beneath it.
	 */
	private static String m_sRootLocation = "";

	/**
	 * Static, so a request that sets cv.debug turns trace output on or off for every logger, not
	 * just its own.
	 */
	private static boolean m_bTraceEnabled = false;

	private static boolean m_bFragmentDebug = false;

	private static boolean m_bURLDebugEnabled = false;

	private static boolean m_bPerfDebugging = false;
	
	private static boolean m_bJsDebugEnabled = false;
	
	private static boolean m_bMasterTraceLogEnabled = false;
	


	/**
	 * Null until setupMasterTraceHandler succeeds; isTraceEnabled checks it so the trace writers
	 * never run without a stream.
	 */
	private static FileOutputStream  m_masterTraceOutputStream = null;

	private static int m_iTraceFileCount = 0;
	
	/**
	 * Counts characters, not bytes, flushed to the current trace file since it was opened; it
	 * drives the rollover to the next numbered file.
	 */
	private static int m_iTraceSizeWritten = 0;
		
	/**
	 * Pending trace text shared by all threads; writeToMasterTraceFile is synchronized so entries
	 * from different threads don't interleave.
	 */
	private static StringBuilder	m_sbMasterTraceBuffer = new StringBuilder();
	

	/**
	 * Starts at 1 so the first changeOutputFolder yields folder number 2; it also tells
	 * changeOutputFolder whether a previous JSON folder must be closed.
	 */
	private int m_iRequestCount = 1;

	/**
	 * Reset to 1 per folder and raised before each file, so a value above 2 means an earlier file
	 * entry already exists and needs a separating comma.
	 */
	private int m_iFileCount = 1;

	/**
	 * Holds the session directory after setRunLocation, then the action subdirectory after
	 * createActionDirectory appends to it.
	 */
	private String m_sRunLocation = "";
	
	private String m_sCurrentDirectory = "";

	/**
	 * Keeps the session-level path, because m_sRunLocation is later extended with the action
	 * subdirectory.
	 */
	private String m_sRequestRootDirectory = "";

	/**
	 * Per-instance, unlike the trace flag, so session debugging affects only this request.
	 */
	private boolean m_bSessionBaseDebugging = false;
	
	private StringBuffer m_sbTiming = new StringBuffer();

	private StringBuffer m_sbTrace = new StringBuffer();

	/**
	 * Maps an event key to its start time, description and id; an entry exists only while that
	 * event is running.
	 */
	private HashMap<String, String[]> m_hmTimings = new HashMap<String, String[]>();

	/**
	 * Holds the nested events in start order so ending one can resume the event that was running
	 * before it.
	 */
	private Stack<String[]> m_aTimingStack = new Stack<String[]>();

	private boolean m_bGenerateJSONLogs = false;
	
	private boolean m_bBufferHtmlOutput = false;
	
	private boolean m_bGetIntermediateXml = false;
	
	private boolean m_bCaptureClientLogs = false;
	
	private StringBuilder m_sbJSONTime = new StringBuilder();

	private StringBuilder m_jsonLogs = new StringBuilder();

	/**
	 * Counts arrays opened in m_jsonLogs that are not yet closed; getLogsAsJSON appends one
	 * closing bracket pair per level so the text ends balanced.
	 */
	private int m_jsonArrayLevel = 0;

	private static DateFormat m_dateFormat = new SimpleDateFormat("HH:mm:ss");

	/**
	 * Must run before any request logger is built, since the constructor and the static trace
	 * methods read the flags it sets.
	 */
	public static void initialize() {

		m_bURLDebugEnabled = NorbeviaViewerDispatcherHandler.getConfigValues()
				.getBoolean("enableURLDebug");
		m_bTraceEnabled = NorbeviaViewerDispatcherHandler.getConfigValues()
				.getBoolean("debug");
		m_bMasterTraceLogEnabled = NorbeviaViewerDispatcherHandler.getConfigValues().getBoolean("trace");
		m_bPerfDebugging = NorbeviaViewerDispatcherHandler.getConfigValues()
				.getBoolean("perfDebug");

		// The masters setting forces trace output on, zeroes the primary wait threshold and
		// installs the no-op CAF factory, overriding the plain debug flag read above.
		if (NorbeviaViewerDispatcherHandler.getConfigValues()
				.getBoolean("masters")) {
			NorbeviaViewerDispatcherHandler.getConfigValues().setProperty(
					"ViewerPrimaryWaitThreshold", "0");
			m_bTraceEnabled = true;
			Protect.setCAFFactory(new CAFFactoryNoOpImpl());
		}
		if (NorbeviaViewerDispatcherHandler.getConfigValues().getProperty(
				"debugDirectory") != null
				&& NorbeviaViewerDispatcherHandler.getConfigValues().getProperty(
						"debugDirectory").length() > 0) {
			m_sRootLocation = NorbeviaViewerDispatcherHandler.getConfigValues()
					.getProperty("debugDirectory");
			// Only one trailing slash is stripped, e.g. /tmp/dbg/ becomes /tmp/dbg, because later
			// paths add their own separator.
			if (m_sRootLocation.endsWith("/")) {
				m_sRootLocation = m_sRootLocation.substring(0, m_sRootLocation
						.length() - 1);
			}
		} else {
			m_sRootLocation = CCLConfigurationFactory.getInstance()
					.resolveEffectivePath(DEFAULT_TRACE_DIR);
		}
		
		//setup masters trace log
		if ((m_bMasterTraceLogEnabled) || (isDebugEnabledForAllUsers())) {
			setupMasterTraceHandler(TRACE_LOG);
		}
		
	}

	/**
	 * Reads the request's cookies and form fields to decide what this request logs; any failure
	 * here is reported as a warning and leaves the defaults.
	 */
	public DebugLogger(BIBusEnvelope busEnvelope) {

		try {
			if (busEnvelope != null) {
				
				// The cookie-driven JSON options apply only outside masters mode, and the three
				// sub-options count only when the viewerLogs cookie is exactly true.
				if (!NorbeviaViewerDispatcherHandlerState.isMasters() &&
						"true".equals(busEnvelope.getCookieValue(LOG_VIEWER_COOKIE))) {
					m_bGenerateJSONLogs = true;
					if ("true".equals(busEnvelope.getCookieValue(LOG_REPORT_HTML_COOKIE)))	{
						m_bBufferHtmlOutput = true;
					}
					if ("true".equals(busEnvelope.getCookieValue(LOG_INTERMEDIATE_XML)))	{
						m_bGetIntermediateXml = true;
					}
					if ("true".equals(busEnvelope.getCookieValue(CAPTURE_CLIENT_LOGS_COOKIE)))	{
						m_bCaptureClientLogs = true;
					}
				}

				if (busEnvelope.getFormValue("cv.debugjs") != null) {
					String debugJS = busEnvelope.getFormValue("cv.debugjs");
					setJsDebugEnabled("true".equals(debugJS));
				}

				// These form fields are honoured only when URL debugging is enabled in
				// configuration, and the else-if chain acts on the first one present, so cv.debug
				// wins over cv.masters and the rest.
				if (m_bURLDebugEnabled) {
					if (busEnvelope.getFormValue("cv.debug") != null) {

						String debug = busEnvelope.getFormValue("cv.debug");
						setDebugEnabled("true".equals(debug));

					} else if (busEnvelope.getFormValue("cv.masters") != null) {

						String masters = busEnvelope.getFormValue("cv.masters");
						setDebugEnabled("true".equals(masters));
						// Enabling masters swaps in the no-op CAF factory and zeroes the wait
						// threshold; disabling loads CAFFirewall by reflection and removes the
						// threshold, so both paths change process-wide state.
						if ("true".equals(masters)) {
							Protect.setCAFFactory(new CAFFactoryNoOpImpl());
							NorbeviaViewerDispatcherHandler
									.getConfigValues()
									.setProperty("ViewerPrimaryWaitThreshold",
											"0");
						} else {
							Protect
									.setCAFFactory((CAFFactory) Class
											.forName(
													"com.norbevia.caf.CAFFirewall")
											.newInstance());
							NorbeviaViewerDispatcherHandler.getConfigValues()
									.remove("ViewerPrimaryWaitThreshold");
						}

					} else if (busEnvelope.getFormValue("cv.sessionDebug") != null) {

						String sessionDebug = busEnvelope
								.getFormValue("cv.sessionDebug");
						m_bSessionBaseDebugging = "true".equals(sessionDebug);

					} else if (busEnvelope.getFormValue("cv.perfDebug") != null) {

						String perfDebug = busEnvelope
								.getFormValue("cv.perfDebug");
						m_bPerfDebugging = "true".equals(perfDebug);

					} else if (busEnvelope.getFormValue(DEBUG_DIRECTORY_PARAM) != null) {

						// A debug directory in the form enables session debugging only when JSON
						// logs are not requested and the value is non-empty.
						if (!m_bGenerateJSONLogs) {
							String debugDirFormval = busEnvelope
									.getFormValue(DEBUG_DIRECTORY_PARAM);
							m_bSessionBaseDebugging = !"".equals(debugDirFormval);
						}
					}
				}

				// The run location is set up only when some output is wanted; otherwise no
				// directory is chosen or created.
				if (this.isDebugEnabled()) {
					setRunLocation(busEnvelope);
				}

				if (m_bURLDebugEnabled
						&& busEnvelope.getFormValue("fragment.debug") != null) {
					String fragmentDebug = busEnvelope
							.getFormValue("fragment.debug");
					this.setFragmentDebug("true".equals(fragmentDebug));
				}
			}
		} catch (Exception e) {
			IPFLogger.getInstance().warn(e.getMessage(),
					DebugLogger.class.getName());
		}
	}
	
	/**
	 * Report HTML is buffered whenever it may be logged: file output, intermediate XML or the
	 * reportHtml cookie.
	 */
	public boolean shouldBufferReportHtml() {
		if (isWriteToFileSystem() || m_bGetIntermediateXml || m_bBufferHtmlOutput) {
			return true;
		}
		return false;
	}

	public void setGenerateJSONLogs(boolean generateJSONLogs) {
		m_bGenerateJSONLogs = generateJSONLogs;
	}

	
	public boolean isJsonLoggingOn() {
		return m_bGenerateJSONLogs;
	}

	public static void setRootDirectory(String rootDirectory) {
		m_sRootLocation = rootDirectory;
	}

	private static synchronized void setFragmentDebug(
			boolean bFragmentDebugEnabled) {
		m_bFragmentDebug = bFragmentDebugEnabled;
	}

	/**
	 * A fault is requested either by the throwFault cookie, which works regardless of
	 * configuration, or by cv.generateFault, which needs URL debugging.
	 */
	public boolean causeDebugFault(NorbeviaViewerDispatcherHandlerState state) {
		
		BIBusEnvelope busEnvelope = state.getBusEnvelope();
		
        if ("true".equals(busEnvelope.getCookieValue(CAUSE_FAULT_COOKIE))) {
            return true;
        }
        if (this.getURLDebugEnabled() && "true".equals(state.getFormFieldAsString("cv.generateFault")))	
        {
            return true;
        }
        return false;		
	}
	
	/**
	 * Global trace output implies fragment debugging, so the fragment flag is consulted only when
	 * trace output is off.
	 */
	public boolean isFragmentDebugEnabled() {
		
		if (m_bTraceEnabled) {
			return true;
		}
		return m_bFragmentDebug;
	}
	
	public boolean getURLDebugEnabled() { 
		return m_bURLDebugEnabled;
	}
	
	private String getDebugLocation() {
		return m_sRunLocation;
	}

	private static synchronized void setDebugEnabled(boolean bDebugEnabled) {
		m_bTraceEnabled = bDebugEnabled;
	}

	private static synchronized void setJsDebugEnabled(boolean bDebugEnabled) {
		m_bJsDebugEnabled = bDebugEnabled;
	}

	/**
	 * True when anything is collected, on disk or as JSON; isWriteToFileSystem covers only the
	 * disk case.
	 */
	public boolean isDebugEnabled() {
		return (isWriteToFileSystem() || m_bGenerateJSONLogs);
	}
	
	public boolean isJsDebugEnabled() {
		return m_bJsDebugEnabled;
	}
	
	public boolean shouldGenerateIntermediateXml() {
		return m_bGetIntermediateXml;
	}

	
	public boolean isWriteToFileSystem() {
		return (m_bTraceEnabled || 
			   (m_bSessionBaseDebugging) ||
			   (m_bPerfDebugging));
	}
	
	/**
	 * Looks only at the static flags, so session debugging on one request does not count here.
	 */
	public static boolean isDebugEnabledForAllUsers() {
		if (m_bTraceEnabled || m_bPerfDebugging) {
			return true;
		}
		return false;
	}

	/**
	 * Reuses the directory sent by the client, or generates one and stores it in the form so later
	 * calls in the same request return the same name.
	 */
	public static String getBaseDebugDirectory(BIBusEnvelope busEnvelope) {
		String sDebugDirectory = "";
		if (busEnvelope.getFormValue(DEBUG_DIRECTORY_PARAM) != null) {
			sDebugDirectory = busEnvelope.getFormValue(DEBUG_DIRECTORY_PARAM);
		} else {
			sDebugDirectory = newDebugDirectoryName();
			busEnvelope.setFormField(DEBUG_DIRECTORY_PARAM, sDebugDirectory);
		}
		return sDebugDirectory;
	}

	/**
	 * Combines the current time in milliseconds with the thread's identity hash, e.g.
	 * <millis>_<hash>, to keep concurrent requests apart.
	 */
	private static String newDebugDirectoryName() {
		return String.valueOf(System.currentTimeMillis())
			+ "_"
			+ String.valueOf(System.identityHashCode(Thread
					.currentThread()));
	}

	/**
	 * Compares canonical paths, so .. and links are resolved first; the separator added to the
	 * prefix stops /a/bc from counting as inside /a/b.
	 */
	private static boolean isWithinDirectory(String sBase, String sPath) throws IOException {
		String sBaseCanonical = new File(sBase).getCanonicalPath();
		String sPathCanonical = new File(sPath).getCanonicalPath();
		String sPrefix = sBaseCanonical.endsWith(File.separator) ? sBaseCanonical
				: sBaseCanonical + File.separator;
		return sPathCanonical.equals(sBaseCanonical) || sPathCanonical.startsWith(sPrefix);
	}
	public synchronized void setRunLocation(BIBusEnvelope busEnvelope) {
		// Starts the outer VIEWER event, which every later timed event nests under through the
		// timing stack.
		startTimedEvent("VIEWER", "Time spent in the Viewer", "VIEWER");
		String sDebugDirectory = getBaseDebugDirectory(busEnvelope);
		try {

			// A client-supplied name such as ../../x would resolve outside the root, so it is
			// replaced with a generated name and written back to the form for later reads.
			if (!isWithinDirectory(m_sRootLocation + "/", m_sRootLocation + "/" + sDebugDirectory)) {
				sDebugDirectory = newDebugDirectoryName();
				busEnvelope.setFormField(DEBUG_DIRECTORY_PARAM, sDebugDirectory);
			}

			m_sRunLocation = m_sRootLocation + "/" + sDebugDirectory;
			// Saved before createActionDirectory extends m_sRunLocation, so writeTimingLog can
			// also write at session level.
			m_sRequestRootDirectory = m_sRunLocation;

			if (isWriteToFileSystem()) {
				File path = new File(m_sRunLocation);
				if (!path.exists()) {
					path.mkdirs();
				}				
			}
			// Order matters: the action directory is listed and created inside the run location
			// set just above, and the JSON tree opens only after that.
			createActionDirectory(busEnvelope);
			
			initJsonLogs(busEnvelope);
			

		} catch (Exception e) {

			IPFLogger.getInstance().warn(e.getMessage(),
					DebugLogger.class.getName());
		}

	}

	/**
	 * Opens two nested JSON nodes, the report session and the current action, each with an open
	 * children array, so m_jsonArrayLevel rises by 2.
	 */
	public void initJsonLogs(BIBusEnvelope busEnvelope) {

		if (m_bGenerateJSONLogs) {
			m_jsonLogs.append("{\"id\":\"");

			String directory = busEnvelope
					.getFormValue(DEBUG_DIRECTORY_PARAM);
			if (directory != null)
			{
				m_jsonLogs.append(XTSExt
						.javascriptencode(busEnvelope
								.getFormValue(DEBUG_DIRECTORY_PARAM)));
			}

			m_jsonLogs.append("\",\"label\":\"Report Session\"");
			m_jsonLogs.append(",\"children\":[");
			m_jsonArrayLevel++;
			String uiAction = getUiAction(busEnvelope);
			
			String sActionDirectory = String.valueOf(System.currentTimeMillis())
			+ String.valueOf(System.identityHashCode(Thread
					.currentThread()))+"_"+uiAction;
			
			m_jsonLogs.append("{\"id\":\"");
			m_jsonLogs.append(XTSExt.javascriptencode(sActionDirectory));
			m_jsonLogs.append("\",\"label\":\"");			
			m_jsonLogs.append(XTSExt.javascriptencode(uiAction));
			m_jsonLogs.append("\",\"children\":[");
			m_jsonArrayLevel++;
		}
	}

	/**
	 * A cached output key takes precedence over ui.action; when neither is present the action is
	 * labelled unknown.
	 */
	private String getUiAction(BIBusEnvelope busEnvelope) {
		if (busEnvelope.getFormValue("cv.outputKey") != null) {
			return "getCachedOutput";
		} else {
			String uiAction = busEnvelope.getFormValue("ui.action");
			if (uiAction == null)
			{
				uiAction="unknown";
			}
			return uiAction;
		}
	}

	/**
	 * Names the action folder after the current entry count of the run location, e.g. 3 entries
	 * with b_action cognosViewer and ui.action run give 2-cognosViewer_run.
	 */
	private synchronized void createActionDirectory(BIBusEnvelope busEnvelope) {
		try {

			String uiAction = getUiAction(busEnvelope);
			String sActionFormField = "";

			if (busEnvelope.getFormValue("b_action") != null) {
				sActionFormField = busEnvelope.getFormValue("b_action") + "_";
			}
			String sAction = sActionFormField + uiAction;
			

			if (isWriteToFileSystem()) {
				// If the run location cannot be listed the resulting exception is caught below and
				// m_sRunLocation stays at the session level.
				int directoryCount = new File(m_sRunLocation).list().length;
				if (directoryCount > 0) {
					directoryCount--;
				}
				String requestCount = String.valueOf(directoryCount) + "-"+ sAction;

				String sActionLocation = m_sRunLocation + "/" + requestCount;
				// The action name comes from form fields, so the built path is checked to stay
				// under the run location before it is used.
				if (!isWithinDirectory(m_sRunLocation, sActionLocation)) {
					throw new IOException("Invalid action directory: " + requestCount);
				}
				m_sRunLocation = sActionLocation;

				File path = new File(m_sRunLocation);
				path.mkdirs();
			}
		} catch (Exception e) {
			IPFLogger.getInstance().warn(e.getMessage(),
					DebugLogger.class.getName());
		}
	}

	/**
	 * Opens a new numbered folder for the files that follow, e.g. the first call with prefix
	 * request makes 2 - request.
	 */
	private synchronized void changeOutputFolder(String sFolderPrefix) {
		try {

			m_iFileCount = 1;
			m_iRequestCount++;

			m_sCurrentDirectory = String.valueOf(m_iRequestCount)
					+ " - " + sFolderPrefix;
						
			if (isWriteToFileSystem()) {
				File path = new File(m_sRunLocation + "/"
						+ m_sCurrentDirectory);
				path.mkdirs();
			}
			
			if (m_bGenerateJSONLogs) {
				// From the second folder on, the previous folder's children array and object are
				// closed before the new sibling opens; the first folder has nothing to close.
				if (m_iRequestCount > 2) {
					m_jsonArrayLevel--;
					m_jsonLogs.append("]},");
				}
				m_jsonLogs.append("{\"id\":\"");
				m_jsonLogs.append(XTSExt.javascriptencode(m_sCurrentDirectory
						+ String.valueOf(System.currentTimeMillis())
						+ String.valueOf(System.identityHashCode(Thread
								.currentThread()))));
				m_jsonLogs.append("\",\"label\":\"");
				m_jsonLogs.append(m_sCurrentDirectory);
				m_jsonLogs.append("\",\"children\":[");
				m_jsonArrayLevel++;
			}

		} catch (Exception e) {
			IPFLogger.getInstance().warn(e.getMessage(),
					DebugLogger.class.getName());
		}
	}

	// parses XML without resolving external entities or DTDs
	private static Document parseXml(String xml) throws DocumentException {
		SAXReader reader = new SAXReader();
		try {
			// Each unsupported feature throws; the catch below lets parsing go ahead with the
			// reader's remaining settings.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
		}
		return reader.read(new StringReader(xml));
	}

	/**
	 * Writes the whole envelope as an XML document into the current folder, optionally starting a
	 * new folder first.
	 */
	public void log(BIBusEnvelope busEnvelope, String sFileName,
			boolean bNewFolder, String sFolderPrefix) {
		if (this.isDebugEnabled() && busEnvelope != null) {
			try {
				if (bNewFolder) {
					changeOutputFolder(sFolderPrefix);
				}

				Document doc = busEnvelope.getAsDocument();

				write(sFileName,null,doc);
			} catch (Exception e) {
				IPFLogger.getInstance().warn(e.getMessage(),
						DebugLogger.class.getName());
			}
		}
	}

	public void logXML(String xml, String sFileName, boolean bNewFolder,
			String sFolderPrefix) {
		if (this.isDebugEnabled()) {
			try {
				if (bNewFolder) {
					changeOutputFolder(sFolderPrefix);
				}

				Document doc = parseXml(xml);

				write(sFileName,null,doc);

			} catch (DocumentException ex) {
				log(xml.getBytes(), sFileName, false, sFolderPrefix);
			} catch (Exception e) {
				IPFLogger.getInstance().warn(e.getMessage(),
						DebugLogger.class.getName());
			}
		}
	}

	
	/**
	 * Writes to a named folder directly under the root without a request instance, and only when
	 * debugging is on for all users.
	 */
	public static void logXML(String xml, String sFileName, String sFolderName) {
		if (DebugLogger.isDebugEnabledForAllUsers()) {
			try {
				Document doc = parseXml(xml);
				writeToFile(m_sRootLocation + "/"+sFolderName, sFileName, null, doc);
			} catch (Exception e) {
				IPFLogger.getInstance().warn(e.getMessage(),DebugLogger.class.getName());
			}				
		}	
	}
	
	public void log(byte[] output, String sFileName, boolean bNewFolder,
			String sFolderPrefix) {
		if (this.isDebugEnabled()) {
			try {
				if (bNewFolder) {
					changeOutputFolder(sFolderPrefix);
				}

				write(sFileName, output,null);
			} catch (Exception e) {
				IPFLogger.getInstance().warn(e.getMessage(),
						DebugLogger.class.getName());
			}
		}
	}

	public void log(ByteArrayOutputStream output, String sFileName,
			boolean bNewFolder, String sFolderPrefix) {
		if (this.isDebugEnabled()) {
			try {
				if (bNewFolder) {
					changeOutputFolder(sFolderPrefix);
				}

				write(sFileName, output.toByteArray(),null);
			} catch (Exception e) {
				IPFLogger.getInstance().warn(e.getMessage(),
						DebugLogger.class.getName());
			}
		}
	}

	/**
	 * Records a timestamped event in the timing buffer; write calls it for each file it logs.
	 */
	private void logTime(String sContext) {
		if (this.isDebugEnabled()) {
			try {

				m_sbTiming.append("<event ");
				m_sbTiming.append(" date=\""
						+ new java.text.SimpleDateFormat(
								"MM/dd/yyyy hh:mm:ss:SS").format(new Date())
						+ "\"");
				m_sbTiming.append(">" + EncodingUtility.xmlencode(sContext)
						+ "</event>");

			} catch (Exception e) {
				IPFLogger.getInstance().warn(e.getMessage(),
						DebugLogger.class.getName());
			}
		}
	}

	/**
	 * Starting an event ends the one currently on top of the stack without resuming it, so time is
	 * charged to only one event at a time.
	 */
	public void startTimedEvent(String sKey, String sContext, String sId) {
		if (this.isDebugEnabled()) {
			String[] asHashValue = { Long.toString(System.currentTimeMillis()),
					sContext, sId };
			m_hmTimings.put(sKey, asHashValue);
			if (m_aTimingStack.size() > 0) {
				this.endTimedEvent(m_aTimingStack
						.get(m_aTimingStack.size() - 1)[0], false);
			}
			m_aTimingStack.add(new String[] { sKey, sContext, sId });
		}
	}

	public void endTimedEvent(String sKey) {
		endTimedEvent(sKey, true);
	}

	/**
	 * With bStartPreviousEvent, the ended event is popped and the one beneath it is popped and
	 * restarted, e.g. stack [A,B]: ending B records B, then restarts A, leaving [A] with a fresh
	 * start time.
	 */
	public void endTimedEvent(String sKey, boolean bStartPreviousEvent) {
		if (this.isDebugEnabled()) {
			if (m_hmTimings.containsKey(sKey)) {
				String[] asHashValue = m_hmTimings.get(sKey);
				m_hmTimings.remove(sKey);
				long currentTime = System.currentTimeMillis();
				// Milliseconds since the start time stored as text when the event began.
				Long elapsedTime = currentTime - Long.valueOf(asHashValue[0]);

				// Disk output takes precedence; timings go into the JSON list only when nothing is
				// written to disk.
				if (isWriteToFileSystem()) {
					m_sbTiming.append("<event ");
					m_sbTiming.append(" elapsedTime=\"" + elapsedTime + "\"");
					m_sbTiming.append(">"
							+ EncodingUtility.xmlencode(asHashValue[1])
							+ "</event>");
				} else if (isJsonLoggingOn()) {
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("description", asHashValue[1]);
					jsonObject.put("elapsedTime", elapsedTime);
					jsonObject.put("startTime", asHashValue[0]);
					jsonObject.put("endTime", Long.toString(currentTime));
					jsonObject.put("id", asHashValue[2]);

					if (m_sbJSONTime.length() > 0) {
						m_sbJSONTime.append(",");
					}
					m_sbJSONTime.append(jsonObject.toString());
				}

			}

			// Only the top of the stack is popped, whatever sKey was given, so callers must end
			// events in reverse order of starting them.
			if (bStartPreviousEvent && m_aTimingStack.size() > 0) {
				m_aTimingStack.pop();
				if (m_aTimingStack.size() > 0) {
					String[] timingInfo = m_aTimingStack.pop();
					this.startTimedEvent(timingInfo[0], timingInfo[1],
							timingInfo[2]);
				}
			}
		}
	}

	/**
	 * Wraps the collected events in a timing element and appends them to timing.xml in both the
	 * action directory and the session directory, then empties the buffer so the next call starts
	 * fresh.
	 */
	public synchronized void writeTimingLog() {
		if (isWriteToFileSystem()) {
			try {
				m_sbTiming.insert(0, "<timing request=\""
						+ EncodingUtility.encodeXMLAttribute(m_sRunLocation)
						+ "\">");
				m_sbTiming.append("</timing>");

				File logFile = new File(m_sRunLocation, "timing.xml");
				logFile.createNewFile();

				String filePath = new StringBuffer().append(m_sRunLocation)
						.append(File.separator).append("timing.xml").toString();
				FileOutputStream fos = new FileOutputStream(filePath, true);

				try {
					fos.write(m_sbTiming.toString().getBytes("UTF-8"));
					fos.flush();
				} finally {
					fos.close();
				}
							
				logFile = new File(m_sRequestRootDirectory, "timing.xml");
				logFile.createNewFile();
				
				filePath = new StringBuffer().append(m_sRequestRootDirectory).append(File.separator).append("timing.xml").toString();
				
				fos = new FileOutputStream(filePath, true);
			
				try {
					fos.write(m_sbTiming.toString().getBytes("UTF-8"));
					fos.flush();
				} finally {
					fos.close();
				}
						
				
				m_sbTiming = new StringBuffer();

			} catch (Exception e) {
				IPFLogger.getInstance().warn(e.getMessage(),
						DebugLogger.class.getName());
			}
		}
	}

	private synchronized void write(String sFileName, byte[] content, Document document) {
		// Counted even when nothing is written to disk, since the JSON comma logic in this method
		// depends on it.
		m_iFileCount++;
		if (isWriteToFileSystem()) {
			String fileName = sFileName;
			String sFullPath = m_sRunLocation + "/" + m_sCurrentDirectory;
			try {

				// Recorded before the file is written, so a logged event does not prove the write
				// succeeded.
				logTime("Logged " + sFullPath + "/" + fileName);

				writeToFile(sFullPath, fileName, content, document);


			} catch (Exception e) {
				IPFLogger.getInstance().warn(e.getMessage(),
						DebugLogger.class.getName());
			}
		}

		if (m_bGenerateJSONLogs) {

			// The counter was reset to 1 and has just been raised, so 2 means the first file in
			// the folder and needs no leading comma.
			if (m_iFileCount > 2) {
				m_jsonLogs.append(",");
			}
			m_jsonLogs.append("{\"id\":\"");
			m_jsonLogs.append(XTSExt.javascriptencode(sFileName
					+ String.valueOf(System.currentTimeMillis())));
			m_jsonLogs.append("\",\"label\":\"");
			m_jsonLogs.append(XTSExt.javascriptencode(sFileName));
			m_jsonLogs.append("\",\"content\" : \"");

			if (document != null) {
				try {
					// Documents are pretty-printed into the JSON content; if that fails the
					// compact asXML form is used instead.
					OutputFormat format = OutputFormat.createPrettyPrint();
					ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
					XMLWriter writer = new XMLWriter(outputStream, format);     						
					writer.write(document);
					writer.flush();
					writer.close();
					m_jsonLogs.append(XTSExt.javascriptencode(new String(outputStream.toByteArray())));
				}
				catch (Exception e) {
				    m_jsonLogs.append(XTSExt.javascriptencode(document.asXML()));	
				}
			}
			else {
				// Raw bytes are decoded with the platform default charset.
				m_jsonLogs.append(XTSExt.javascriptencode(new String(content)));
			}			
			m_jsonLogs.append("\"}");
		}
	}

	/**
	 * Replaces any existing file of the same name; an empty name becomes the current time in
	 * milliseconds, and any failure is reported as a warning rather than thrown.
	 */
	public static void writeToFile(String sPath, String sFileName,
			byte[] content, Document document) {
		try {

			File path = new File(sPath);
			path.mkdirs();

			if (sFileName.length() == 0) {
				sFileName = String.valueOf(System.currentTimeMillis());
			}

			File logFile = new File(path, sFileName);
			if (logFile.exists()) {			
				logFile.delete();
			}

			logFile.createNewFile();
			String filePath = new StringBuffer().append(path).append(
					File.separator).append(sFileName).toString();
			// Opened in append mode, but the file was just deleted and recreated, so the output
			// replaces the old contents.
			FileOutputStream fos = new FileOutputStream(filePath, true);
		
			try {
			if (document != null) {
				OutputFormat format = OutputFormat.createPrettyPrint();
				XMLWriter writer = new XMLWriter(fos, format);     						
				writer.write(document);
				writer.flush();
				writer.close();
			}
			else
			{
				fos.write(content);
				fos.flush();
				fos.close();
			}
			} finally {
				fos.close();
			}
		} catch (Exception e) {
			IPFLogger.getInstance().warn(e.getMessage(),
					DebugLogger.class.getName());
		}
	}

	/**
	 * Only under performance debugging, and only once the request is no longer working or
	 * stillWorking, are the logs removed.
	 */
	public void cleanDebugLogs(String sStatus) {
		if (m_bPerfDebugging) {
			if (!(sStatus.equals("working")) && !(sStatus.equals("stillWorking"))) {
				deleteDebugLogs();
			}
		}
	}

	/**
	 * Deletes the parent of the run location; after createActionDirectory that is the whole
	 * session directory, not just the action folder.
	 */
	public void deleteDebugLogs() {
		try {
			File path = new File(getDebugLocation());
			deleteDir(path.getParentFile());
		} catch (Exception e) {
			IPFLogger.getInstance().warn(e.getMessage(),
					DebugLogger.class.getName());
		}
	}

	/**
	 * Deletes depth-first and stops at the first child that cannot be deleted, returning false and
	 * leaving the rest in place.
	 */
	private static boolean deleteDir(File dir) {
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean bSuccess = deleteDir(new File(dir, children[i]));
				if (!bSuccess) {
					return false;
				}
			}
		}
		return dir.delete();
	}

	
	public boolean hasJsonLogs() {
		return m_jsonLogs.length() > 0;
	}
	
	/**
	 * Closes the JSON tree for return; if timings were collected it first closes the current
	 * folder and adds them as a timing.log entry, then closes every remaining open level.
	 */
	public StringBuilder getLogsAsJSON(BIBusEnvelope busEnvelope) {
		
		if (m_sbJSONTime.length() > 0) {
			m_jsonLogs.append("]}");
			m_jsonArrayLevel--;
			boolean oriValue = m_bGenerateJSONLogs;
			// The flag is forced on so write adds the timing entry to the JSON even if JSON
			// logging was switched off, then restored.
			m_bGenerateJSONLogs = true;
			write("timing.log", ("[" + m_sbJSONTime + "]").getBytes(), null);
			m_bGenerateJSONLogs = oriValue;
		}
		while (m_jsonArrayLevel > 0) {
			m_jsonArrayLevel--;
			m_jsonLogs.append("]}");
		}
		return m_jsonLogs;
	}
	/**
	 * Resets the counters along with the buffers so the next folder and file numbering starts
	 * over; m_jsonArrayLevel is left as getLogsAsJSON set it.
	 */
	public void clearJsonLogs(BIBusEnvelope busEnvelope) {
		m_jsonLogs = new StringBuilder();
		m_sbJSONTime = new StringBuilder();
		m_iFileCount = 1;
		m_iRequestCount = 1;
	}


	// add trace message to a local trace string builder
	public void log (String tracemsg)
	{
		// The request-local copy is kept only when debugging, but the message always goes on to
		// the master trace, which checks its own flag.
		if (isDebugEnabled()) {
			m_sbTrace.append(tracemsg);
		}

		// write trace message out to trace log file
		logTrace(tracemsg);
	}
	
    /**
     * Appends the collected request trace to trace.log in the current run location without
     * clearing the buffer, so a second call writes the same text again.
     */
    public synchronized void writeTraceLog() {
        if (isWriteToFileSystem()) {
        	try {
				File logFile = new File(m_sRunLocation, "trace.log");
				logFile.createNewFile();

				String filePath = new StringBuffer().append(m_sRunLocation)
						.append(File.separator).append("trace.log").toString();
				FileOutputStream fos = new FileOutputStream(filePath, true);

				try {
					fos.write(m_sbTrace.toString().getBytes("UTF-8"));
					fos.flush();
				} finally {
					fos.close();
				}
			}
            catch (Exception e) {
				IPFLogger.getInstance().warn(e.getMessage(),	DebugLogger.class.getName());
			}
        }
    }
    
    public String getTrace() {
    	return m_sbTrace.toString();
    }
    
    /**
     * Creates the root directory and file if needed and opens the file for appending; on any
     * failure the stream stays null, which switches tracing off through isTraceEnabled.
     */
    private static void setupMasterTraceHandler(String fileName) {
		try {
			File path = new File(m_sRootLocation);
			if (!path.exists()) {
				path.mkdirs();
			}
			File logFile = new File(m_sRootLocation, fileName);
			logFile.createNewFile();

			String filePath = new StringBuffer().append(m_sRootLocation)
					.append(File.separator).append(fileName).toString();
			m_masterTraceOutputStream = new FileOutputStream(filePath, true);
		}
		catch (Exception e) {
			m_masterTraceOutputStream = null;
		}
	}

	
	/**
	 * Tracing needs both a flag and an open stream, so a failed or never-run setup disables every
	 * logTrace method.
	 */
	public static boolean isTraceEnabled() {
		return ((m_bMasterTraceLogEnabled || isDebugEnabledForAllUsers()) &&
				 m_masterTraceOutputStream != null);
	}
	
	public static void logTrace (String tracemsg)
	{
		if (isTraceEnabled()) {
			writeToMasterTraceFile(tracemsg);
		}
	}

	public static void logTrace (String tracemsg, int traceType)
	{
		if (isTraceEnabled()) {
			if (traceType == DebugLogger.TRACE_ERROR)
			{
				writeToMasterTraceFile("VIEWER ERROR " + tracemsg);
			}
			else if (traceType == DebugLogger.TRACE_WARNING)
			{
				writeToMasterTraceFile("VIEWER WARNING " + tracemsg);
			}
			else if (traceType == DebugLogger.TRACE_INFO)
			{
				writeToMasterTraceFile("VIEWER INFO " + tracemsg);
			}
			else {
				writeToMasterTraceFile(tracemsg);
			}			
		}
	}
	public static void logTrace (String tracemsg, String appendToString)
	{
		if (isTraceEnabled()) {
			writeToMasterTraceFile(tracemsg + appendToString);
		}
	}
	
	public static void logTrace (String tracemsg, String appendToString, int traceType)
	{
		if (isTraceEnabled()) {
			logTrace(tracemsg + appendToString, traceType);
		}
	}
	
	public static void logTraceDelayedOutput(DelayedOutput delayedOutput) {
		if (isTraceEnabled() && delayedOutput != null) {
			StringBuilder sbDelayedOutputInfo = new StringBuilder("delayedOutput info ");
			sbDelayedOutputInfo.append("object id: "+ Integer.toString(delayedOutput.hashCode()));
			sbDelayedOutputInfo.append(" ");
			sbDelayedOutputInfo.append("key: "+ delayedOutput.getKey());
			sbDelayedOutputInfo.append(" ");
			sbDelayedOutputInfo.append("saving cache info: "+ Boolean.toString(delayedOutput.isGetDelayedOutput()));
			sbDelayedOutputInfo.append(" ");
			sbDelayedOutputInfo.append("status: "+ delayedOutput.getStatus());
			logTrace(sbDelayedOutputInfo.toString());
		}
	}
	
	/**
	 * Builds one trace entry from the stack trace, message, failure detail, fault body, the
	 * exception text and the request envelope, and records thread-lock exceptions as warnings and
	 * the rest as errors.
	 */
	public static void logTraceException(Exception exception, BIBusEnvelope biBusEnvelope) 
	{
		// Stop-execution exceptions are skipped entirely.
		if (isTraceEnabled() && 
				!(exception instanceof NorbeviaViewerExpeditorDispatcherHandler.StopExecutionNorbeviaViewerException)) 
		{
			try 
			{
				StringBuilder sbFault = new StringBuilder(" ");
				try {
					sbFault.append(ExceptionUtils.getStackTrace(exception));
				}
				catch (Exception ex){}
				if (exception.getMessage() != null && exception.getMessage().length()>0) {
					sbFault.append(exception.getMessage());
					sbFault.append(System.getProperty("line.separator"));
				}
				
				if (exception instanceof NorbeviaViewerException) {
					NorbeviaViewerException norbeviaViewerException = (NorbeviaViewerException) exception;
					if (norbeviaViewerException.getFailureDetail() != null && norbeviaViewerException.getFailureDetail().length() > 0) {
						sbFault.append(norbeviaViewerException.getFailureDetail());
						sbFault.append(System.getProperty("line.separator"));
					}
					
					if (norbeviaViewerException.getFaultEnvelope() != null) {
						sbFault.append(norbeviaViewerException.getFaultEnvelope().getBody().asXML());
						sbFault.append(System.getProperty("line.separator"));									
					}
				}
				sbFault.append(exception.toString());
				sbFault.append(System.getProperty("line.separator"));
				if (biBusEnvelope != null) {
					sbFault.append("Initial SOAP envelope");
					sbFault.append(System.getProperty("line.separator"));
					try {
						sbFault.append(biBusEnvelope.getAsString());
					} catch (Exception ex) {							
					}
				}
				if (exception instanceof DelayedOutput.ThreadLockNorbeviaViewerException) {
					logTrace(sbFault.toString(), TRACE_WARNING);
				}
				else {
					logTrace(sbFault.toString(), TRACE_ERROR);
				}
			} catch (Exception ex) {							
			}
		}
	}
	
	
	/**
	 * Prefixes each message with thread id and time in milliseconds and buffers it, flushing only
	 * when the buffer passes 5000 characters.
	 */
	private static synchronized void writeToMasterTraceFile (String tracemsg) {

		try {
			
			long	threadId = Thread.currentThread().getId();			
			m_sbMasterTraceBuffer.append(Long.toString(threadId));
	    	m_sbMasterTraceBuffer.append(" ");
	    	m_sbMasterTraceBuffer.append(Long.toString(System.currentTimeMillis()));
	    	m_sbMasterTraceBuffer.append(" "); 
			m_sbMasterTraceBuffer.append(tracemsg);
			m_sbMasterTraceBuffer.append(System.getProperty("line.separator"));
			if (m_sbMasterTraceBuffer.length() > 5000) {
				m_masterTraceOutputStream.write(m_sbMasterTraceBuffer.toString().getBytes("UTF-8"));
				m_masterTraceOutputStream.flush();

				m_iTraceSizeWritten += m_sbMasterTraceBuffer.length();

				// After about 10,000,000 characters the current file is closed and the next one
				// opens as trace1.log, trace2.log and so on under the root.
				if (m_iTraceSizeWritten > 10000000) {
					m_iTraceSizeWritten = 0;
					m_iTraceFileCount += 1;
					m_masterTraceOutputStream.close();
					setupMasterTraceHandler("trace"+ Integer.toString(m_iTraceFileCount)  + ".log");
				}
				m_sbMasterTraceBuffer.setLength(0);
			}
		}
		// do not report IO exceptions when writing to a trace file
		catch (IOException ioExeption) {}
	}

	/**
	 * Flushes whatever is still buffered and closes the stream; the buffer is not cleared and the
	 * field is not reset.
	 */
	public static void closeTraceOutputStream() {
		try {
			if (m_masterTraceOutputStream != null) {
				m_masterTraceOutputStream.write(m_sbMasterTraceBuffer.toString().getBytes("UTF-8"));
				m_masterTraceOutputStream.flush();
				m_masterTraceOutputStream.close();
			}
		}
		// do not report IO exceptions when writing to a trace file
		catch (IOException e) {}
	}

}
