/*
 * Maps a string or integer setting to one of four coach modes, each carrying an int value from 0
 * to 3; both parsers fall back to THREE for input they do not recognise.
 */
package com.norbevia.rap.actions.viscoachhelpers;

public class VisCoachModeUtil 
{
	// Visualization Coach Modes
	public enum VisCoachMode {
		THREE(3), TWO(2), ONE(1), DISABLED(0);
		
		int value;
		
		public int getValue() {
			return value;
		}
		
		VisCoachMode(int inputValue) {
			value = inputValue;
		}
	};
	
	// Convert from String to VisCoachMode
	public static VisCoachMode getVisCoachMode(String inputValue) {
		// THREE is the default, so "3", "TRUE" and unknown text such as "yes" all give THREE; a
		// null input throws NullPointerException at the first equals call.
		VisCoachMode mode = VisCoachMode.THREE;		
		
		if(inputValue.equals("3") || inputValue.equalsIgnoreCase("true") )
		{
			mode = VisCoachMode.THREE;
		}
		else if(inputValue.equals("2"))
		{
			mode = VisCoachMode.TWO;
		}
		else if(inputValue.equals("1"))
		{
			mode = VisCoachMode.ONE;
		}
		else if(inputValue.equals("0") || inputValue.equalsIgnoreCase("false"))
		{
			mode = VisCoachMode.DISABLED;
		}
		
		return mode;		
	}
	
	// Convert from int to VisCoachMode
	public static VisCoachMode getVisCoachMode(int inputValue) {
		
		// Linear search by value: 2 returns TWO, while 7 matches nothing and falls through to
		// THREE.
		for (VisCoachMode mode : VisCoachMode.values()) {
	        if (mode.getValue() == inputValue)
	            return mode;
	    }
		
		return VisCoachMode.THREE ;
	}
}
