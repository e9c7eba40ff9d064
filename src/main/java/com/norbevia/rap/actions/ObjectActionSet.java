/*
 * Maps action names to classes in a configured package by reflection, creates a fresh action per
 * applyAction call, gives it the controller and report, then runs it. Constructors are cached in
 * one static map shared by all instances, so each class is loaded only once per key.
 * isActionSupported performs the same lookup without creating an action.
 */
package com.norbevia.rap.actions;

import com.norbevia.rap.controller.RAPReport;
import com.norbevia.rap.exceptions.ActionException;

import java.lang.reflect.Constructor;
import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;

import org.dom4j.Element;

public class ObjectActionSet extends BaseActionSet {
	
	/**
	 * Static and concurrent because every instance reads and fills it; two threads that miss at
	 * once both load and put the same constructor.
	 */
	private static Map<String, Constructor<IAction>> 	_loadedActionConstructors  = new ConcurrentHashMap<String, Constructor<IAction>>();
	private String 										_packageName = null;			
	
	public ObjectActionSet(String packageName){
		this._packageName = packageName;
	}

	@Override
	public boolean isActionSupported(String actionName) {
		boolean isSupported = true;
		try {
			// Any lookup failure, such as no such class or no public no-argument constructor,
			// counts as unsupported.
			getActionConstructor(actionName);
		}
		catch (Exception e) {
			isSupported = false;
		}
		return isSupported;
	}

	@Override
	public void applyAction(RAPReport rapReport, String actionName, Element actionArgs) throws ActionException {
		try {
			BaseAction action;
			// The loaded class must be a BaseAction; a failed cast is wrapped as an
			// ActionException below.
			action = (BaseAction)getAction(actionName);
			action.setReportActionController(this.reportActionController);
			action.setRAPReport(rapReport);
			action.apply(rapReport, actionArgs);
		}
		catch (Exception e) {
			// An ActionException is rethrown unchanged so it is not wrapped twice; every other
			// exception is wrapped.
			if (e instanceof ActionException)
				throw (ActionException)e;
			else 
				throw new ActionException(e);
		}
	}
	
	protected IAction getAction(String actionName) throws Exception {
		IAction action;
		Constructor<IAction> constructor = getActionConstructor(actionName);
		action = constructor.newInstance((Object[])null);
		return action;
	}
	
	/*************************************************************************************************/
	// private helper methods
	/*************************************************************************************************/
	
	private Constructor<IAction> getActionConstructor(String actionName)
		throws ClassNotFoundException, NoSuchMethodException 
	{
		Constructor<IAction> constructor;
		// The key has no separators: package "a.b" and action "Sort" give the class name followed
		// by "a.bSort".
		String key = this.getClass().getName() + _packageName + actionName;
		constructor = _loadedActionConstructors.get(key);
		if (constructor == null) 
		{
			ClassLoader cl = this.getClass().getClassLoader();
			@SuppressWarnings("unchecked")
			Class<IAction> actionClass = (Class<IAction>) cl.loadClass(this._packageName + "." + actionName);
			// A null parameter array selects the public no-argument constructor; without one this
			// throws NoSuchMethodException.
			constructor = actionClass.getConstructor((Class[])null);
			_loadedActionConstructors.put(key, constructor);
		}
		return constructor;
	}
}
