/*
 * Turns a bracketed filter string into the parameterValues XML built by NameValuePairList, using a
 * recursive-descent parser over a PeekableReader. parseFilter expects an outer [ ] around
 * comma-separated predicates; each predicate is [ ] around AND conditions, and AND and OR
 * conditions nest inside each other through further brackets, ending in name=value pairs. Every
 * pair found is added to one shared list in reading order, whatever its nesting, so the AND/OR
 * structure is not kept in the output. For example [["a"="1","b"=("2","5")]] gives an item a with
 * a simple value and an item b with a bound range.
 */
package com.norbevia.viewer.utility;

import java.io.IOException;
import java.io.StringReader;

public class PPFilterToParameter {

    /**
     * Entry point that keeps errors out of standard output; they still go to IPFLogger.
     */
    public static String GetParametersFromFilter(String filter) {
	return getParametersFromFilter(filter, false);
    }

    private static String getParametersFromFilter(String filter, boolean printError) {
	// Null or empty input yields an empty string, not an empty parameterValues element.
	if ((filter == null) || (filter.length() == 0)) {
	    return "";
	}
	NameValuePairList params = new NameValuePairList();
	// The pushback capacity is the filter length; getEnclosedText needs room for two pushed-back
	// characters at once.
	PeekableReader reader = new PeekableReader(new StringReader(filter), filter.length());
	try {
	    parseFilter(params, reader);
	} catch (Exception e) {
	    if (printError) {
		System.out.println("Exception: " + e.getMessage());
	    }
	    IPFLogger.getInstance().error(e.getMessage(), e, PPFilterToParameter.class.getName());
	}
	return params.getXML();
    }

    private static void parseFilter(NameValuePairList params, PeekableReader reader) throws IOException {
	int ch = reader.skipSpacesAndRead();
	if (ch != '[') {
	    throw new IOException("Invalid filter - Missing '['!");
	}
	parsePredicateList(params, reader);
	ch = reader.skipSpacesAndRead();
	if (ch != ']') {
	    throw new IOException("Invalid filter - Missing ']'!");
	}
    }

    private static void parsePredicateList(NameValuePairList params, PeekableReader reader) throws IOException {
	parsePredicate(params, reader);
	int ch = reader.skipSpacesAndPeek(); // read the next none space char
	while (ch == ',') {
	    reader.skipSpacesAndRead();
	    parsePredicate(params, reader);
	    ch = reader.skipSpacesAndPeek();
	}
    }

    private static void parsePredicate(NameValuePairList params, PeekableReader reader) throws IOException {
	int ch = reader.skipSpacesAndPeek();
	// A predicate not starting with [ is treated as empty and consumes nothing, leaving the next
	// character to the caller.
	if (ch != '[') {
	    return;
	}
	ch = reader.skipSpacesAndRead();
	parseANDConditionList(params, reader);
	ch = reader.skipSpacesAndRead();
	if (ch != ']') {
	    throw new IOException("Invalid predicator - Missing ']'!");
	}
    }

    private static void parseANDConditionList(NameValuePairList params, PeekableReader reader) throws IOException {
	parseANDCondition(params, reader);
	int ch = reader.skipSpacesAndPeek(); // read the next none space char
	while (ch == ',') {
	    reader.skipSpacesAndRead();
	    parseANDCondition(params, reader);
	    ch = reader.skipSpacesAndPeek();
	}
    }

    private static void parseANDCondition(NameValuePairList params, PeekableReader reader) throws IOException {
	int ch = reader.skipSpacesAndPeek();
	if (ch == ']') {
	    ch = reader.skipSpacesAndRead();
	    return;
	}
	// Anything other than a bracket is taken as the start of a name=value pair.
	if (ch != '[') {
	    parseNVPair(params, reader);
	    return;
	}
	ch = reader.skipSpacesAndRead();
	parseORConditionList(params, reader);
	ch = reader.skipSpacesAndRead();
	if (ch != ']') {
	    throw new IOException("Invalid ANDCondition - Missing ']'!");
	}
    }

    private static void parseORConditionList(NameValuePairList params, PeekableReader reader) throws IOException {
	parseORCondition(params, reader);
	int ch = reader.skipSpacesAndPeek(); // read the next none space char
	while (ch == ',') {
	    reader.skipSpacesAndRead();
	    parseORCondition(params, reader);
	    ch = reader.skipSpacesAndPeek();
	}
    }

    private static void parseORCondition(NameValuePairList params, PeekableReader reader) throws IOException {
	int ch = reader.skipSpacesAndPeek();
	if (ch == ']') {
	    ch = reader.skipSpacesAndRead();
	    return;
	}
	if (ch != '[') {
	    parseNVPair(params, reader);
	    return;
	}
	ch = reader.skipSpacesAndRead();
	parseANDConditionList(params, reader);
	ch = reader.skipSpacesAndRead();
	if (ch != ']') {
	    throw new IOException("Invalid ORCondition - Missing ']'!");
	}
    }

    private static void parseNVPair(NameValuePairList params, PeekableReader reader) throws IOException {
	String name = parseName(params, reader);
	if (name.length() == 0) {
	    throw new IOException("Empty name encountered!");
	}
	int ch = reader.skipSpacesAndRead();
	if (ch != '=') {
	    throw new IOException("Invalid NVPair - Missing '='!");
	}
	Value value = parseValue(params, reader);
	params.add(name, value);
    }

    private static String parseName(NameValuePairList params, PeekableReader reader) throws IOException {
	int ch = reader.skipSpacesAndPeek();
	// A quoted name is used as is; otherwise the name is read as a function call, for example
	// f("x") gives x.
	if (ch == '\"') {
	    return parseText(params, reader);
	} else {
	    // Must be function
	    return parseFunction(params, reader);
	}
    }

    private static String parseText(NameValuePairList params, PeekableReader reader) throws IOException {
	int ch = reader.skipSpacesAndRead();
	if (ch != '\"') {
	    throw new IOException("Invalid Text - Not start with '\"'!");
	}
	String text = reader.getEnclosedText();
	// Read without skipping spaces, since getEnclosedText pushed the closing quote back and it
	// must follow the text directly.
	ch = reader.read();
	if (ch != '\"') {
	    throw new IOException("Invalid Text - Not end with '\"'!");
	}
	return text;
    }

    private static String parseFunction(NameValuePairList params, PeekableReader reader) throws IOException {
	int ch = reader.skipSpacesAndRead();
	// Characters before ( are read and dropped, so the function name itself never reaches the
	// output; reaching end of input first throws.
	while (ch != '(') {
	    ch = reader.read();
	    if (ch == -1) {
		throw new IOException("Invalid Function - Missing '('!");
	    }
	}
	String text = parseText(params, reader);
	ch = reader.skipSpacesAndRead();
	if (ch != ')') {
	    throw new IOException("Invalid Text - Not end with ')'!");
	}
	return text;
    }

    private static Value parseValue(NameValuePairList params, PeekableReader reader) throws IOException {
	int ch = reader.skipSpacesAndPeek();
	if (ch == '(') {
	    return parseRangeValue(params, reader);
	} else if (ch == '\"') {
	    return parseSimpleValue(params, reader);
	} else {
	    // Only N followed by B, or by U, L, L, is accepted; characters after NB or NULL are not
	    // consumed here and are left for the caller.
	    ch = reader.skipSpacesAndRead();
	    if (ch == 'N') {
		ch = reader.read();
		if (ch == 'B') {
		    return new NBValue();
		} else if (ch == 'U') {
		    ch = reader.read();
		    if (ch == 'L') {
			ch = reader.read();
			if (ch == 'L') {
			    return new NullValue();
			}
		    }
		}
	    }
	}
	throw new IOException("Invalid Value - Neither NULL nor NB!");
    }

    private static Value parseRangeValue(NameValuePairList params, PeekableReader reader) throws IOException {
	int ch = reader.skipSpacesAndRead();
	if (ch != '(') {
	    throw new IOException("Invalid Range Value - Not start with '('!");
	}
	// Range bounds must both be quoted text; an unquoted NULL or NB is rejected here.
	String start = parseText(params, reader);
	ch = reader.skipSpacesAndRead();
	if (ch != ',') {
	    throw new IOException("Invalid Range Value - Missing ','!");
	}
	String end = parseText(params, reader);
	ch = reader.skipSpacesAndRead();
	if (ch != ')') {
	    throw new IOException("Invalid Range Value - Not end with ')'!");
	}
	return new RangeValue(start, end);
    }

    private static Value parseSimpleValue(NameValuePairList params, PeekableReader reader) throws IOException {
	String text = parseText(params, reader);
	return new SimpleValue(text);
    }
}
