// Stand-in for the chart recommendation library's ELogLevel (not served by any registry): log levels, from none to the most detailed.
package com.ibm.aurora.rare.logging;

public enum ELogLevel
{
	OFF, ERROR, WARN, INFO, DEBUG
}
