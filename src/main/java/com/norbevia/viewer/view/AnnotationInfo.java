/*
 * Reads an annotation element into a record of name, search path, times, description, owner and
 * permissions. It writes that record as JSON and sorts records newest first by creation time. The
 * constructor reads each value by relative XPath, and a missing element leaves its field null,
 * except that description defaults to an empty string. Creation and modification times are kept
 * raw for sorting and also formatted for the given timezone and locale for display.
 */
package com.norbevia.viewer.view;

import com.norbevia.viewer.utility.IPFLogger;
import com.norbevia.viewer.utility.JSONObject;
import com.norbevia.viewer.utility.JSONable;
import com.norbevia.xts.ext.XTSExt;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.dom4j.Element;

public class AnnotationInfo implements JSONable, Comparable
{
    /**
     * Each flag stays false unless a matching permission item is present.
     */
    protected static class Permissions
    {
        public boolean read;
        public boolean write;
        public boolean traverse;
    }
    protected static class Owner
    {
        public String defaultName;
        public String searchPath;
    }
    
    /**
     * Per-instance formatter for the pattern with milliseconds, used by parseCreationTime.
     */
    private SimpleDateFormat m_utc_formatter = new SimpleDateFormat(UTC_PATTERN);
    private String defaultName;
    private String searchPath;
    private String creationTime;
    private String modificationTime;
    private String formattedCreationTime;
    private String formattedModificationTime;
    private String description = "";
    private Owner owner;
    private Permissions permissions;

    /**
     * The pattern has milliseconds and a literal trailing Z, so the text is read as a UTC stamp.
     */
    private static final String UTC_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    
    public AnnotationInfo(Element annotationElement, String timezone, String locale) 
    {
        Element defaultNameEle = (Element) annotationElement.selectSingleNode("defaultName/value"); 
        if (defaultNameEle != null)
            defaultName = defaultNameEle.getStringValue();
        
        Element searchPathEle = (Element) annotationElement.selectSingleNode("searchPath/value");
        if (searchPathEle != null)
            searchPath = searchPathEle.getStringValue();

        // One catch covers both times. If formatting the creation time throws, the modification
        // time is never read, and both it and its formatted form stay null.
        try
        {
            Element creationTimeEle = (Element) annotationElement.selectSingleNode("creationTime/value");
            if (creationTimeEle != null) {
                creationTime = creationTimeEle.getStringValue();
                // The display text uses the medium date style and the short time style in the
                // given timezone and locale.
                formattedCreationTime = XTSExt.formatDateFromUTC(creationTime, DateFormat.MEDIUM, DateFormat.SHORT, timezone, locale);
            }

            Element modificationTimeEle = (Element) annotationElement.selectSingleNode("modificationTime/value");
            if (modificationTimeEle != null) {
                modificationTime = modificationTimeEle.getStringValue();
                formattedModificationTime = XTSExt.formatDateFromUTC(modificationTime, DateFormat.MEDIUM, DateFormat.SHORT, timezone, locale);
            }
        }
        catch(Exception e)
        {
            IPFLogger.getInstance().error("Caught exception in AnnotationInfo constructor: " + e.getMessage(), AnnotationInfo.class.getName());
        }

        Element descriptionEle = (Element) annotationElement.selectSingleNode("defaultDescription/value");
        if (descriptionEle != null)
            description = descriptionEle.getStringValue();
        
        owner = new Owner();
        // selectSingleNode takes the first match, so only the first owner item is used.
        Element ownerSearchPath = (Element) annotationElement.selectSingleNode("owner/value/item/searchPath/value");
        if (ownerSearchPath != null)
            owner.searchPath = ownerSearchPath.getStringValue();
        
        Element ownerDefaultName = (Element) annotationElement.selectSingleNode("owner/value/item/defaultName/value");
        if (ownerDefaultName != null)
            owner.defaultName = ownerDefaultName.getStringValue();
        
        permissions = new Permissions();
        // A permission is granted only by an item whose text is exactly "read"; the same holds for
        // write and traverse below.
        Element readPermission = (Element) annotationElement.selectSingleNode("permissions/value/item[text()='read']");
        if (readPermission != null)
            permissions.read = true;
        
        Element writePermission = (Element) annotationElement.selectSingleNode("permissions/value/item[text()='write']");
        if (writePermission != null)
            permissions.write = true;
        
        Element traversePermission = (Element) annotationElement.selectSingleNode("permissions/value/item[text()='traverse']");
        if (traversePermission != null)
            permissions.traverse = true;
        
    }
    
	public void toJSON(JSONObject json) 
	{
		// The display-formatted times are written, not the raw stamps.
		json.addNotNullMember("defaultName", defaultName, false, true);
		json.addNotNullMember("searchPath", searchPath, false, true); 				
		json.addNotNullMember("creationTime", formattedCreationTime, false, true); 				
		json.addNotNullMember("modificationTime", formattedModificationTime, false, true); 				
		json.addNotNullMember("description", description, false, true); 				
		// layoutElementId is always written as an empty string.
		json.addNotNullMember("layoutElementId", "", false, true); 

		// Each addObjectMember opens a nested object that the matching endObject closes; the two
		// calls must stay paired.
		json.addObjectMember("owner", false);
		json.addNotNullMember("searchPath", owner.searchPath, false, true); 				
		json.addNotNullMember("defaultName", owner.defaultName, false, true); 				
        json.endObject();

		json.addObjectMember("permissions", false);
        // Only granted permissions are written, each as the string "true"; a missing key means not
        // granted.
        if (permissions.read)
		    json.addNotNullMember("read", "true", false, true); 				
        if (permissions.write)
            json.addNotNullMember("write", "true", false, true);                 
        if (permissions.traverse)
            json.addNotNullMember("traverse", "true", false, true);                 
        json.endObject();

	}

    /**
     * The argument must be an AnnotationInfo, or the cast throws ClassCastException. The order is
     * descending: if A was created after B, A.compareTo(B) is negative and A comes first. An
     * unparseable or missing time counts as null and sorts after any dated annotation; two nulls
     * compare equal.
     */
    public int compareTo(Object rhs_o)
    {
        AnnotationInfo rhs_annotation = (AnnotationInfo)rhs_o;
        Date this_creationTime = parseCreationTime(creationTime);
        Date rhs_creationTime = parseCreationTime(rhs_annotation.creationTime);
        // Annotations without a usable creation time sort last.
        if (this_creationTime == null || rhs_creationTime == null)
            return this_creationTime == null ? (rhs_creationTime == null ? 0 : 1) : -1;
        // sort in descending order
        return rhs_creationTime.compareTo(this_creationTime);
    }

    private Date parseCreationTime(String time)
    {
        if (time == null)
            return null;
        // The ParsePosition form returns null instead of throwing. A stamp without milliseconds
        // then falls through to the second-precision pattern; if that also fails, null is
        // returned.
        Date parsed = m_utc_formatter.parse(time, new ParsePosition(0));
        if (parsed == null)
            parsed = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").parse(time, new ParsePosition(0));
        return parsed;
    }

}
