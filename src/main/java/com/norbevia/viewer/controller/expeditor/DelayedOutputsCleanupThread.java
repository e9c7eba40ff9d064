/*
 * Runs a background poller that walks the shared map of delayed outputs from the expeditor handler
 * and removes entries whose life cycle has run out. startThread launches one thread at a time
 * while the running flag is set, and stopThread clears that flag. The loop also ends when the
 * running thread is no longer the one stored in _thread. Each pass sleeps, counts idle passes,
 * then asks each entry's shouldCleanup(). Expired entries still busy on a connection get a fresh
 * life cycle; the others release their connections and are removed.
 */
package com.norbevia.viewer.controller.expeditor;

import com.norbevia.viewer.controller.NorbeviaViewerDispatcherHandler;
import com.norbevia.viewer.model.NorbeviaViewerDispatcherHandlerState;
import com.norbevia.viewer.utility.DebugLogger;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class DelayedOutputsCleanupThread implements Runnable
{
	private AtomicBoolean _running  = new AtomicBoolean(false);
	private volatile Thread _thread;
	private static String _debugFolderName = "cleanupThread";
	private final int CLEANUP_INTERVAL = 30; //30 = 30 seconds

	public void startThread()
	{
		// getAndSet makes the check and the set one step, so two concurrent callers cannot both
		// start a thread.
		if (_running.getAndSet(true) == false) //test to see if the thread has been started
		{
			Thread thread = new Thread(this);
			// Stored before start so run() finds itself as the current thread; a later restart
			// replaces it, and the older thread exits at its next loop check.
			_thread = thread;
			thread.start();
			
			if (DebugLogger.isDebugEnabledForAllUsers())
				DebugLogger.logXML("<started>true</started>", System.currentTimeMillis()+"cleanupThreadStarted"+".xml", _debugFolderName);
		}
	}
	
	public void stopThread()
	{
		_running.set(false);
		DebugLogger.logXML("<started>false</started>", System.currentTimeMillis()+"cleanupThreadStopped"+".xml", _debugFolderName);
	}
	
	@Override
	public void run()
	{
		// The map is fetched once per thread run and used for every pass.
		ConcurrentHashMap<String, DelayedOutput> delayedOutputs = NorbeviaViewerExpeditorDispatcherHandler.getDelayedOutput();
		int idleCount = 0;
		
		// Polls the delayed output list based on a time interval
		while (_running.get() && _thread == Thread.currentThread())
		{
			try
			{
				int threadSleepSec = CLEANUP_INTERVAL;
				
			    // The interval is read again on every pass, so config changes apply from the next
			    // sleep; zero, negative or non-numeric values fall back to 30 seconds.
			    if (NorbeviaViewerDispatcherHandler.getConfigValues().containsKey("VIEWER_CACHE_CLEANUP_INTERVAL"))
				{
				     try
				     {
				        threadSleepSec = Integer.parseInt(NorbeviaViewerDispatcherHandler.getConfigValues().getProperty("VIEWER_CACHE_CLEANUP_INTERVAL"));
				        if (threadSleepSec <= 0)
				        {
				            threadSleepSec = CLEANUP_INTERVAL;
				        }
				     }
				     catch (NumberFormatException e)
				     {
				        threadSleepSec = CLEANUP_INTERVAL;
				     }
				}
				
				Thread.sleep(threadSleepSec*1000);
				
				if (delayedOutputs.size() == 0)
				{
					idleCount++;
					// Counts consecutive empty passes only; any pass that finds entries sets it
					// back to 0.
					if (idleCount >= 10)
					{
						stopThread(); //5 minutes of inactivity stops the thread
					}
				}
				else
				{
					idleCount = 0;
					
					// ConcurrentHashMap key iteration tolerates removals made during the loop,
					// including the ones below.
					for(String key:delayedOutputs.keySet())
					{
						DelayedOutput delayedOutput = delayedOutputs.get(key);

						if (delayedOutput.shouldCleanup())
						{
							NorbeviaViewerDispatcherHandlerState state = delayedOutput.getState();
							String traceInfo = "object id: "+Integer.toString(delayedOutput.hashCode())+" key: "+key;
							
							DebugLogger.logTrace("cleanupThread delayedOutput time has experied ",traceInfo,DebugLogger.TRACE_WARNING);
							DebugLogger.logTraceDelayedOutput(delayedOutput);
														
							if (state != null)
							{
								String status = delayedOutput.getStatus();
								
								// An expired entry whose state still has a connection in use and
								// whose status is new or working gets a fresh life cycle instead
								// of being removed.
								if (state.isConnectionInUse() && (DelayedOutput.STATUS_NEW.equals(status) || DelayedOutput.STATUS_WORKING.equals(status)))
								{
									DebugLogger.logTrace("cleanupThread increasing allowed time for delayedOutput ",traceInfo, DebugLogger.TRACE_WARNING);
									delayedOutput.resetLifeCycle();
								}
								else
								{
									DebugLogger.logTrace("Removed delayedOutput from hash ",traceInfo,DebugLogger.TRACE_WARNING);
									
									try
									{
										delayedOutput.getState().releaseConnections();
									}
									finally
									{
										delayedOutputs.remove(key);
									}
								}
							}
							else
							{
								DebugLogger.logTrace("Removed delayedOutput from hash ",traceInfo,DebugLogger.TRACE_WARNING);	
								delayedOutputs.remove(key);
							}
						}
					}
				}

				NorbeviaViewerExpeditorDispatcherHandler.logCacheInfo("", _debugFolderName);
			}
			catch (Exception e)
			{
				// An exception in a pass is logged and polling continues with the next pass.
				DebugLogger.logTrace("cleanupThread error during cleanup pass ", e.toString(), DebugLogger.TRACE_WARNING);
			}
		}
	}
}
