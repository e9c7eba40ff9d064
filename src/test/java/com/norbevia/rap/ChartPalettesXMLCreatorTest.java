/*
 * Runs the palette XML creator's main with a temporary file path and reads the file back with
 * dom4j. It checks that there is one palette element per entry of the built-in palette map. It
 * also checks sample gradient, colour and pattern values of three palettes.
 */
package com.norbevia.rap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.norbevia.rap.actions.v5spechelpers.V5ChartPalette;
import com.norbevia.rap.utility.ChartPalettesXMLCreator;

import java.io.File;
import java.nio.file.Path;

import org.dom4j.Document;
import org.dom4j.io.SAXReader;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChartPalettesXMLCreatorTest
{
	@Test
	void mainWritesEveryBuiltInPaletteToTheGivenPath(@TempDir Path folder) throws Exception
	{
		File file = folder.resolve("palettes.xml").toFile();
		ChartPalettesXMLCreator.main(new String[] { file.getPath() });

		Document palettes = new SAXReader().read(file);
		// The expected count comes from the palette map itself, so adding a palette there needs no
		// change here.
		assertEquals(V5ChartPalette.paletteNVMap.size(), palettes.selectNodes("/viewer/palettes/palette").size());
		assertEquals("270", palettes.valueOf("/viewer/palettes/palette[@id='Flow']/paletteItem[1]/gradient/linear/angle"));
		// normalize-space collapses the whitespace in the element's text, so the whole text
		// compares as one space-separated line.
		assertEquals("0x85 0x99 0xD3 255 0.000000", palettes.valueOf("normalize-space(/viewer/palettes/palette[@id='Flow']/paletteItem[1]/gradient/colors[1])"));
		assertEquals("100.000000", palettes.valueOf("/viewer/palettes/palette[@id='Flow']/paletteItem[1]/gradient/colors[2]/percent"));
		assertEquals("ePatternSolid", palettes.valueOf("/viewer/palettes/palette[@id='Excel']/paletteItem[1]/pattern/type"));
		assertEquals("ePatternVertical", palettes.valueOf("/viewer/palettes/palette[@id='Patterns']/paletteItem[1]/pattern/type"));
		assertEquals("0xff 0xff 0xff 255", palettes.valueOf("normalize-space(/viewer/palettes/palette[@id='Patterns']/paletteItem[1]/pattern/bgColor)"));
	}
}
