/*
 * Action set whose actions are looked up under this package's name; getInfo fetches the named
 * action, gives it the report and controller, and returns the action's ReportInfo.
 */
package com.norbevia.rap.actions.v5infoactionset;

import com.norbevia.rap.actions.ObjectActionSet;
import com.norbevia.rap.actions.ReportInfo;
import com.norbevia.rap.controller.RAPReport;
import com.norbevia.rap.exceptions.ActionException;

import org.dom4j.Element;

public class V5InfoActionSet extends ObjectActionSet
{

	public V5InfoActionSet()
	{
		super(V5InfoActionSet.class.getPackage().getName());
	}

	public boolean isSpecSupported(String reportSpec)
	{
		return true;
	}

	public ReportInfo getInfo(RAPReport rapReport, String actionName, Element currentAction) throws ActionException
	{
		try
		{
			// A named action that is not a GetInfo throws ClassCastException here, which the catch
			// below wraps in an ActionException.
			GetInfo action = (GetInfo) getAction(actionName);
			action.setRAPReport(rapReport);
			action.setReportActionController(reportActionController);

			return action.getInfo(rapReport, currentAction);
		}
		catch (Exception e)
		{
			e.printStackTrace();

			if (e instanceof ActionException)
			{
				throw (ActionException)e;
			}
			throw new ActionException(e);
		}
	}

}
