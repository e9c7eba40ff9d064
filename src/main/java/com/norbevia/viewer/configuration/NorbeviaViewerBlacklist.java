package com.norbevia.viewer.configuration;

import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.viewer.model.Capabilities;
import com.norbevia.viewer.model.INorbeviaViewerState;
import com.norbevia.viewer.toolbar.ToolbarFactory;
import com.norbevia.viewer.utility.IPFLogger;
import com.norbevia.viewer.utility.JSONObject;
import com.norbevia.viewer.utility.Protect;
import com.norbevia.viewer.utility.XMLUtility;
import com.norbevia.xts.ext.XTSExt;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;

/* 
   Holds the UI hide, report format and CW role based blacklists of the viewer
*/

public class NorbeviaViewerBlacklist {

	// constants for accessing html ui for CRN viewer
	public final static String CRN_HEADER = "CRN_HEADER";
	public final static String CRN_HEADER_TITLE = "CRN_HEADER_TITLE";
	public final static String CRN_HEADER_OPTIONS = "CRN_HEADER_OPTIONS";
	public final static String CRN_HEADER_OPTIONS_CC = "CRN_HEADER_OPTIONS_CC";
	public final static String CRN_HEADER_OPTIONS_QS = "CRN_HEADER_OPTIONS_QS";
	public final static String CRN_HEADER_OPTIONS_PS = "CRN_HEADER_OPTIONS_PS";
	public final static String CRN_HEADER_OPTIONS_RS = "CRN_HEADER_OPTIONS_RS";

	// constants for accessing watch based URL based Header and Toolbar Properties
	public final static String RV_HEADER = "RV_HEADER";
	public final static String RV_HEADER_TITLE = "RV_HEADER_TITLE";
	public final static String RV_HEADER_AUTHENTICATION = "RV_HEADER_AUTHENTICATION";
	public final static String RV_HEADER_MENU_LOGON = "RV_HEADER_MENU_LOGON";
	public final static String RV_HEADER_MENU_LOGOFF = "RV_HEADER_MENU_LOGOFF";
	public final static String RV_HEADER_MENU = "RV_HEADER_MENU";
	public final static String RV_HEADER_MENU_HOME = "RV_HEADER_MENU_HOME";
	public final static String RV_HEADER_MENU_RETURN = "RV_HEADER_MENU_RETURN";
	public final static String RV_HEADER_MENU_ABOUT = "RV_HEADER_MENU_ABOUT";
	public final static String RV_TOOLBAR_BUTTONS = "RV_TOOLBAR_BUTTONS";

	// constants for accessing sessions based toolbar and history properties
	public final static String RV_TOOLBAR_BUTTONS_DOWNLOAD = "RV_TOOLBAR_BUTTONS_DOWNLOAD";
	public final static String RV_TOOLBAR_BUTTONS_SEND = "RV_TOOLBAR_BUTTONS_SEND";
	public final static String RV_TOOLBAR_BUTTONS_RUN = "RV_TOOLBAR_BUTTONS_RUN";
	public final static String RV_TOOLBAR_BUTTONS_DRILLUP = "RV_TOOLBAR_BUTTONS_DRILLUP";
	public final static String RV_TOOLBAR_BUTTONS_DRILLDOWN = "RV_TOOLBAR_BUTTONS_DRILLDOWN";
	public final static String RV_TOOLBAR_BUTTONS_GOTO = "RV_TOOLBAR_BUTTONS_GOTO";
	public final static String RV_TOOLBAR_BUTTONS_GOTO_RELATED_LINKS = "RV_TOOLBAR_BUTTONS_GOTO_RELATED_LINKS";
	public final static String RV_TOOLBAR_BUTTONS_HTML = "RV_TOOLBAR_BUTTONS_HTML";
	public final static String RV_TOOLBAR_BUTTONS_PDF = "RV_TOOLBAR_BUTTONS_PDF";
	public final static String RV_TOOLBAR_BUTTONS_XML = "RV_TOOLBAR_BUTTONS_XML";
	public final static String RV_TOOLBAR_BUTTONS_XLS = "RV_TOOLBAR_BUTTONS_XLS";
	public final static String RV_TOOLBAR_BUTTONS_XLS_SINGLEXLS = "RV_TOOLBAR_BUTTONS_XLS_SINGLEXLS";
	public final static String RV_TOOLBAR_BUTTONS_XLS_XLS = "RV_TOOLBAR_BUTTONS_XLS_XLS";
	public final static String RV_TOOLBAR_BUTTONS_XLS_XLWA = "RV_TOOLBAR_BUTTONS_XLS_XLWA";
	public final static String RV_TOOLBAR_BUTTONS_XLS_SPREADSHEETML = "RV_TOOLBAR_BUTTONS_XLS_SPREADSHEETML";
	public final static String RV_TOOLBAR_BUTTONS_XLS_SPREADSHEETML_DATA = "RV_TOOLBAR_BUTTONS_XLS_SPREADSHEETML_DATA";
	public final static String RV_TOOLBAR_BUTTONS_XLS_CSV = "RV_TOOLBAR_BUTTONS_XLS_CSV";
	public final static String RV_TOOLBAR_BUTTONS_SAVE = "RV_TOOLBAR_BUTTONS_SAVE";
	public final static String RV_TOOLBAR_BUTTONS_SAVEAS = "RV_TOOLBAR_BUTTONS_SAVEAS";
	public final static String RV_TOOLBAR_BUTTONS_REPORT_VIEW_SAVE = "RV_TOOLBAR_BUTTONS_REPORTVIEWSAVE";
	public final static String RV_TOOLBAR_BUTTONS_HISTORY = "RV_TOOLBAR_BUTTONS_HISTORY";
	public final static String RV_TOOLBAR_BUTTONS_FORMATS = "RV_TOOLBAR_BUTTONS_FORMATS";

	// constants for accessing sessions based history properties
	public final static String RV_TOOLBAR_BUTTONS_KEEP_THIS_VERSION = "RV_TOOLBAR_BUTTONS_KEEP_THIS_VERSION";
	public final static String RV_TOOLBAR_BUTTONS_ADD_THIS_REPORT = "RV_TOOLBAR_BUTTONS_ADD_THIS_REPORT";
	public final static String RV_TOOLBAR_BUTTONS_ADD_TO_MY_FOLDERS = "RV_TOOLBAR_BUTTONS_ADD_TO_MY_FOLDERS";
	public final static String RV_TOOLBAR_BUTTONS_ADD_TO_MY_BOOKMARKS = "RV_TOOLBAR_BUTTONS_ADD_TO_MY_BOOKMARKS";
	public final static String RV_TOOLBAR_BUTTONS_WATCH_NEW_VERSIONS = "RV_TOOLBAR_BUTTONS_WATCH_NEW_VERSIONS";
	public final static String RV_TOOLBAR_BUTTONS_ALERT_ABOUT_NEW_VERSIONS = "RV_TOOLBAR_BUTTONS_ALERT_ABOUT_NEW_VERSIONS";
	public final static String RV_TOOLBAR_BUTTONS_ALERT_USING_NEW_WATCH_RULE = "RV_TOOLBAR_BUTTONS_ALERT_USING_NEW_WATCH_RULE";
	public final static String RV_TOOLBAR_BUTTONS_RULES = "RV_TOOLBAR_BUTTONS_RULES";
	public final static String RV_TOOLBAR_BUTTONS_RULES_MODIFY = "RV_TOOLBAR_BUTTONS_RULES_MODIFY";
	public final static String RV_TOOLBAR_BUTTONS_RULES_DELETE = "RV_TOOLBAR_BUTTONS_RULES_DELETE";

	// context Menu
	public final static String RV_CONTEXT_MENU = "RV_CONTEXT_MENU";
	public final static String RV_CONTEXT_MENU_DOWNLOAD_CHART = "RV_CONTEXT_MENU_DOWNLOAD_CHART";
	public final static String RV_CONTEXT_MENU_DRILL_DOWN = "RV_CONTEXT_MENU_DRILL_DOWN";
	public final static String RV_CONTEXT_MENU_DRILL_UP = "RV_CONTEXT_MENU_DRILL_UP";
	public final static String RV_CONTEXT_MENU_GOTO = "RV_CONTEXT_MENU_GOTO";
	public final static String RV_CONTEXT_MENU_GOTO_RELATED_LINKS = "RV_CONTEXT_MENU_GOTO_RELATED_LINKS";
	public final static String RV_CONTEXT_MENU_ALERT_USING_NEW_WATCH_RULE = "RV_CONTEXT_MENU_ALERT_USING_NEW_WATCH_RULE";
	public final static String RV_CONTEXT_MENU_CALCULATION = "RV_CONTEXT_MENU_CALCULATION";

	// email
	public final static String RV_TOOLBAR_BUTTONS_EMAIL = "RV_TOOLBAR_BUTTONS_EMAIL";
	public final static String CC_RUN_OPTIONS_EMAIL_ATTACHMENT = "CC_RUN_OPTIONS_email_attachment";

	// files
	private final static String CW_ROLE_OVERRIDE_PATH = "../templates/ps/portal/bux-userRoleOverride.xml";

	// user groups that can be named in the show attribute of a ui hide setting
	private final static String SHOW_ADMINISTRATORS = "Administrators";
	private final static String SHOW_QSUSERS = "QSUsers";
	private final static String SHOW_RSUSERS = "RSUsers";
	private final static String SHOW_CONSUMERS = "Consumers";
	private final static String SHOW_ANONYMOUS = "Anonymous";

	// formats from XML & url
	private static final String[] m_asFormats = new String[] { "HTML", "PDF",
			"spreadsheetML", "XLWA", "singleXLS", "XLS", "CSV", "XML" };

	// private member variables

	// Black Lists
	private static HashMap m_hmURLBasedBlackList = new HashMap();
	private static HashMap m_hmUIBlackList = new HashMap();
	private static HashMap m_hmFormatList = new HashMap();

	// CW Roles Blacklist, including the CW menu item blacklist
	private static HashMap<String, CWMenuItem> m_hmCWMenuItemBlacklist = new HashMap();

	// CAF setting, passed on to the format blacklist check
	private static boolean m_bCafAction = true;

	// current session
	private INorbeviaViewerState m_state = null;
	private String m_sBrowser = "";
	private boolean m_bIsNamed = false;
	private boolean m_bInitializedWithSessionInfo = false;

	// URL based blacklist is on when the ui session param or ui.hide is set
	private boolean m_bURLBlackList = false;

	// group info for current session
	private String[] m_asSessionUIG = new String[] {};

	// constructors
	public NorbeviaViewerBlacklist(INorbeviaViewerState state, String sBrowser) {
		m_state = state;
		m_sBrowser = sBrowser;

		if (state != null) {
			m_bURLBlackList = (state.getSessionManager().getSessionParam("ui")
					.length() > 0 || state.getFormFieldAsString("ui.hide")
					.length() > 0) ? true : false;
		}
	}

	// -----------------------------------------------------------------------------------------------------------------------
	// init CW Roles Blacklist
	// -----------------------------------------------------------------------------------------------------------------------

	public static void clearCWRolesBlacklist() {
		m_hmCWMenuItemBlacklist.clear();
	}

	/**
	 * Fills the CW roles blacklist from the bux toolbar specs and the user
	 * role override file
	 */
	public static void initCWRolesBlacklist() {
		// get the toolbar specs
		updateCWRolesBlacklist(ToolbarFactory.getToolbarSpec("buxToolbar"));
		updateCWRolesBlacklist(ToolbarFactory.getToolbarSpec("buxContextMenu"));
		updateCWRolesBlacklist(ToolbarFactory
				.getToolbarSpec("buxSavedOutputContextMenu"));
		updateCWRolesBlacklist(ToolbarFactory
				.getToolbarSpec("buxSavedOutputToolbar"));

		try {
			String sPath = CCLConfigurationFactory.getInstance()
					.resolveEffectivePath(CW_ROLE_OVERRIDE_PATH);
			Document overrideSpec = XMLUtility.createXMLDocument(new File(
					sPath));
			updateCWRolesBlacklist(overrideSpec.getRootElement());
		} catch (Exception e) {
			IPFLogger.getInstance().error(
					"Caught exception in constructor of ToolbarFactory: "
							+ e.toString(), "NorbeviaViewerBlacklist");
		}
	}

	public static void updateCWRolesBlacklist(Element spec) {
		if (spec != null) {
			List<Element> menuItems = com.norbevia.rap.utility.XMLUtility.selectNodes(spec,
					".//item[./hide]");

			for (Iterator<Element> it = menuItems.iterator(); it.hasNext();) {
				Element item = it.next();
				String itemName = item.elementText("name");
				String itemHideUserRole = item.elementText("hide");
				m_hmCWMenuItemBlacklist.put(itemName, new CWMenuItem(
						itemHideUserRole));
			}
		}
	}

	public boolean isBlacklistedForCWRole(String itemName) {
		CWMenuItem menuItem = m_hmCWMenuItemBlacklist.get(itemName);
		if (menuItem != null) {
			if ("mobile".equals(m_state.getFormFieldAsString("container"))) {
				// the mobile container always uses the "mobile" role
				return menuItem.isBlacklisted("mobile");
			} else {
				String cwRole = m_state.getFormFieldAsString("cv.buxCurrentUserRole");
				return menuItem.isBlacklisted(cwRole);
			}
		} else {
			return false;
		}
	}

	/**
	 * Collects the generic blacklist information, no session specific
	 * information is used here.
	 * 
	 * @param systemElement
	 *            - the xml element containing the ui hide and report format
	 *            settings
	 */
	public static void initViewerBlacklist(Element systemElement) {
		// get the caf setting
		if (!"true".equals(Protect.cafaction("get_configsignedreporturls",
				"false"))) {
			m_bCafAction = false;
		}

		// add the static Black Lists if not already created
		if (m_hmURLBasedBlackList.isEmpty()) {
			m_hmURLBasedBlackList.put(CRN_HEADER, "h1");
			m_hmURLBasedBlackList.put(CRN_HEADER_TITLE, "t1");
			m_hmURLBasedBlackList.put(CRN_HEADER_OPTIONS, "m1");

			m_hmURLBasedBlackList.put(RV_HEADER, "h2");
			m_hmURLBasedBlackList.put(RV_HEADER_AUTHENTICATION, "t2");
			m_hmURLBasedBlackList.put(RV_HEADER_MENU, "m2");
			m_hmURLBasedBlackList.put(RV_TOOLBAR_BUTTONS, "h4");
		}

		if (systemElement != null) {
			List elementList = systemElement.elements();
			int iIndex = 0, iCount = elementList.size();
			Element currentElement = null;
			String sNameAttribute = null;

			// only the ui hide and report format settings are handled,
			// other child elements are ignored

			while (iIndex < iCount) {
				currentElement = (Element) elementList.get(iIndex);
				sNameAttribute = currentElement.attributeValue("name");

				if ("ui_hide".equals(sNameAttribute)) {
					NorbeviaViewerBlacklist.initSystemUIHide(currentElement);
				} else if ("reportFormats".equals(sNameAttribute)) {
					NorbeviaViewerBlacklist.initSystemFormatList(currentElement);
				}

				iIndex++;
			}
		}
	}

	private static void initSystemUIHide(Element hideElement) {
		List uiHideList = hideElement.elements();
		String sElementName = null;
		String sShowAttribute = null;
		Element currentElement = null;
		Attribute showAttribute = null;
		int iHideIndex = 0, iUIHideCount = uiHideList.size();

		while (iHideIndex < iUIHideCount) {
			currentElement = (Element) uiHideList.get(iHideIndex);
			sElementName = currentElement.getName().toUpperCase();
			sShowAttribute = "";

			showAttribute = currentElement.attribute("show");
			if (showAttribute != null) {
				sShowAttribute = showAttribute.getStringValue();
			}

			m_hmUIBlackList.put(sElementName, sShowAttribute);

			++iHideIndex;
		}
	}

	private static void initSystemFormatList(Element reportFormats) {
		List formatList = reportFormats.elements();
		Element currentElement = null;
		Attribute formatAttribute = null;
		String sFormatID = null;
		String sHashKey = null;
		int iFormatIndex = 0, iIndex = 0, iFormatCount = formatList.size();

		// first pass get the listed formats
		while (iFormatIndex < iFormatCount) {
			currentElement = (Element) formatList.get(iFormatIndex);
			sFormatID = "";

			formatAttribute = currentElement.attribute("id");
			if (formatAttribute != null) {
				sFormatID = formatAttribute.getStringValue();
			}

			sHashKey = getKeyFromFormat(sFormatID);

			if (sHashKey.length() > 0) {
				m_hmFormatList.put(sHashKey, new SystemReportFormat(
						currentElement));
			}

			++iFormatIndex;
		}

		// second pass get the unlisted formats
		int iFormatsLength = m_asFormats.length;
		while (iIndex < iFormatsLength) {
			sHashKey = NorbeviaViewerBlacklist.getKeyFromFormat(m_asFormats[iIndex]);
			if (m_hmFormatList.get(sHashKey) == null) {
				m_hmFormatList.put(sHashKey, new SystemReportFormat());
			}
			++iIndex;
		}
	}

	/**
	 * Initializes the session specific helper variables: the session user
	 * interface groups and whether the passport is a named one.
	 * 
	 */
	private void initSessionHelperVariables() {
		if (m_state == null) {
			return;
		}

		String sSessionUIG = m_state.getSessionManager()
				.getSessionParam("uig");
		if (sSessionUIG.length() > 0) {
			m_asSessionUIG = sSessionUIG.split(" ");
		}

		m_bIsNamed = (m_state.getCAMPassport().getId()
				.substring(2, 3).compareTo("1") == 0) ? true : false;
	}

	/**
	 * returns true if the given element is blacklisted
	 * 
	 * @param sItem
	 *            - string that can be a watch url blacklist or a ui hide
	 *            setting or a format
	 */
	public boolean isBlacklisted(String sItem) {
		String sShowAttribute = null;

		// check the UI blacklist
		if (!m_hmUIBlackList.isEmpty()) {
			sShowAttribute = (String) m_hmUIBlackList.get(sItem.toUpperCase());
			if (sShowAttribute != null) {
				if (sShowAttribute.length() == 0) {
					return true;
				} else {
					if (isBlacklistedForUser(sShowAttribute)) {
						return true;
					}
				}
			}
		}

		// check the Format blacklist
		if (!m_hmFormatList.isEmpty()) {
			SystemReportFormat systemReportFormat = (SystemReportFormat) m_hmFormatList
					.get(sItem);
			if (systemReportFormat != null) {
				if (systemReportFormat.isBlacklisted(m_sBrowser,
						m_bCafAction)) {
					return true;
				}
			}
		}

		// if URL based blacklisting is turned on we want to check now
		if (m_bURLBlackList) {
			return isItemURLBlackLised(sItem.toUpperCase());
		}

		return false;
	}

	/**
	 * Checks the show attribute against the capabilities and groups of the
	 * current session
	 * 
	 * @param - sShowAttribute the show attribute for a given key
	 */
	private boolean isBlacklistedForUser(String sShowAttribute) {
		if (m_state == null) {
			return true;
		}
		if (!m_bInitializedWithSessionInfo) {
			// this will init any session specific helper variables
			initSessionHelperVariables();

			m_bInitializedWithSessionInfo = true;
		}

		Capabilities cvCapabilities = m_state.getCapabilities();

		// check for admin
		if (sShowAttribute.indexOf(SHOW_ADMINISTRATORS) != -1) {
			if (cvCapabilities.hasCapability("canUseAdministrationPortal")) {
				return false;
			}
		}

		// check for query studio
		if (sShowAttribute.indexOf(SHOW_QSUSERS) != -1) {
			if (cvCapabilities.hasCapability("canUseQueryStudio")
					&& cvCapabilities
							.hasCapability("canUseQueryStudioFileManagement")) {
				return false;
			}
		}

		// check for report studio
		if (sShowAttribute.indexOf(SHOW_RSUSERS) != -1) {
			if (cvCapabilities.hasCapability("canUseReportStudio")
					&& cvCapabilities
							.hasCapability("canUseReportStudioFileManagement")) {
				return false;
			}
		}

		// check for consumer
		if (sShowAttribute.indexOf(SHOW_CONSUMERS) != -1) {
			if (m_bIsNamed) {
				return false;
			}
		}

		// check for anonymous access only
		if (sShowAttribute.indexOf(SHOW_ANONYMOUS) != -1) {
			if (!m_bIsNamed) {
				return false;
			}
		}

		int iIndex = 0, iSessionUIGLen = m_asSessionUIG.length;
		while (iIndex < iSessionUIGLen) {
			// check the user interface groups of the session
			if (m_asSessionUIG[iIndex] != null
					&& m_asSessionUIG[iIndex].length() > 0) {
				if (sShowAttribute.indexOf(m_asSessionUIG[iIndex]) != -1) {
					return false;
				}
			}

			++iIndex;
		}

		return true;
	}

	/**
	 * checks the URL based blacklist settings
	 * 
	 * @param - sItem the key into the blacklist hashmap
	 */
	private boolean isItemURLBlackLised(String sItem) {
		// check the URL based blacklist, must be initialized with session info
		String sUISessionParamKey = (String) m_hmURLBasedBlackList.get(sItem);
		String sUISessionParam = m_state.getSessionManager().getSessionParam(
				"ui");

		if (sUISessionParamKey != null
				&& sUISessionParam.indexOf(sUISessionParamKey) != -1) {
			return true;
		}

		if (RV_TOOLBAR_BUTTONS.equals(sItem)
				&& sUISessionParam.indexOf("m4") != -1) {
			return true;
		}

		// check the ui.hide setting as well
		if (m_state.getFormFieldAsString("ui.hide").length() > 0) {
			String sUIHide = m_state
					.getFormFieldAsString("ui.hide").toUpperCase();

			if (sUIHide.indexOf(' ') == -1) {
				return sUIHide.equals(sItem) ? true : false;
			} else {
				return (sUIHide.indexOf(sItem + " ") != -1 || sUIHide
						.endsWith(sItem)) ? true : false;
			}
		} else {
			return false;
		}
	}

	/**
	 * returns true if the given format is downloadable
	 * 
	 * @param - sFormat the out format
	 */
	public boolean isDownloadable(String sFormat) {
		// resolve the format to it's ui hide member
		String sFormatKey = getKeyFromFormat(sFormat);

		SystemReportFormat systemFormat = (SystemReportFormat) m_hmFormatList
				.get(sFormatKey);

		if (systemFormat != null) {
			return systemFormat.isDownloadable();
		} else {
			return false;
		}
	}

	public static String getKeyFromFormat(String sFormat) {
		String sKey = "";

		if ("HTML".equals(sFormat)) {
			sKey = RV_TOOLBAR_BUTTONS_HTML;
		} else if ("PDF".equals(sFormat)) {
			sKey = RV_TOOLBAR_BUTTONS_PDF;
		} else if ("spreadsheetML".equals(sFormat)) {
			sKey = RV_TOOLBAR_BUTTONS_XLS_SPREADSHEETML;
		} else if ("xlsxData".equals(sFormat)) {
			sKey = RV_TOOLBAR_BUTTONS_XLS_SPREADSHEETML_DATA;
		} else if ("XLWA".equals(sFormat)) {
			sKey = RV_TOOLBAR_BUTTONS_XLS_XLWA;
		} else if ("singleXLS".equals(sFormat)) {
			sKey = RV_TOOLBAR_BUTTONS_XLS_SINGLEXLS;
		} else if ("XLS".equals(sFormat)) {
			sKey = RV_TOOLBAR_BUTTONS_XLS_XLS;
		} else if ("CSV".equals(sFormat)) {
			sKey = RV_TOOLBAR_BUTTONS_XLS_CSV;
		} else if ("XML".equals(sFormat)) {
			sKey = RV_TOOLBAR_BUTTONS_XML;
		}

		return sKey;
	}

	/**
	 * Adds the UI hide items as the UIBlacklist member of the given JSON object
	 * 
	 * @param - the JSON object to add the member to
	 */
	public void genJSONBlacklistMember(JSONObject jsonObject) {
		jsonObject.addMember("UIBlacklist", genJSONBlacklist(), false, false);
	}

	/**
	 * returns the blacklisted ui hide items as a space separated string
	 * 
	 */
	public String genJSONBlacklist() {
		StringBuffer sBlacklist = new StringBuffer(" ");

		writeBlackList(m_hmURLBasedBlackList.keySet().iterator(), sBlacklist);
		writeBlackList(m_hmUIBlackList.keySet().iterator(), sBlacklist);
		writeBlackList(m_hmFormatList.keySet().iterator(), sBlacklist);

		if (m_state != null) {
			// add the ui.hide items from the URL
			if (m_state.getFormFieldAsString("ui.hide").length() > 0) {
				int iIndex = 0;
				String[] uiHideKeys = m_state.getFormFieldAsString("ui.hide").split(" ");

				while (iIndex < uiHideKeys.length) {
					if (isBlacklisted(uiHideKeys[iIndex])) {
						sBlacklist.append(' ').append(
								XTSExt.javascriptencode(uiHideKeys[iIndex]))
								.append(' ');
					}
					++iIndex;
				}
			}

			// add the toolbar based items
			if ("true".equals(m_state.getFormFieldAsString("bux"))) {
				m_state.getFormFieldAsString("cv.buxCurrentUserRole");
				for (Iterator<String> it = m_hmCWMenuItemBlacklist.keySet().iterator(); it
						.hasNext();) {
					String sKey = it.next();
					if (isBlacklistedForCWRole(sKey)) {
						sBlacklist.append(' ').append(sKey).append(' ');
					}
				}
			}
		}

		addNoneBuxUIHide(sBlacklist);
		sBlacklist.append(" ");

		return sBlacklist.toString();
	}

	private void addNoneBuxUIHide(StringBuffer sBlacklist) {
		if (m_state != null) {
			String action = m_state.getAction();
			if ("view".equals(action)) {
				boolean bux = "true".equals(m_state.getFormFieldAsString("bux"));
				if (bux) {
					sBlacklist.append(' ')
							.append(XTSExt.javascriptencode(RV_CONTEXT_MENU_CALCULATION))
							.append(' ');
				}
			}
		}
	}

	/**
	 * writes all blacklisted keys to the given buffer
	 * 
	 * @param - it the iterator over the keys of a blacklist
	 * @param - the buffer to write the items to
	 */
	private void writeBlackList(Iterator it, StringBuffer sBlacklist) {
		String sKey;
		while (it.hasNext()) {
			sKey = (String) it.next();
			if (isBlacklisted(sKey)) {
				sBlacklist.append(' ').append(sKey).append(' ');
			}
		}
	}

	/* utility reset resets the UI Blacklist of this class */
	protected static void resetUIBlackList() {
		m_hmURLBasedBlackList.clear();
		m_hmFormatList.clear();
		m_hmUIBlackList.clear();
	}
}
