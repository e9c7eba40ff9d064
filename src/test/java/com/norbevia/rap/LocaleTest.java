/*
 * Checks how report actions that depend on the locale change a list spec, using Rap.modify to post
 * each action to the viewer and read back the changed spec. Each test chains its calls: the spec
 * one call returns is the input of the next. Later assertions therefore see state that earlier
 * actions wrote into the spec, such as the locale a filter was made in.
 */
package com.norbevia.rap;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LocaleTest
{
	@Test
	void changeLocaleTurnsOffTheFiltersOfAnotherLocale()
	{
		// Filters the list on Region with an "in" selection of Europe, and the spec records the
		// locale it was filtered in (en-us) as RAP_filterLocale.
		String filtered = Rap.modify(Rap.LIST, Rap.action("Filter", "Orders list",
			"<type>in</type>" + Rap.selection("<name>Region</name><nodeUse>Europe</nodeUse><nodeType>1</nodeType>")));
		assertTrue(filtered.contains("<XMLAttribute name=\"RAP_filterLocale\" value=\"en-us\" output=\"no\"/>"), filtered);

		// Changing to fr, a locale other than the one recorded, makes the detail filter
		// prohibited. Changing back to en-us below lifts it again.
		String french = Rap.modify(filtered, "<reportAction name=\"ChangeLocale\"><locale>fr</locale></reportAction>");
		assertTrue(french.contains("<detailFilter use=\"prohibited\">"), french);

		String english = Rap.modify(french, "<reportAction name=\"ChangeLocale\"><locale>en-us</locale></reportAction>");
		assertFalse(english.contains("use=\"prohibited\""), english);
	}

	@Test
	void localizeLabelsStoresTheServicesLabelsForTheLocale()
	{
		// LocalizeLabels for fr writes a label_fr attribute on each data item and a
		// RAP_LocalizedItemCaptions_fr marker on the spec.
		String spec = Rap.modify(Rap.LIST, "<LocalizeLabels><locale>fr</locale></LocalizeLabels>");
		assertTrue(spec.contains("<expression>[Sales].[Orders].[Units]</expression><XMLAttributes><XMLAttribute name=\"label_fr\" value=\"Units\" output=\"no\"/>"), spec);
		assertTrue(spec.contains("<XMLAttribute name=\"RAP_LocalizedItemCaptions_fr\""));

		// Asking for the spec's own locale, en-us, writes no label attributes at all.
		String sameLocale = Rap.modify(Rap.LIST, "<LocalizeLabels><locale>en-us</locale></LocalizeLabels>");
		assertFalse(sameLocale.contains("label_"), sameLocale);
	}
}
