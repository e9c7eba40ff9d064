package com.norbevia.rap.actions;

import com.norbevia.rap.actions.v5spechelpers.ChangeDisplayPrimaryLayout;
import com.norbevia.rap.actions.v5spechelpers.RapServiceRequestManager;
import com.norbevia.rap.actions.viscoachhelpers.VisCoachModeUtil;
import com.norbevia.rap.controller.IReportActionController;
import com.norbevia.rap.controller.RAPConfigProperties;
import com.norbevia.rap.controller.RAPReport;
import com.norbevia.rap.controller.RAPTimer;
import com.norbevia.viewer.utility.DebugLogger;
import com.ibm.json.java.JSONObject;

/**
 * ActionEnv ============================================================================== Helper class to pass around action
 * environment to methods that will need to modify the report. This class basically holds 'globals' so that once an action
 * instantiates, its IAction.apply() method is called with the environment set up so that anything that needs to modify a report,
 * knows which report it is modifying, and what its action argments are.
 */
public class ActionEnv {
    /**
     * Package-visible so BaseAction.setEnv and setRAPReport can replace the report and arguments
     * in place on an existing env.
     */
    protected RAPReport _rapReport = null;
    protected Arguments _actionArguments = null;
    private IReportActionController _reportActionController=null;
    private RapServiceRequestManager _rapServiceRequestManager=null;

    /**
     * Optional. While it is null, addEventTiming does nothing.
     */
    private RAPTimer m_RAPTimer = null;
    
    private ChangeDisplayPrimaryLayout _changeDisplayPrimaryLayout = null;
    
    /**
     * Constructor
     */
    public ActionEnv() {
        
    }
    /**
     * Constructor
     * @param report
     * @param args
     */
    public ActionEnv(RAPReport report, Arguments args) {        
        _rapReport = report;
        _actionArguments = args;
    }
    
    /**
     * Record the IReportActionController that requested us to do this
     * 
     * @param rac
     */
    public void setReportActionController( IReportActionController rac )
    {
    	this._reportActionController = rac;
    }
    
    /**
     * Returns the IReportActionController instance that requested us to do this
     * 
     * @return
     */
    public IReportActionController getReportActionController()
    {
    	return this._reportActionController;
    }
    
    /**
     * Return the viewer's logger object
     * 
     * @return
     */
    public DebugLogger getViewerLogger()
    {
    	// There is no null check here, so setReportActionController must have been called first.
    	return _reportActionController.getViewerLogger();
    }
    
    /**
     * Get the current locale.  Falls back by default to "en"
     * @return
     */
    public String getLocale ()
    {
    	// With no action arguments at all, "en" is returned without consulting the report's
    	// default locale.
    	String localeVariableValue="en";
    	if (_actionArguments!=null){
    		localeVariableValue=_actionArguments.getArgument("locale");
    		//If the value doesn't exist in the viewer request
    		//fall back to the default locale stored on the RAPReport  - or if that's 
    		//empty or null, fall back to en
    		if ((localeVariableValue==null)||(localeVariableValue.length()==0)) {
    			// The fallback order is request argument, then the report's default locale, then
    			// "en". An empty string counts as missing at each step.
    			String srapLocale = _rapReport.getDefaultLocale();
    			if ((srapLocale!=null)&&(srapLocale.length()!=0)) {
    				localeVariableValue=srapLocale;
        		}
    			else
				{
    				localeVariableValue="en";
				}
    			
    		}
    	} 
		return localeVariableValue;
    }
    
    /**
     * Get the product locale
     * Defaults to en
     * @return
     */
    public String getProductLocale()
    {
    	String productLocale = _rapReport.getProductLocale();
    	// A null or empty product locale both fall back to "en".
    	if (productLocale == null || productLocale.length()==0)
    		productLocale = "en";
    	
    	return productLocale;
    }
    
    /**
     * Set the current RAPTimer object (to store timing information in)
     * 
     * @param timer
     */
    public void setRAPTimer (RAPTimer timer)
    {
    	m_RAPTimer = timer;
    }
    
    /**
     * Add event timing information to the current RAPTimer, if one is set
     * 
     * @param description
     * @param level
     */
    public void addEventTiming(String description, String level)
    {
    	if (m_RAPTimer == null)
    		return;
    	
    	// Wrapper around RAPTimer.addEventTiming to not make the signatures uglier and wordier
    	m_RAPTimer.addEventTiming(description, level);
    }
    
    /**
     * Return an RapServiceRequestManager instance connected to 
     * our NorbeviaServiceInterface (if we have it).
     * 
     * If one was already created or set on this env, return that instead of creating a new one.
     * 
     * @return
     */
    public RapServiceRequestManager getRapServiceRequestManager() {
    	return getRapServiceRequestManager(null);
    }
        
    /**
     * actionOptions only matter on the first call. Once a manager exists, whether created here or
     * set through setRapServiceRequestManager, it is returned and the options are ignored.
     */
    public RapServiceRequestManager getRapServiceRequestManager(JSONObject actionOptions) {
    	if (null==this._rapServiceRequestManager)
    		this._rapServiceRequestManager = new RapServiceRequestManager (_reportActionController,this,actionOptions);
    	
    	return this._rapServiceRequestManager;
    }
    
    /**
     * Set the RapServiceRequestManager instance that requested us to do this
     * 
     * @param rsrm
     */
    public void setRapServiceRequestManager (RapServiceRequestManager rsrm) {
    	this._rapServiceRequestManager = rsrm;
    }
    
    /**
     * Whether or not this env has an NorbeviaServiceInterface to query the server with
     * 
     * @return
     */
    public boolean hasNorbeviaServiceInterface ()
    {
    	// Returns false when no controller is set, as well as when the controller has no service
    	// interface.
    	return _reportActionController!=null && _reportActionController.getNorbeviaServiceInterface() != null;
    }
    
    /**
     * Get the report
     * 
     * @return
     */
    public RAPReport getRAPReport() 
    {
        return _rapReport;
    }
      
    /**
     * Get the action arguments (from the viewer request)
     * @return
     */
    public Arguments getActionArguments()
    {
        return _actionArguments;
    }
    
    /**
     * Get the value of an action argument
     * @return
     */
    public String getActionArg(String arg)
    {
    	// Null when the env has no arguments or the named argument element is absent.
    	String ret = null;
    	if (_actionArguments != null)
    		ret = _actionArguments.getArgument(arg);
        return ret;
    }
    
    public int getViscoachMode() {
    	// Without action arguments the mode stays THREE. With any arguments it comes from
    	// configuration, whatever they contain.
    	int viscoachMode = VisCoachModeUtil.VisCoachMode.THREE.getValue();
    	if (_actionArguments != null) {
    		viscoachMode = RAPConfigProperties.getViscoachMode();
    	} 
    	return viscoachMode;
    }
    
    public ChangeDisplayPrimaryLayout getChangeDisplayPrimaryLayout() {
    	// Created lazily only while the config flag is on, so this returns null if the flag is off
    	// and nothing was created yet. Once created, the same instance is returned even if the
    	// flag later reads off.
    	if (RAPConfigProperties.getChangeDisplayRestorePrimaryLayoutEnabled() && _changeDisplayPrimaryLayout == null){
			_changeDisplayPrimaryLayout = new ChangeDisplayPrimaryLayout();
		} 
		return _changeDisplayPrimaryLayout;
	}
	
	public boolean isSecondarySortDisabledForLists() {
		return RAPConfigProperties.isSecondarySortDisabledForLists();
	}

}
