// Stand-in for the chart recommendation library's VariationGroupRec (not served by any registry): one chart template with its slots and variations.
package com.ibm.aurora.visCoach.core.output;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VariationGroupRec<T>
{
	public String name;
	/** The slot names of the template, in the order of each variation's field values. */
	public List<String> fields = new ArrayList<String>();
	public List<T> variations = new ArrayList<T>();
	/** "title" and "icon". */
	public Map<String, String> properties = new HashMap<String, String>();
}
