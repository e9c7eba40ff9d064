// Stand-in for the chart recommendation library's ILogger (not served by any registry): the logger the recommender writes to.
package com.ibm.aurora.rare.logging;

public interface ILogger
{
	void beginSection(Object message);

	void endSection(Object message);

	void debug(Object message);

	void debug(Object message, Throwable t);

	void info(Object message);

	void info(Object message, Throwable t);

	void warn(Object message);

	void warn(Object message, Throwable t);

	void error(Object message);

	void error(Object message, Throwable t);

	void log(ELogLevel level, Object message);

	void log(ELogLevel level, Object message, Throwable t);

	ELogLevel getLevel();

	boolean isEnabledFor(ELogLevel level);

	boolean isDebugEnabled();

	boolean isInfoEnabled();

	boolean isWarnEnabled();

	boolean isErrorEnabled();
}
