// Stand-in for the logging library's LogTypedLogger (not served by any registry): a log4j logger that also writes indications.
package com.norbevia.indications;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggerFactory;

/**
 * Indication levels: 50000 fatal, 40000 error, 30000 warn, 20000 info, lower debug. Loggers live in
 * the log4j hierarchy under their own names, so the log4j configuration sets their levels and
 * appenders.
 */
public class LogTypedLogger extends Logger
{
	private static final LoggerFactory FACTORY = new LoggerFactory()
	{
		public Logger makeNewLoggerInstance(String sName)
		{
			return new LogTypedLogger(sName);
		}
	};

	protected LogTypedLogger(String sName)
	{
		super(sName);
	}

	/** The logger of that name; the indication class is the kind it writes and does not change the logger. */
	public static LogTypedLogger getInstance(String sName, Class indicationClass)
	{
		return (LogTypedLogger) LogManager.getLogger(sName, FACTORY);
	}

	public boolean isEnabled(int iLevel)
	{
		return isEnabledFor(toLevel(iLevel));
	}

	public void log(LogIndication indication)
	{
		Level level = toLevel(indication.getLevel());
		if (isEnabledFor(level))
			log(level, indication.toString());
	}

	private static Level toLevel(int iLevel)
	{
		if (iLevel >= Level.FATAL_INT)
			return Level.FATAL;
		if (iLevel >= Level.ERROR_INT)
			return Level.ERROR;
		if (iLevel >= Level.WARN_INT)
			return Level.WARN;
		if (iLevel >= Level.INFO_INT)
			return Level.INFO;
		return Level.DEBUG;
	}
}
