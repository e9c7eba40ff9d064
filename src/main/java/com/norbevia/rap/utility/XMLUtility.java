/*
 * Helpers for dom4j report XML: copying child elements and attributes between elements, adding
 * elements with their DTD default attribute values, pruning emptied ancestors, escaping text and
 * running XPath queries. The attribute helpers share one map of DTD attribute declarations.
 * getAttributeDecls builds that map once, on first use, by parsing a stub report document against
 * the report DTD. copyAttribute, getAttributeDecl and addElementWithAttributes all read through
 * this map.
 */
package com.norbevia.rap.utility;

import com.norbevia.rap.actions.v5spechelpers.V5X;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.DocumentType;
import org.dom4j.Element;
import org.dom4j.dtd.AttributeDecl;
import org.dom4j.io.SAXReader;

public class XMLUtility
{
	/**
	 * Relative system identifier written into the stub DOCTYPE that getAttributeDecls parses; the
	 * parser resolves it to load the DTD that fills the cache.
	 */
	public static final String DTD_PATH = "../schemas/rspec/7.0/V5_report.dtd";
	
	/**
	 * Maps an element name to its declared attributes, in DTD order; null until the first
	 * getAttributeDecls call creates it, and never rebuilt after that.
	 */
	public static Map<String, Collection<AttributeDecl>> ElementAttributeMap;
	
	static {
		ElementAttributeMap = null;
	}
	
	public static Document createXMLDocument(String xmlString) {return com.norbevia.viewer.utility.XMLUtility.createXMLDocument(xmlString);}

	public static Document createXMLDocument(File file) throws IOException {return com.norbevia.viewer.utility.XMLUtility.createXMLDocument(file);}

	public static void cloneChildNode(Element target, Element source, String tagName)
	{
		// Only the first match in source is copied; if source has none, target is left untouched.
		Element sourceChild = (Element)source.selectSingleNode(V5X.select(tagName));

		if (sourceChild != null) {
			// Any existing match in target is removed first, so target ends with a single such
			// child, appended as its last child rather than at the old position.
			Element targetChild = (Element)target.selectSingleNode(V5X.select(tagName));
			if (targetChild != null)
				targetChild.detach();

			target.add((Element)sourceChild.clone());
		}
	}

	public static void copyAttribute(Element source, Element target, String attributeName)
	{
		if (source.attributeValue(attributeName) == null) {
			return;
		}

		if (target.attribute(attributeName) != null) {
			AttributeDecl attributeDecl = getAttributeDecl(target.getName(), attributeName);
			// The target value is kept only when the DTD declares a value and the target's current
			// value differs from it; e.g. declared "1", target "2": target stays "2"; target "1":
			// overwritten with the source value.
			if (attributeDecl == null || attributeDecl.getValue() == null || attributeDecl.getValue().equals(target.attributeValue(attributeName))) {
				/* if we have the attribute then we can just overwrite its value as long as it is not fixed */
			} else {
				/* we have attribute but it is fixed so just return */
				return;
			}
		}
		target.addAttribute(attributeName, source.attributeValue(attributeName));
	}

	public static AttributeDecl getAttributeDecl(String elementName, String attributeName)
	{
		Collection<AttributeDecl> attributeDecls = getAttributeDecls(elementName);
		if (attributeDecls == null) {
			return null;
		}

		Iterator<AttributeDecl> i = attributeDecls.iterator();
		while (i.hasNext()) {
			AttributeDecl attributeDecl = i.next();
			if (attributeDecl.getAttributeName().equals(attributeName)) {
				return attributeDecl;
			}
		}
		return null;
	}

	public static synchronized Collection<AttributeDecl> getAttributeDecls(String elementName)
	{
		// Synchronized so only one thread builds the map; the map is assigned before parsing, so
		// after a parse failure later calls return null without parsing again.
		if (ElementAttributeMap == null) {
			ElementAttributeMap = new HashMap<String, Collection<AttributeDecl>>();

			// Validating reader that keeps external declarations, so getExternalDeclarations
			// exposes the DTD's attribute lists.
			SAXReader saxReader = new SAXReader(true);
			saxReader.setIncludeExternalDTDDeclarations(true);
			String reportString = "<!DOCTYPE report SYSTEM \"" + DTD_PATH + "\">" + "<report xmlns=\""
					+ "http://developer.norbevia.com/schemas/report/7.0/" + "\" expressionLocale=\"en-us\"></report>";

			Document document = null;
			try {
				document = saxReader.read(new StringReader(reportString));
			} catch (DocumentException e) {
				RAPLogger.error(e, XMLUtility.class);
				return null;
			}
			DocumentType docType = document.getDocType();
			List decls = docType.getExternalDeclarations();
			Iterator i = decls.iterator();
			while (i.hasNext()) {
				Object decl = i.next();
				if (decl instanceof AttributeDecl) {
					AttributeDecl attrDecl = (AttributeDecl) decl;
					Collection<AttributeDecl> attributes = ElementAttributeMap.get(attrDecl.getElementName());
					if (attributes == null) {
						attributes = new ArrayList<AttributeDecl>();
						ElementAttributeMap.put(attrDecl.getElementName(), attributes);
					}
					attributes.add(attrDecl);
				}
			}
		}
		return ElementAttributeMap.get(elementName);
	}

	public static Element addElementWithAttributes(Element parent, String childElementName)
	{
    Element child = parent.addElement(childElementName);
    // Only declarations that carry a value are applied, giving the new element the DTD's declared
    // values.
    Collection<AttributeDecl> attributes = getAttributeDecls(childElementName);
    if (attributes != null)
    {
      for (AttributeDecl attribute: attributes)
      {
        if (attribute.getValue() != null)
        {
          child.addAttribute(attribute.getAttributeName(), attribute.getValue());
        }
      }
    }
		return child;
	}
	
	public static Element createElementInSameNamespace(String name, Element nsElement) {
		// The element is created detached; the caller must add it to a parent.
		return DocumentHelper.createElement(DocumentHelper.createQName(name, nsElement.getNamespace()));
	}

	public static Element removeNodeAndEmptyParentChain(Element node, Collection<String> stopNodeNames) {
		Element parent = node.getParent();
		node.detach();

		// elements() counts only child elements, so a parent holding only text still counts as
		// empty; e.g. removing c from a/b/c where b has no other children also removes b, and a is
		// returned if it has other children or is a stop name.
		if (parent.elements().size() == 0 && !stopNodeNames.contains(parent.getName())) {
			return removeNodeAndEmptyParentChain(parent, stopNodeNames);
		}
		return parent;
	}

	public static String xmlencode(String value) {
		if (value != null) {
			// Capacity is only a starting size; the builder grows when entities like "&quot;" make
			// the result longer. Example: a<b becomes a&lt;b.
			int rsize = value.length()*4;
			StringBuilder sbuf = new StringBuilder(rsize);
			
			for (int i=0; i<value.length(); i++) {
				char x = value.charAt(i);
				
				switch(x) {
					case '"': 
						sbuf.append("&quot;"); break;
					case '\'': 
						sbuf.append("&apos;"); break;
					case '<': 
						sbuf.append("&lt;"); break;
					case '>': 
						sbuf.append("&gt;"); break;
					case '&':
						sbuf.append("&amp;"); break;
					default:
						sbuf.append(x);
				}
			}
			return sbuf.toString();
		} else {
			return "";
		}
	}
	
	public static String encodeXMLAttribute(String value) {
		// Only double quotes are replaced; ampersands, angle brackets and apostrophes are left as
		// they are.
		return value.replace("\"", "&quot;");
	}

	public static List selectNodes(Document doc,String xPath)
	{
		return doc.selectNodes(xPath);
	}
	
	public static List selectNodes(Element e, String xPath)
	{
		return e.selectNodes( xPath);
	}


}
