// Stand-in for the chart recommendation library's IClassificationEntry (not served by any registry): one ranked entry with its attributes and score.
package com.ibm.aurora.rare;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IClassificationEntry
{
	String getName();

	Map<String, Set<String>> getAttributes();

	/** From 0 to 1, higher is better. */
	double getScore();

	/** Why the entry got its score. */
	List<String> getScoreDescriptions();
}
