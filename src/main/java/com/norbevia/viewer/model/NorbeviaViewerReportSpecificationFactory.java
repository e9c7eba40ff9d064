package com.norbevia.viewer.model;

import com.norbevia.developer.schemas.bibus._3.AsynchSpecification;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.utility.MessageManager;

import java.lang.reflect.Constructor;

/**
 * Norbevia Viewer Report Specification Factory
 */
public class NorbeviaViewerReportSpecificationFactory
{
	/**
	 * Package prefix joined to the capitalised type name to form the class to load.
	 */
	public static final String	classBasePath	= "com.norbevia.developer.schemas.bibus._3.";

	/**
	 * Load
	 * 
	 * @param sSpecificationType
	 * @return AsynchSpecification
	 * @throws NorbeviaViewerException
	 */
	@SuppressWarnings({"unchecked", "unused"})
	public AsynchSpecification load(String sSpecificationType) throws NorbeviaViewerException
	{
		// Turns "reportSpecification" into
		// com.norbevia.developer.schemas.bibus._3.ReportSpecification. An empty type throws here,
		// before the try block.
		String		sFirstChar				= sSpecificationType.substring(0, 1); // Get the first character
		String		sUpperCaseChar			= sFirstChar.toUpperCase(); // Convert to upper case
		String		sClassName				= sSpecificationType.replaceFirst(sFirstChar, sUpperCaseChar); // Replace the first char in the string
		String		sClassPath				= classBasePath + sClassName;
		Class		asynchSpecificationClass;
		
		try
		{
			asynchSpecificationClass	= Class.forName(sClassPath);
			
			// The class needs a public no-argument constructor and must be an AsynchSpecification.
			// Any failure becomes a NorbeviaViewerException with the English factory message.
			Constructor	asynchSpecificationContructor	= asynchSpecificationClass.getConstructor((Class[])null);
			AsynchSpecification	asynchSpecification			= (AsynchSpecification)asynchSpecificationContructor.newInstance();
			
			return asynchSpecification;
		}
		catch (Exception ex)
		{
			NorbeviaViewerException	norbeviaViewerException	= new NorbeviaViewerException(null, MessageManager.convert("RV_NORBEVIA_VIEWER_REPORT_SPECIFICATION_FACTORY_ERROR", "en"), ex);
			throw norbeviaViewerException;
		}
	}
}
