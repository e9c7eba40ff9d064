/*
 * Contract for one report action: it is applied to either a raw source document or a RAPReport. It
 * can also take a controller and expose its arguments and the report it works on.
 */
package com.norbevia.rap.actions;

import com.norbevia.rap.controller.IReportActionController;
import com.norbevia.rap.controller.RAPReport;
import com.norbevia.rap.exceptions.ActionException;

import org.dom4j.Document;
import org.dom4j.Element;

public interface IAction
{
	public void apply(Document sourceReport, Element action)  throws ActionException;
	public void apply(RAPReport reportInfo, Element action)  throws ActionException;
	public void setReportActionController(IReportActionController controller);
	public Arguments getActionArguments();
	public RAPReport getReport();
}
