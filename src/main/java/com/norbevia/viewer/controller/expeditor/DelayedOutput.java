/*
 * Holds the outcome of one keyed request: the response or exception, the handler state, a status
 * string and a life-cycle counter. Threads that save or fetch the output take the fair lock with
 * lock(true) or lock(false) and give it back with unlock(). The flag passed to lock records which
 * kind of holder owns it until unlock clears it. The cleanup thread calls shouldCleanup() on each
 * pass, which counts the life cycle down, and resetLifeCycle() or incrementLifeCycle() push
 * removal back.
 */
package com.norbevia.viewer.controller.expeditor;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.viewer.action.INorbeviaViewerActionResponse;
import com.norbevia.viewer.controller.NorbeviaViewerDispatcherHandler;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.NorbeviaViewerDispatcherHandlerState;
import com.norbevia.viewer.utility.DebugLogger;
import com.norbevia.viewer.utility.EncodingUtility;
import com.norbevia.viewer.utility.MessageManager;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

public class DelayedOutput
{

    /**
     * Status values are compared with equals(), so a string passed to setStatus that matches none
     * of these makes every is...() check return false.
     */
    static public String STATUS_NEW         = "new";
	static public String STATUS_COMPLETE    = "complete";
	static public String STATUS_WORKING     = "working";
	static public String STATUS_CANCELLED   = "cancelled";
	static public String STATUS_CANCEL_THREAD  = "cancelThread";
	

	private NorbeviaViewerDispatcherHandlerState _norbeviaViewerState = null;
    private INorbeviaViewerActionResponse _actionResponse = null;
    private NorbeviaViewerException _exception = null;

	private String _status                      = STATUS_NEW;
	/**
	 * True while the current holder took the lock with lock(true); unlock resets it to false, so
	 * an unlocked object reports as a fetch, not a save.
	 */
	private AtomicBoolean  _savingDelayedOutput = new AtomicBoolean(false);
	private String _key                         = null; //used for tracking and debugging
	/**
	 * Number of cleanup passes left before removal; resetLifeCycle replaces the whole
	 * AtomicInteger rather than updating it.
	 */
	private AtomicInteger _lifeCycle            = null;
	private String _traceInfo                   = null;
	/**
	 * Set once a lock attempt fails; nothing in this class sets it back to false.
	 */
	private boolean _tryLockTimeExpired         = false;

	/**
	 * Fair lock: when it is freed, the longest-waiting thread in lock() gets it first.
	 */
	private ReentrantLock _lock                 = new ReentrantLock(true);
	
	public DelayedOutput(String key)
	{
		_key = key;
		_traceInfo = "object id: "+Integer.toString(this.hashCode())+" key: "+key;
		// Reads the configured life cycle now, so a config change only affects objects created or
		// reset later.
		resetLifeCycle();
	}
	
	public int getLifeCycle()
	{
		return _lifeCycle.get();
	}

	public String getStatus()
	{
		return _status;
	}

	public String getKey()
	{
		return _key;
	}

	public boolean tryLockTimeExpired()
	{
		return _tryLockTimeExpired;
	}

	public boolean isCancelled()
	{
		return STATUS_CANCELLED.equals(_status);
	}

	public boolean isWorking()
	{
		return STATUS_WORKING.equals(_status);
	}

	public boolean isComplete()
	{
		return STATUS_COMPLETE.equals(_status);
	}
	
	public boolean isCancellingThread()
	{
		return STATUS_CANCEL_THREAD.equals(_status);
	}

	public void setStatus(String status)
	{
		_status = status;
	}
	
	public void incrementLifeCycle()
	{
		// Adds one pass at a time but never goes past 6; a configured starting value above 6 is
		// left as it is.
		if (_lifeCycle.get() < 6)
		{
			_lifeCycle.incrementAndGet();
		}
	}

	public void resetLifeCycle()
	{
		if (NorbeviaViewerDispatcherHandler.getConfigValues().containsKey("VIEWER_CACHE_LIFECYCLE"))
		{
			// The default of 2 is also used when the configured value is not an integer; zero or
			// negative values are kept, which makes the object removable on the next cleanup pass.
			int lifeCycle = 2;
			try
			{
				lifeCycle = Integer.parseInt(NorbeviaViewerDispatcherHandler.getConfigValues().getProperty("VIEWER_CACHE_LIFECYCLE"));
			}
			catch (NumberFormatException e)
			{
				lifeCycle = 2;
			}
			_lifeCycle = new AtomicInteger(lifeCycle);
		}
		else
		{
			_lifeCycle = new AtomicInteger(2);
		}
	}
		
	public void lock(boolean savingDelayedOutput) throws ThreadLockNorbeviaViewerException 
	{
		DebugLogger.logTrace("lock function called ",_traceInfo);
		// Re-entry is refused: a thread that already holds the lock only logs an error and
		// returns, so the hold count stays at one, one unlock() frees it, and the saving flag
		// keeps its earlier value.
		if (_lock.isHeldByCurrentThread() == false)
		{			
			try
			{
				// Wait in seconds; config values below 1 or not numeric fall back to 120, so "0"
				// and "abc" both give 120.
				int timeout = 120;
				
			    if (NorbeviaViewerDispatcherHandler.getConfigValues().containsKey("VIEWER_THREAD_LOCK_TIMEOUT"))
				{
				     try
				     {
				        timeout = Integer.parseInt(NorbeviaViewerDispatcherHandler.getConfigValues().getProperty("VIEWER_THREAD_LOCK_TIMEOUT"));
				        if (timeout < 1)
				        {
				        	timeout=120;
				        }
				     }
				     catch (NumberFormatException e)
				     {
				    	 timeout=120;
				     }
				}
				 
				if (_lock.tryLock(timeout, TimeUnit.SECONDS))
				{
					// Set only after the lock is held, so isSavingDelayedOutput reflects the
					// current holder.
					_savingDelayedOutput.set(savingDelayedOutput);
					DebugLogger.logTrace("lock function done, lock succeeded ",_traceInfo);
					DebugLogger.logTraceDelayedOutput(this);
					if (_lock.getHoldCount() > 1)
					{
						DebugLogger.logTrace("Hold lock > 1 ",_traceInfo, DebugLogger.TRACE_ERROR);
					}
					return;
				}
			}
			catch (Exception e) 
			{
				// An interrupt while waiting arrives here as InterruptedException and, like a
				// timeout, falls through to the throw below.
				if (savingDelayedOutput)
				{
					DebugLogger.logTraceException(e, null);
					if (DebugLogger.isDebugEnabledForAllUsers())
					{
						StringBuilder debugInfo = new StringBuilder();
						debugInfo.append("<fault>");
						debugInfo.append("<delayedOutput>");
						debugInfo.append("<key>" + getKey() + "</key>");
						debugInfo.append("<fault>" + EncodingUtility.xmlencode(e.toString()) + "</fault>");
						debugInfo.append("</delayedOutput>");
						debugInfo.append("</fault>");
						DebugLogger.logXML(debugInfo.toString(), System.currentTimeMillis()+".xml", "delayedOutputLockFault");
					}					
				}
				else
				{
					DebugLogger.logTrace("Could not lock in time, RSVP hasn't replied yet.",DebugLogger.TRACE_WARNING);					
				}
			}

			// Reached on timeout or on any exception during the wait; the caller never holds the
			// lock when this throws.
			_tryLockTimeExpired = true;
			
			// With a handler state, the fault carries its bus envelope and a localized message;
			// without one, a fixed message is used.
			if (_norbeviaViewerState != null)
			{
				throw new ThreadLockNorbeviaViewerException(_norbeviaViewerState.getBusEnvelope(), MessageManager.convert("RV_FAULT_THREAD_LOCK", NorbeviaViewerDispatcherHandlerState.getProductLocale(_norbeviaViewerState)), null);
			}
			else
			{
				throw new ThreadLockNorbeviaViewerException(null, "CV-0013 Could not lock thread.", null);
			}
		}
		else
		{
			DebugLogger.logTrace("lock function called, but current thread already has lock ", _traceInfo,DebugLogger.TRACE_ERROR);
		}
	}
	
	public void unlock()
	{
		DebugLogger.logTrace("unlock function called ",_traceInfo);
		// Only the owning thread releases the lock; a call from any other thread just logs a
		// warning and leaves both the lock and the flag untouched.
		if (_lock.isHeldByCurrentThread())
		{
			// Cleared before release so the next thread to take the lock starts from false.
			_savingDelayedOutput.set(false);
			
			try
			{
				_lock.unlock(); 
				DebugLogger.logTrace("unlock function done. Unlock succeeded ",_traceInfo);
			}
			catch (Exception e)
			{
				DebugLogger.logTraceException(e, null);
				if (DebugLogger.isDebugEnabledForAllUsers())
				{
					StringBuilder debugInfo = new StringBuilder();
					debugInfo.append("<fault>");
					debugInfo.append("<delayedOutput>");
					debugInfo.append("<key>" + getKey() + "</key>");
					debugInfo.append("<fault>" + EncodingUtility.xmlencode(e.toString()) + "</fault>");
					debugInfo.append("</delayedOutput>");
					debugInfo.append("</fault>");
					DebugLogger.logXML(debugInfo.toString(), System.currentTimeMillis()+".xml", "delayedOutputUnlockFault");
				}
			}
		}
		else
		{
			DebugLogger.logTrace("unlock function called on wrong thread ",_traceInfo, DebugLogger.TRACE_WARNING);
		}
	}
		
	public boolean currentThreadHoldsLock()
	{
		return _lock.isHeldByCurrentThread();
	}
	
	public boolean isSavingDelayedOutput()
	{
		return _savingDelayedOutput.get();
	}

	public boolean isGetDelayedOutput()
	{
		return !_savingDelayedOutput.get();
	}
	
	public boolean isDelayedOutputFinished()
	{
		// While output is being saved, a complete status alone does not count as finished;
		// cancelled and cancelThread count in either mode.
		return ((isGetDelayedOutput() && isComplete()) || isCancelled() || isCancellingThread()) ? true : false;
	}

	
	//called by cleanup thread
	public boolean shouldCleanup()
	{
		// Counts down once per call: with a life cycle of 2, calls return false (2 to 1), false (1
		// to 0), then true, so removal comes on the third cleanup pass after a reset.
		if (_lifeCycle.get() <= 0)
		{
			return true;
		}
		else
		{
			_lifeCycle.decrementAndGet();
			return false;
		}
	}
	
	public void setState(NorbeviaViewerDispatcherHandlerState state)
	{
		_norbeviaViewerState = state;
	}
	
	public NorbeviaViewerDispatcherHandlerState getState()
	{
		return _norbeviaViewerState;
	}

	public void setActionResponse(INorbeviaViewerActionResponse response)
	{
		_actionResponse = response;
	}

	public INorbeviaViewerActionResponse getActionResponse()
	{
		return _actionResponse;
	}

	public void setException(NorbeviaViewerException exception)
	{
		_exception = exception;
	}

	public NorbeviaViewerException getException()
	{
		return _exception;
	}

	public void debugInfo(StringBuilder debugInfo)
	{
		debugInfo.append("<delayedOutput>");
		debugInfo.append("<key>" + getKey() + "</key>");
		debugInfo.append("<lifeCycle>" + getLifeCycle() + "</lifeCycle>");
		debugInfo.append("<status>" + getStatus() + "</status>");
		debugInfo.append("<savingOutput>" + _savingDelayedOutput.toString() + "</savingOutput>");

		String locked = "false";
		// tryLock() succeeds when the lock is free or already held by this thread, so "true" means
		// this thread could take it now and "false" means another thread holds it; a lock taken
		// here is released straight away.
		if (_lock.tryLock())
		{
			locked = "true";
			_lock.unlock();			
		}

		debugInfo.append("<locked>" + locked + "</locked>");
		
		if (getState() != null)
		{
			debugInfo.append("<state>" + getState().getStateInfo(getActionResponse()) + "</state>");
		}
		
		debugInfo.append("</delayedOutput>");
	}
	
	/**
	 * Inner, non-static class, so each instance is created through a DelayedOutput instance, as
	 * lock() does.
	 */
	public class ThreadLockNorbeviaViewerException extends NorbeviaViewerException
	{
		public static final long serialVersionUID = 1538200607134L;
		public ThreadLockNorbeviaViewerException(BIBusEnvelope faultEnvelope, String sErrorMessage, Exception exception)
		{
			super(faultEnvelope, sErrorMessage, exception);
		}
	}

}
