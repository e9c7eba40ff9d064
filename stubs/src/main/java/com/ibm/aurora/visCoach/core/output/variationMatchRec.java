// Stand-in for the chart recommendation library's variationMatchRec (not served by any registry): one variation of a template, with its score.
package com.ibm.aurora.visCoach.core.output;

import java.util.ArrayList;
import java.util.List;

public class variationMatchRec
{
	/** From 0 to 1, higher is better. */
	public double score;
	public List<String> scoreDescriptions = new ArrayList<String>();
	/** The data items in each slot of the template. */
	public List<String> fieldValues = new ArrayList<String>();
	public String variationId;
	public String templateId;
}
