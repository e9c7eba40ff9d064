/*
 * Supplies named chart palettes as dom4j element trees. Each palette is kept as a string of
 * sibling XML elements: solid colors, gradients, fill patterns, or a mix of these. A static block
 * maps display names to those strings. loadPalette looks up a name, wraps and parses the matching
 * string through initialize, and caches the parsed root under that name. Later calls for the same
 * name get the same cached Element object rather than a fresh parse, and both maps are public,
 * static and shared by every caller.
 */
package com.norbevia.rap.actions.v5spechelpers;

import com.norbevia.rap.exceptions.ActionException;

import java.util.HashMap;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * All members are static and the class keeps no instance state, so callers use it only through
 * loadPalette, initialize and the two public maps.
 */
public class V5ChartPalette {
    /**
     * Every entry is a downward gradient. The field is public and not final, so assigning a new
     * string after class initialization changes only this field; the "Flow" entry already stored
     * in paletteNVMap keeps the original string.
     */
    public static String _flowPalette = "<chartGradient direction=\"down\" fromColor=\"#8599D3\" toColor=\"#5876AE\"/>"
            + "<chartGradient direction=\"down\" fromColor=\"#E3AE6C\" toColor=\"#CD854E\"/>"
            + "<chartGradient direction=\"down\" fromColor=\"#839862\" toColor=\"#6C7F56\"/>"
            + "<chartGradient direction=\"down\" fromColor=\"#B7C873\" toColor=\"#AFB885\"/>"
            + "<chartGradient direction=\"down\" fromColor=\"#889965\" toColor=\"#525E7E\"/>"
            + "<chartGradient direction=\"down\" fromColor=\"#C0CCED\" toColor=\"#B0C2E5\"/>"
            + "<chartGradient direction=\"down\" fromColor=\"#8C5580\" toColor=\"#794067\"/>"
            + "<chartGradient direction=\"down\" fromColor=\"#C789BC\" toColor=\"#BB72BC\"/>"
            + "<chartGradient direction=\"down\" fromColor=\"#D5BAEF\" toColor=\"#C29FD1\"/>"
            + "<chartGradient direction=\"down\" fromColor=\"#83683F\" toColor=\"#604926\"/>"
            + "<chartGradient direction=\"down\" fromColor=\"#DCB05A\" toColor=\"#C09C52\"/>"
            + "<chartGradient direction=\"down\" fromColor=\"#F4DF9E\" toColor=\"#E4CF87\"/>"
            + "<chartGradient direction=\"down\" fromColor=\"#5F8A8C\" toColor=\"#537579\"/>"
            + "<chartGradient direction=\"down\" fromColor=\"#96C4B2\" toColor=\"#89B0A0\"/>"
            + "<chartGradient direction=\"down\" fromColor=\"#CBE8E7\" toColor=\"#BDD6D5\"/>"
            + "<chartGradient direction=\"down\" fromColor=\"#AE6564\" toColor=\"#875352\"/>"
            + "<chartGradient direction=\"down\" fromColor=\"#D88C6F\" toColor=\"#C47D61\"/>"
            + "<chartGradient direction=\"down\" fromColor=\"#E3C9B0\" toColor=\"#D2B2A5\"/>"
            + "<chartGradient direction=\"down\" fromColor=\"#848484\" toColor=\"#555555\"/>"
            + "<chartGradient direction=\"down\" fromColor=\"#A4A4A4\" toColor=\"#909090\"/>"
            + "<chartGradient direction=\"down\" fromColor=\"#C7C7C7\" toColor=\"#C1C1C1\"/>";

    /**
     * Solid color entries. Some values appear more than once (#003300 and #CCFFFF, for example),
     * and each occurrence becomes its own child element, so the parsed palette keeps the exact
     * order and length written here.
     */
    private static String _excelPalette = "<chartColor value=\"#9999FF\"/>" + "<chartColor value=\"#993366\"/>"
            + "<chartColor value=\"#FFFFCC\"/>" + "<chartColor value=\"#CCFFFF\"/>" + "<chartColor value=\"#660066\"/>"
            + "<chartColor value=\"#FF8080\"/>" + "<chartColor value=\"#0066CC\"/>" + "<chartColor value=\"#CCCCFF\"/>"
            + "<chartColor value=\"#000080\"/>" + "<chartColor value=\"#FF00FF\"/>" + "<chartColor value=\"#FFFF00\"/>"
            + "<chartColor value=\"#00FFFF\"/>" + "<chartColor value=\"#800080\"/>" + "<chartColor value=\"#800000\"/>"
            + "<chartColor value=\"#008080\"/>" + "<chartColor value=\"#0000FF\"/>" + "<chartColor value=\"#00CCFF\"/>"
            + "<chartColor value=\"#CCFFFF\"/>" + "<chartColor value=\"#CCFFCC\"/>" + "<chartColor value=\"#FFFF99\"/>"
            + "<chartColor value=\"#99CCFF\"/>" + "<chartColor value=\"#FF99CC\"/>" + "<chartColor value=\"#CC99FF\"/>"
            + "<chartColor value=\"#FFCC99\"/>" + "<chartColor value=\"#3366FF\"/>" + "<chartColor value=\"#33CCCC\"/>"
            + "<chartColor value=\"#99CC00\"/>" + "<chartColor value=\"#FFCC00\"/>" + "<chartColor value=\"#FF9900\"/>"
            + "<chartColor value=\"#FF6600\"/>" + "<chartColor value=\"#666699\"/>" + "<chartColor value=\"#969696\"/>"
            + "<chartColor value=\"#003300\"/>" + "<chartColor value=\"#339966\"/>" + "<chartColor value=\"#003300\"/>"
            + "<chartColor value=\"#333300\"/>" + "<chartColor value=\"#993300\"/>" + "<chartColor value=\"#993366\"/>"
            + "<chartColor value=\"#333399\"/>" + "<chartColor value=\"#333333\"/>" + "<chartColor value=\"#000000\"/>"
            + "<chartColor value=\"#FFFFFF\"/>" + "<chartColor value=\"#FF0000\"/>" + "<chartColor value=\"#00FF00\"/>"
            + "<chartColor value=\"#0000FF\"/>" + "<chartColor value=\"#FFFF00\"/>" + "<chartColor value=\"#FF00FF\"/>"
            + "<chartColor value=\"#00FFFF\"/>" + "<chartColor value=\"#800000\"/>" + "<chartColor value=\"#008000\"/>"
            + "<chartColor value=\"#000080\"/>" + "<chartColor value=\"#808000\"/>" + "<chartColor value=\"#800080\"/>"
            + "<chartColor value=\"#008080\"/>" + "<chartColor value=\"#C0C0C0\"/>" + "<chartColor value=\"#808080\"/>";

    /**
     * Hex values are lowercase here and uppercase in most other palettes; they are copied into
     * attributes exactly as written, since nothing in this class normalizes case.
     */
    private static String _excel2007Palette = "<chartColor value=\"#4978b1\"/>" + "<chartColor value=\"#b34a47\"/>"
            + "<chartColor value=\"#91af53\"/>" + "<chartColor value=\"#775d97\"/>" + "<chartColor value=\"#46a1b9\"/>"
            + "<chartColor value=\"#e78c41\"/>" + "<chartColor value=\"#7e9bc8\"/>" + "<chartColor value=\"#ca7e7d\"/>"
            + "<chartColor value=\"#aec683\"/>" + "<chartColor value=\"#9b89b3\"/>" + "<chartColor value=\"#7cbbcf\"/>"
            + "<chartColor value=\"#f8aa79\"/>";

    /**
     * This palette and the three after it (Modern, Classic, Contemporary) each hold ten solid
     * colors, so a parsed one has ten chartColor children under the chartPalette root.
     */
    private static String _corporatePalette = "<chartColor value=\"#000066\"/>" + "<chartColor value=\"#FFCC00\"/>"
            + "<chartColor value=\"#336699\"/>" + "<chartColor value=\"#FFE16A\"/>"
            + "<chartColor value=\"#99AACC\"/>" + "<chartColor value=\"#FFFFCC\"/>"
            + "<chartColor value=\"#BEC8DC\"/>" + "<chartColor value=\"#CC9900\"/>"
            + "<chartColor value=\"#E3E9F3\"/>" + "<chartColor value=\"#FFEA96\"/>";

    private static final String _modernPalette = "<chartColor value=\"#666699\"/>" + "<chartColor value=\"#CCCC33\"/>"
            + "<chartColor value=\"#134679\"/>" + "<chartColor value=\"#E8E897\"/>"
            + "<chartColor value=\"#9999be\"/>" + "<chartColor value=\"#FFFFCC\"/>"
            + "<chartColor value=\"#CCCCE3\"/>" + "<chartColor value=\"#6B6B00\"/>"
            + "<chartColor value=\"#E0E0E4\"/>" + "<chartColor value=\"#999900\"/>";

    private static final String _classicPalette = "<chartColor value=\"#000066\"/>" + "<chartColor value=\"#99CCFF\"/>"
            + "<chartColor value=\"#336699\"/>" + "<chartColor value=\"#F3F3F3\"/>"
            + "<chartColor value=\"#0084e3\"/>" + "<chartColor value=\"#E7E7E7\"/>"
            + "<chartColor value=\"#99AACC\"/>" + "<chartColor value=\"#999999\"/>"
            + "<chartColor value=\"#E3E9F3\"/>" + "<chartColor value=\"#CCCCCC\"/>";

    private static final String _contemporaryPalette = "<chartColor value=\"#336666\"/>" + "<chartColor value=\"#FFCC00\"/>"
            + "<chartColor value=\"#669966\"/>" + "<chartColor value=\"#FFEA96\"/>"
            + "<chartColor value=\"#B3E283\"/>" + "<chartColor value=\"#FFFFCC\"/>"
            + "<chartColor value=\"#9CBC6B\"/>" + "<chartColor value=\"#FFE16A\"/>"
            + "<chartColor value=\"#D6E0CD\"/>" + "<chartColor value=\"#CC9900\"/>";

    /**
     * Eight gradients, all running left. Direction is a per-entry attribute, not a palette-wide
     * setting, so palettes here use down, up or left independently.
     */
    private static final String _contrastPalette = "<chartGradient direction=\"left\" fromColor=\"#F00000\" toColor=\"#780000\"/>"
            + "<chartGradient direction=\"left\" fromColor=\"#F5F4E5\" toColor=\"#D2CD90\"/>"
            + "<chartGradient direction=\"left\" fromColor=\"#4A4E54\" toColor=\"#121314\"/>"
            + "<chartGradient direction=\"left\" fromColor=\"#B6D6D2\" toColor=\"#69ABA2\"/>"
            + "<chartGradient direction=\"left\" fromColor=\"#B3A995\" toColor=\"#796E57\"/>"
            + "<chartGradient direction=\"left\" fromColor=\"#83878D\" toColor=\"#52555A\"/>"
            + "<chartGradient direction=\"left\" fromColor=\"#F9F9F9\" toColor=\"#DBDBDB\"/>"
            + "<chartGradient direction=\"left\" fromColor=\"#748CB3\" toColor=\"#9BADC9\"/>";

    private static final String _jazzPalette = "<chartGradient direction=\"up\" fromColor=\"#307796\" toColor=\"#b8ced4\"/>"
            + "<chartGradient direction=\"up\" fromColor=\"#b95e4e\" toColor=\"#e89f89\"/>"
            + "<chartGradient direction=\"up\" fromColor=\"#979937\" toColor=\"#c9cb2c\"/>"
            + "<chartGradient direction=\"up\" fromColor=\"#ca9732\" toColor=\"#ffd97e\"/>"
            + "<chartGradient direction=\"up\" fromColor=\"#7b4a7a\" toColor=\"#be91bf\"/>"
            + "<chartGradient direction=\"up\" fromColor=\"#94b0a7\" toColor=\"#e2eded\"/>"
            + "<chartGradient direction=\"up\" fromColor=\"#892c1c\" toColor=\"#d67f63\"/>"
            + "<chartGradient direction=\"up\" fromColor=\"#9ea059\" toColor=\"#dcdb7a\"/>"
            + "<chartGradient direction=\"up\" fromColor=\"#b4872d\" toColor=\"#e2bb3d\"/>"
            + "<chartGradient direction=\"up\" fromColor=\"#9d7fb9\" toColor=\"#d7cce5\"/>"
            + "<chartGradient direction=\"up\" fromColor=\"#697a1c\" toColor=\"#a0b331\"/>"
            + "<chartGradient direction=\"up\" fromColor=\"#a76438\" toColor=\"#fabd97\"/>"
            + "<chartGradient direction=\"up\" fromColor=\"#0f6a69\" toColor=\"#66bdbb\"/>"
            + "<chartGradient direction=\"up\" fromColor=\"#95545d\" toColor=\"#eb9ea8\"/>"
            + "<chartGradient direction=\"up\" fromColor=\"#519bb3\" toColor=\"#a7d2db\"/>"
            + "<chartGradient direction=\"up\" fromColor=\"#eeca63\" toColor=\"#f7e4b0\"/>";

    /**
     * Named colors such as red and white sit next to hex values. The strings go into the
     * attributes unchanged, so no conversion to hex happens at parse time.
     */
    private static final String _gradientsPalette = "<chartGradient direction=\"up\" fromColor=\"red\" toColor=\"white\"/>"
            + "<chartGradient direction=\"up\" fromColor=\"blue\" toColor=\"white\"/>"
            + "<chartGradient direction=\"down\" fromColor=\"white\" toColor=\"#66CC00\"/>"
            + "<chartGradient direction=\"up\" fromColor=\"yellow\" toColor=\"white\"/>"
            + "<chartGradient direction=\"up\" fromColor=\"#FF9933\" toColor=\"white\"/>"
            + "<chartGradient direction=\"up\" fromColor=\"#663300\" toColor=\"white\"/>";

    /**
     * Twelve pattern fills: six pattern types on a white background, then the same six in the same
     * order on a #A0A0A0 background.
     */
    private static final String _patternsPalette = "<chartPattern patternType=\"vertical\" foregroundColor=\"black\" backgroundColor=\"white\"/>"
            + "<chartPattern patternType=\"cross\" foregroundColor=\"black\" backgroundColor=\"white\"/>"
            + "<chartPattern patternType=\"forwardDiagonal\" foregroundColor=\"black\" backgroundColor=\"white\"/>"
            + "<chartPattern patternType=\"backwardDiagonal\" foregroundColor=\"black\" backgroundColor=\"white\"/>"
            + "<chartPattern patternType=\"diagonalCross\" foregroundColor=\"black\" backgroundColor=\"white\"/>"
            + "<chartPattern patternType=\"horizontal\" foregroundColor=\"black\" backgroundColor=\"white\"/>"
            + "<chartPattern patternType=\"vertical\" foregroundColor=\"black\" backgroundColor=\"#A0A0A0\"/>"
            + "<chartPattern patternType=\"cross\" foregroundColor=\"black\" backgroundColor=\"#A0A0A0\"/>"
            + "<chartPattern patternType=\"forwardDiagonal\" foregroundColor=\"black\" backgroundColor=\"#A0A0A0\"/>"
            + "<chartPattern patternType=\"backwardDiagonal\" foregroundColor=\"black\" backgroundColor=\"#A0A0A0\"/>"
            + "<chartPattern patternType=\"diagonalCross\" foregroundColor=\"black\" backgroundColor=\"#A0A0A0\"/>"
            + "<chartPattern patternType=\"horizontal\" foregroundColor=\"black\" backgroundColor=\"#A0A0A0\"/>";

    /**
     * Five solid colors running from light grey to black; the last is given by name rather than
     * hex.
     */
    private static final String _greyScalePalette = "<chartColor value=\"#DDDDDD\"/>" + "<chartColor value=\"#AAAAAA\"/>"
            + "<chartColor value=\"#777777\"/>" + "<chartColor value=\"#333333\"/>" + "<chartColor value=\"black\"/>";

    /**
     * A palette with a single entry, which parses to a chartPalette root with exactly one child.
     */
    private static final String _singleColorPalette = "<chartColor value=\"#333399\"/>";

    /**
     * Shows that one palette may interleave all three element kinds. It cycles color, gradient and
     * pattern three times, so a reader of the parsed tree cannot assume all children share one
     * element name.
     */
    private static final String _mixedPalette = "<chartColor value=\"red\"/>"
            + "<chartGradient direction=\"left\" fromColor=\"navy\" toColor=\"white\"/>"
            + "<chartPattern patternType=\"vertical\" foregroundColor=\"green\" backgroundColor=\"white\"/>"
            + "<chartColor value=\"purple\"/>"
            + "<chartGradient direction=\"left\" fromColor=\"yellow\" toColor=\"white\"/>"
            + "<chartPattern patternType=\"diagonalCross\" foregroundColor=\"#66CC33\" backgroundColor=\"white\"/>"
            + "<chartColor value=\"#9999CC\"/>"
            + "<chartGradient direction=\"left\" fromColor=\"#00FFFF\" toColor=\"white\"/>"
            + "<chartPattern patternType=\"cross\" foregroundColor=\"#FF0000\" backgroundColor=\"white\"/>";

    /**
     * Fourteen downward gradients. The field is public but final, so unlike _flowPalette it cannot
     * be reassigned.
     */
    public static final String _dynamicPalette = "<chartGradient direction=\"down\" fromColor=\"#134bea\" toColor=\"#0b2982\"/>"
        + "<chartGradient direction=\"down\" fromColor=\"#50cb1c\" toColor=\"#42982f\"/>"
        + "<chartGradient direction=\"down\" fromColor=\"#f2cd00\" toColor=\"#f9be09\"/>"
        + "<chartGradient direction=\"down\" fromColor=\"#ff8a00\" toColor=\"#de4f01\"/>"
        + "<chartGradient direction=\"down\" fromColor=\"#e01b1b\" toColor=\"#ab0909\"/>"
        + "<chartGradient direction=\"down\" fromColor=\"#3d3d3d\" toColor=\"#0a0a0a\"/>"
        + "<chartGradient direction=\"down\" fromColor=\"#bf38e1\" toColor=\"#8a1dde\"/>"
        + "<chartGradient direction=\"down\" fromColor=\"#8514c7\" toColor=\"#2e0072\"/>"
        + "<chartGradient direction=\"down\" fromColor=\"#0f8b03\" toColor=\"#044a01\"/>"
        + "<chartGradient direction=\"down\" fromColor=\"#95bf14\" toColor=\"#828c0b\"/>"
        + "<chartGradient direction=\"down\" fromColor=\"#4791da\" toColor=\"#2060b7\"/>"
        + "<chartGradient direction=\"down\" fromColor=\"#76dde6\" toColor=\"#2cb6c7\"/>"
        + "<chartGradient direction=\"down\" fromColor=\"#060d95\" toColor=\"#06034f\"/>"
        + "<chartGradient direction=\"down\" fromColor=\"#c3550b\" toColor=\"#a33a00\"/>";

    /**
     * Seventeen solid colors, registered under both "DefaultGD" and "Legacy". The cache is keyed
     * by name, so the two names get two separately parsed trees.
     */
    private static final String _legacyPalette = "<chartColor value=\"#333399\"/>" + "<chartColor value=\"#CC9933\"/>"
            + "<chartColor value=\"#993333\"/>" + "<chartColor value=\"#CCCC00\"/>"
            + "<chartColor value=\"#336633\"/>" + "<chartColor value=\"#6699CC\"/>"
            + "<chartColor value=\"#FF0033\"/>" + "<chartColor value=\"#FF6633\"/>"
            + "<chartColor value=\"#CC0099\"/>" + "<chartColor value=\"#66CC00\"/>"
            + "<chartColor value=\"#0033FF\"/>" + "<chartColor value=\"#6666FF\"/>"
            + "<chartColor value=\"#9900FF\"/>" + "<chartColor value=\"#339966\"/>"
            + "<chartColor value=\"#FFCC00\"/>" + "<chartColor value=\"#6633CC\"/>"
            + "<chartColor value=\"#999999\"/>";

        /**
         * Fourteen downward gradients, public and final like _dynamicPalette.
         */
        public static final String _metroPalette = "<chartGradient direction=\"down\" fromColor=\"#648bd0\" toColor=\"#3868a3\"/>"
        + "<chartGradient direction=\"down\" fromColor=\"#97cdd3\" toColor=\"#59b3c9\"/>"
        + "<chartGradient direction=\"down\" fromColor=\"#db8938\" toColor=\"#d46e09\"/>"
        + "<chartGradient direction=\"down\" fromColor=\"#e2ba3f\" toColor=\"#efb402\"/>"
        + "<chartGradient direction=\"down\" fromColor=\"#3e8a3b\" toColor=\"#54752a\"/>"
        + "<chartGradient direction=\"down\" fromColor=\"#7dbb31\" toColor=\"#7dbb31\"/>"
        + "<chartGradient direction=\"down\" fromColor=\"#845ca1\" toColor=\"#715188\"/>"
        + "<chartGradient direction=\"down\" fromColor=\"#715188\" toColor=\"#9970cf\"/>"
        + "<chartGradient direction=\"down\" fromColor=\"#ae7733\" toColor=\"#944d13\"/>"
        + "<chartGradient direction=\"down\" fromColor=\"#e7ad4d\" toColor=\"#e79817\"/>"
        + "<chartGradient direction=\"down\" fromColor=\"#a84931\" toColor=\"#a83318\"/>"
        + "<chartGradient direction=\"down\" fromColor=\"#dd6d53\" toColor=\"#d65c3f\"/>"
        + "<chartGradient direction=\"down\" fromColor=\"#8c9d9f\" toColor=\"#526778\"/>"
        + "<chartGradient direction=\"down\" fromColor=\"#526778\" toColor=\"#8295ab\"/>";

    /**
     * Cache of parsed palettes keyed by the name passed to loadPalette. Entries are only ever
     * added, never removed, and a stored value is never null, because loadPalette stores only
     * after initialize returns for non-null content. The cached Element is handed out as is, so a
     * caller that changes it changes what every later call for that name receives.
     */
    public static Map<String, Element> loadedPalettes = new HashMap<String, Element>();

    /**
     * Turns a palette fragment into a parsed tree without touching the cache. Callers that use it
     * directly get a fresh tree on every call.
     */
    public static Element initialize(String paletteContent) throws ActionException {
        // Null input yields null instead of an exception. loadPalette never reaches this case,
        // since it calls initialize only with content it found.
        if (paletteContent == null) {
            return null;
        }
        // The fragments are several sibling elements with no common parent, and a well-formed XML
        // document needs a single root. Wrapping them in chartPalette makes the text parseable and
        // gives the caller one element whose children are the palette entries in their written
        // order.
        String chartPalette = "<chartPalette>" + paletteContent + "</chartPalette>";
        try {
            // The returned element is the chartPalette wrapper itself, not its first entry. For
            // "Single Color" it is a root holding one chartColor child.
            Element rootElement = DocumentHelper.parseText(chartPalette).getRootElement();

            return rootElement;
        }
        catch (Exception e) {
            // Any parse failure, such as content that is not well-formed XML, becomes an
            // ActionException with a fixed message. The caught exception is not passed on, and
            // because the throw happens before loadPalette stores anything, a later call for the
            // same name parses again.
            throw new ActionException("palette could not be loaded");
        }
    }

    /**
     * Returns the parsed palette for a display name, parsing it at most once per name while the
     * cache holds it. An unknown name returns null rather than throwing. A parse failure surfaces
     * as the ActionException from initialize.
     */
    public static Element loadPalette(String paletteName) throws ActionException {
        // The cache is checked first, by exact, case-sensitive key, so "jazz" misses even though
        // "Jazz" is registered.
        Element returnPalette = loadedPalettes.get(paletteName);
        if (returnPalette != null) {
            return returnPalette;
        }

        // Example: on the first loadPalette("Jazz") the cache misses and this returns the
        // sixteen-gradient string. initialize wraps and parses it into a root with sixteen
        // chartGradient children, which is then stored under "Jazz". A second call returns that
        // same Element at the cache check without reparsing.
        String paletteContent = paletteNVMap.get(paletteName);
        if (paletteContent != null) {
            returnPalette = initialize(paletteContent);
            loadedPalettes.put(paletteName, returnPalette);
        }
        // For an unregistered name returnPalette is still null here and nothing was cached, so
        // every call with that name repeats both map lookups.
        return returnPalette;
    }

    /**
     * Maps display names to unparsed palette strings. It is public and mutable, so adding an entry
     * registers a new palette name. Replacing the entry for a name that has already been loaded
     * has no visible effect, because loadPalette checks the cache before this map.
     */
    public static Map<String, String> paletteNVMap = new HashMap<String, String>();

    static {
        // The static block runs after the field initializers above it, in textual order, so every
        // palette string and this map are already assigned when the entries are stored.
        paletteNVMap.put("Flow", _flowPalette);
        paletteNVMap.put("Excel", _excelPalette);
        paletteNVMap.put("Excel 2007", _excel2007Palette);
        // "DefaultGD" is registered to the same string as "Legacy" below, so both names return the
        // same seventeen colors, though as separately cached trees.
        paletteNVMap.put("DefaultGD", _legacyPalette);
        paletteNVMap.put("Corporate", _corporatePalette);
        paletteNVMap.put("Modern", _modernPalette);
        paletteNVMap.put("Classic", _classicPalette);
        paletteNVMap.put("Contemporary", _contemporaryPalette);
        paletteNVMap.put("Contrast", _contrastPalette);
        paletteNVMap.put("Jazz", _jazzPalette);
        paletteNVMap.put("Gradients", _gradientsPalette);
        paletteNVMap.put("Patterns", _patternsPalette);
        paletteNVMap.put("Grey Scale", _greyScalePalette);
        paletteNVMap.put("Single Color", _singleColorPalette);
        paletteNVMap.put("Mixed", _mixedPalette);
        paletteNVMap.put("Dynamic", _dynamicPalette);
        paletteNVMap.put("Legacy", _legacyPalette);
        paletteNVMap.put("Metro", _metroPalette);
    }
}
