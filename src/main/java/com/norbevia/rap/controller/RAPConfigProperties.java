/*
 * Holds RAP settings in static fields shared across the class. initialize first restores defaults,
 * then overrides them from the advanced server property set when one is given. Each getter returns
 * whatever the last initialize or setter call left, so callers read these values after initialize
 * has run.
 */
package com.norbevia.rap.controller;

import com.norbevia.viewer.utility.PropertySet;

/**
 * Configuration options used by RAP
 */
public class RAPConfigProperties {

	/**
	 * Modes run from 0 to 3; the default 3 is the same value that the string "true" selects.
	 */
	private static int _viscoachMode = 3;
	private static boolean _changeDisplayRestorePrimaryLayoutEnabled = false;
	private static boolean _bBackwardsCompatibleDrillEnabled = false;
	private static boolean _isZipiEnabled = false;
	private static boolean _isVerboseZipi = false;
	private static boolean _secondarySortDisabledForLists = false;
	private static boolean _bEnableRAPTimer = false;
	

	private static void setDefaultConfigProperties()
	{
		_viscoachMode = 3;
		_changeDisplayRestorePrimaryLayoutEnabled = false;
		_bBackwardsCompatibleDrillEnabled = false;
		_secondarySortDisabledForLists = false;
		_bEnableRAPTimer = false;
		_isZipiEnabled = false;
	}
	
	/**
	 * Matching ignores case: "FALSE" or "0" gives 0, "1" and "2" give themselves, and "True" gives
	 * 3. Null, empty or any other text, such as "yes", leaves the current mode unchanged.
	 */
	public static void setVisCoachFlag(String sViscoachMode){
		if(sViscoachMode != null && !sViscoachMode.isEmpty()){
			if(sViscoachMode.compareToIgnoreCase("false") == 0 || sViscoachMode.compareToIgnoreCase("0") == 0){
				_viscoachMode = 0;
			}else if(sViscoachMode.compareToIgnoreCase("1") == 0){
				_viscoachMode = 1;
			}else if(sViscoachMode.compareToIgnoreCase("2") == 0){
				_viscoachMode = 2;
			}else if(sViscoachMode.compareToIgnoreCase("true") == 0){
				_viscoachMode = 3;
			}
		}
	}
	
    public static int getViscoachMode(){
    	return _viscoachMode;
    }
	
	

	public static void initialize(PropertySet advancedServerPropertySet)
	{
		// Runs before the null check, so calling with null still restores the defaults.
		setDefaultConfigProperties();
		
		if (advancedServerPropertySet != null) {
			if (advancedServerPropertySet.containsKey("enableVisCoach")) {
				setVisCoachFlag(advancedServerPropertySet.getProperty("enableVisCoach"));
			}
			
			if (advancedServerPropertySet.containsKey("VIEWER_CW_BACKWARDS_COMPATIBLE_DRILL")) {
				// Only a value equal to "true", ignoring case, enables drill compatibility; a
				// missing key sets it false.
				setBackwardsCompatibleDrillFlag((advancedServerPropertySet.getProperty("VIEWER_CW_BACKWARDS_COMPATIBLE_DRILL")).compareToIgnoreCase("true") == 0 );
			}else{
				setBackwardsCompatibleDrillFlag(false);
			}
			
			//Set the CW_CHANGE_DISPLAY_RESTORE_PRIMARY_LAYOUT property
			if (advancedServerPropertySet.containsKey("VIEWER_CW_CHANGE_DISPLAY_RESTORE_PRIMARY_LAYOUT"))
			{
				// The key's presence alone enables this, whatever its value, even "false".
				_changeDisplayRestorePrimaryLayoutEnabled = true;
			}
				//Set the RAP TIMER property
			if (advancedServerPropertySet.containsKey("VIEWER_CW_RAP_TIMER"))
			{
				// As above, presence alone turns the timer on; RAPReport creates a RAPTimer only
				// when this is set.
				_bEnableRAPTimer = true;
			}
				
			setSecondarySortDisabledForLists(advancedServerPropertySet.getBoolean("VIEWER_DISABLE_SECONDARY_SORT_FOR_LISTS"));

			setZipiVerbose(advancedServerPropertySet.getBoolean("CWZipiVerboseMode"));
	
		}
	}
	
	public static boolean isVerboseZipi(){
		return _isVerboseZipi;
	}
	
	public static void setZipiVerbose(boolean isVerbose){
		_isVerboseZipi = isVerbose;
	}
	
	public static boolean getChangeDisplayRestorePrimaryLayoutEnabled()
	{
		return _changeDisplayRestorePrimaryLayoutEnabled;
	}
	
	public static void setChangeDisplayRestorePrimaryLayoutEnabled(boolean enabled)
	{
		_changeDisplayRestorePrimaryLayoutEnabled = enabled;
	}
	
	public static void setBackwardsCompatibleDrillFlag(boolean backwardsCompatibleDrillEnabled)
	{
		_bBackwardsCompatibleDrillEnabled = backwardsCompatibleDrillEnabled;
	}
	
	public static boolean isBackwardsCompatibleDrillEnabled()
	{
		return _bBackwardsCompatibleDrillEnabled;
	}
	
	public static boolean isRAPTimerEnabled()
	{
		return _bEnableRAPTimer;
	}

	public static boolean isSecondarySortDisabledForLists() {
		return _secondarySortDisabledForLists;
	}
	
	public static void setSecondarySortDisabledForLists(boolean secondarySortDisabledForLists) {
		_secondarySortDisabledForLists = secondarySortDisabledForLists;
	}
	
	
}
