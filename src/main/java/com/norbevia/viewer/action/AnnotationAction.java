/*
 * Base for annotation actions that fills an Annotation's name and description from the request's
 * rv.annotationName and rv.annotationDescription form fields.
 */
package com.norbevia.viewer.action;

import com.norbevia.developer.schemas.bibus._3.Annotation;
import com.norbevia.developer.schemas.bibus._3.MultilingualString;
import com.norbevia.developer.schemas.bibus._3.MultilingualStringProp;
import com.norbevia.developer.schemas.bibus._3.MultilingualToken;
import com.norbevia.developer.schemas.bibus._3.MultilingualTokenProp;
import com.norbevia.developer.schemas.bibus._3.StringProp;
import com.norbevia.developer.schemas.bibus._3.TokenProp;

public abstract class AnnotationAction extends NorbeviaViewerAction
{

	/**
	 * Each text is stored twice: as a one-entry multilingual value tagged with a locale, and as a
	 * plain default value.
	 */
	protected void setAnnotationProperties(Annotation annotation) 
	{
		String name = m_state.getFormFieldAsString("rv.annotationName");
	   	
	   	// Set name properties
	   	MultilingualTokenProp nameMultilingualTokenProp = new MultilingualTokenProp();
	   	MultilingualToken nameToken = new MultilingualToken();
	   	nameToken.setValue(name);
		// The locale comes from the user's contentLocale preference, not from the form.
		nameToken.setLocale(m_state.getUserPreference("contentLocale"));
		nameMultilingualTokenProp.setValue(new MultilingualToken[] {nameToken});
		annotation.setName(nameMultilingualTokenProp);
		
		// The same name text, without a locale, becomes the default name.
		TokenProp nameTokenProp = new TokenProp();
		nameTokenProp.setValue(name);
		annotation.setDefaultName(nameTokenProp);
		
		// Set description properties
		String description = m_state.getFormFieldAsString("rv.annotationDescription");
	   	MultilingualStringProp descriptionMultilingualStringProp = new MultilingualStringProp();
	   	MultilingualString descriptionString = new MultilingualString();
	   	descriptionString.setValue(description);
	   	descriptionString.setLocale(m_state.getUserPreference("contentLocale"));
	   	descriptionMultilingualStringProp.setValue(new MultilingualString[] {descriptionString});
		annotation.setDescription(descriptionMultilingualStringProp);
		
		// The description gets the same pair: the localized entry above and the plain default
		// here.
		StringProp descriptionStringProp = new StringProp();
		descriptionStringProp.setValue(description);
		annotation.setDefaultDescription(descriptionStringProp);
	}
}
