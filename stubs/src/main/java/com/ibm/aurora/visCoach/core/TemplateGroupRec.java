// Stand-in for the chart recommendation library's TemplateGroupRec (not served by any registry): one recommended chart group and its best template.
package com.ibm.aurora.visCoach.core;

import com.ibm.aurora.visCoach.core.output.variationMatchRec;

import java.util.HashMap;
import java.util.Map;

public class TemplateGroupRec
{
	public String name;
	/** "label" and "iconClass". */
	public Map<String, String> properties = new HashMap<String, String>();
	public variationMatchRec bestMatchInGroup;
}
