/*
 * Adapts the RARE engine's ILogger interface onto the application's typed trace logger named
 * "Trace.VIEWER.VISCOACH". Message calls pass straight through. log(level, ...) and the level
 * queries translate between log4j Level and ELogLevel with two converters; each maps DEBUG, INFO,
 * WARN and ERROR one to one and sends anything else to OFF.
 */
package com.norbevia.rap.actions.viscoachhelpers;

import com.norbevia.indications.LogTraceIndication;
import com.norbevia.indications.LogTypedLogger;
import com.ibm.aurora.rare.logging.ELogLevel;
import com.ibm.aurora.rare.logging.ILogger;

import org.apache.log4j.Level;

public class VisCoachLogger implements ILogger
{
	private LogTypedLogger _logger = null;

	public VisCoachLogger()
	{
		_logger = LogTypedLogger.getInstance( "Trace.VIEWER.VISCOACH", LogTraceIndication.class);
	}
	
	/**
	 * Section markers are written as info messages with a prefix, so they appear only when info
	 * logging is on.
	 */
	public void beginSection(Object message) 
	{
		_logger.info( "Begin section: " + message );
	}

	public void endSection(Object message) 
	{
		_logger.info( "End section: " + message );
	}

	public void debug(Object message) 
	{
		_logger.debug(message);		
	}
	
	public void debug(Object message, Throwable t) 
	{
		_logger.debug( message, t );		
	}
	
	public void error(Object message) 
	{
		_logger.error( message );		
	}
	
	public void error(Object message, Throwable t) 
	{
		_logger.error( message, t );		
	}
	
	public ELogLevel getLevel() 
	{
		// A logger level outside the four mapped ones, such as TRACE or FATAL, is reported as OFF.
		return convertIPFToRARELevel( _logger.getLevel() );
	}

	public void info(Object message) 
	{
		_logger.info( message );		
	}
	
	public void info(Object message, Throwable t) 
	{
		_logger.info( message, t );		
	}
	
	public boolean isDebugEnabled() 
	{
		return isEnabledFor( ELogLevel.DEBUG );
	}
	
	/**
	 * The level is read on every call, so runtime level changes apply at once; the result follows
	 * ELogLevel's declaration order, since enum compareTo compares ordinals.
	 */
	public boolean isEnabledFor(ELogLevel level) 
	{
		return convertIPFToRARELevel( _logger.getLevel()).compareTo(level) >= 0 ;
	}
	
	public boolean isErrorEnabled() 
	{
		return isEnabledFor( ELogLevel.ERROR );
	}
	
	public boolean isInfoEnabled() 
	{
		return isEnabledFor( ELogLevel.INFO );
	}
	
	public boolean isWarnEnabled() 
	{
		return isEnabledFor( ELogLevel.WARN );
	}

	public void log(ELogLevel level, Object message) 
	{
		_logger.log( convertRAREToIPFLevel( level ), message );		
	}
	public void log(ELogLevel level, Object message, Throwable t) 
	{
		_logger.log( convertRAREToIPFLevel( level ), message , t );		
	}

	public void warn(Object message) 
	{
		_logger.warn( message );		
	}
	
	public void warn(Object message, Throwable t) 
	{
		_logger.warn( message , t );		
	}

	/**
	 * Compares by reference against log4j's Level constants; any other level, including a null
	 * one, maps to OFF.
	 */
	private ELogLevel convertIPFToRARELevel(Level ipfLeveL)
	{
		if( ipfLeveL == Level.DEBUG )
			return ELogLevel.DEBUG;
		if( ipfLeveL == Level.INFO )
			return ELogLevel.INFO;
		if( ipfLeveL == Level.WARN )
			return ELogLevel.WARN;
		if( ipfLeveL == Level.ERROR )
			return ELogLevel.ERROR;		
		return ELogLevel.OFF;
	}

	/**
	 * A RARE level outside the four, such as OFF, makes log() write at log4j's OFF level.
	 */
	private Level convertRAREToIPFLevel(ELogLevel rareLeveL)
	{
		if( rareLeveL == ELogLevel.DEBUG )
			return Level.DEBUG;
		if( rareLeveL == ELogLevel.INFO )
			return Level.INFO;
		if( rareLeveL == ELogLevel.WARN )
			return Level.WARN;
		if( rareLeveL == ELogLevel.ERROR )
			return Level.ERROR;		
		return Level.OFF;
	}
}
