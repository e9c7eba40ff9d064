package com.norbevia.rap.actions.v5spechelpers;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * The V5X Class (V5 Generic Expression Search) builds XPath expressions for finding or subselecting nodes in the V5 XML.
 * It is a thin layer on top of DOM4J XPath search.
 *  1.- Long xpaths do not have to be written by hand, they are built on the fly out of path elements.
 *  2.- Elements are matched by local-name() rather than by tag name, and V5X keywords add attribute, exception,
 *      ancestor and function predicates.
 *  Additional Info:
 *  - selectPath() turns a list of tag names and V5X keywords into an XPath; selectNodes() and selectSingleNode() run it
 *    against a document or an element.
 */

public class V5X
{
    /**
     * Any path element that starts with this prefix is read as a keyword by selectPath(). An
     * unrecognised keyword makes selectPath() return null.
     */
    public static final String V5X_PATH_PREFIX = "//V5X//";
    
    /**
     * Predicates and Functions
     */
    //Whether the next tag name may be at any depth (ANY) or must be an immediate child (CHILD)
    public static final String ANY = V5X_PATH_PREFIX + "ANY";
    public static final String CHILD = V5X_PATH_PREFIX + "CHILD";
    
    //Function comparison: [function()="value"]
    public static final String PREDICATE = V5X_PATH_PREFIX + "PREDICATE";
    
    //Attribute has the given value: [@attr=value]
    public static final String ATTR = V5X_PATH_PREFIX + "ATTR";
    //Attribute is not present: [not(@attr)]
    public static final String ATTR_UNDEFINED = V5X_PATH_PREFIX + "ATTR_UNDEFINED";
    //Attribute is present: [@attr]
    public static final String ATTR_DEFINED = V5X_PATH_PREFIX + "ATTR_DEFINED";
    //Attribute value starts with the given value: [starts-with(@attr,value)]
    public static final String ATTR_STARTSWITH = V5X_PATH_PREFIX + "ATTR_STARTSWITH";
    //Boolean AND or OR joined to the previous predicate, followed by $attrName $attrValue after an attribute predicate or by $tagname otherwise
    public static final String AND = V5X_PATH_PREFIX + "AND";
    public static final String OR = V5X_PATH_PREFIX + "OR";
    //As first element: the path is not made relative to the current node
    public static final String SUBSELECT = V5X_PATH_PREFIX + "SUBSELECT";
    //Any element carrying the given attribute value: *[@name=$value]
    public static final String CHILDATTR = V5X_PATH_PREFIX + "CHILDATTR";
    public static final String ANYCHILD = V5X_PATH_PREFIX + "ANYCHILD";
    
    //String comparisons
    public static final String PREDICATE_STRING = "string";
    
    //Exceptions
    public static final String EXCEPT_ATTR = V5X_PATH_PREFIX + "EXCEPT_ATTR";
    public static final String EXCEPT_TAG = V5X_PATH_PREFIX + "EXCEPT_TAG";
    public static final String EXCEPT_ANCESTOR = V5X_PATH_PREFIX + "EXCEPT_ANCESTOR";
    
    //Attribute has a non empty value: [@attr!='']
    public static final String ATTR_IFNONEMPTY = V5X_PATH_PREFIX + "ATTR_IFNONEMPTY"; 

    //Function call predicate: [function()]
    public static final String FUNCTION = V5X_PATH_PREFIX + "FUNCTION";
    
    /**
     * 
     * XPath builders
     */
    public static String select( String child )
    {
        return ".//*[local-name()='" + child + "']";
    }
    
    public static String selectAllExcept( String child, String attrName, String value )
    {
        // The attribute predicate applies to every element whose local name differs from child.
        return ".//*[not(local-name()='"+child+"')]"+safeAttr(attrName, value);
    }
    
    public static String select( String parent, String attrName, String value )
    {
        return ".//*[local-name()='" + parent + "']" + safeAttr(attrName, value);
    }
    
    public static String subselect( String childName )
    {
        // Without the leading "." the search runs over the whole document containing the context
        // node, not only below it.
        return "//*[local-name()='" + childName + "']";
    }
    
    public static String subselect( String parent, String attrName, String value )
    {
        return "//*[local-name()='" + parent + "']" + safeAttr(attrName, value);
    }
    
    public static String selectImmediateChildren( String childName )
    {
        return  "./*[local-name()='" + childName + "']";
    }
    
    public static String subselectImmediateChildren( String childName )
    {
        return  "/*[local-name()='" + childName + "']";
    }
    
    public static String selectAncestors( String childName )
    {
        return  "ancestor::*[local-name()='" + childName + "']"; 
    }
    
    public static String selectSelf( String selfName )
    {
        return  "self::*[local-name()='" + selfName + "']"; 
    }
    
    public static String selectPrecedingSibling( String childName )
    {
        return  "preceding-sibling::*[local-name()='" + childName + "']"; 
    }

    public static String selectFollowingSibling( String childName )
    {
        return  "following-sibling::*[local-name()='" + childName + "']"; 
    }

    public static String selectDirectParent()
    {
        // Only the parent element is selected; at the root element this yields nothing.
        return "./parent::*";
    }
    
    public static String selectByName( String tableName )
    {
        return  ".//*[@name="+ safeValue(tableName) +"]"; 
    }
    
    public static String selectByRdi( String rdi )
    {
        return  ".//*[@refDataItem="+ safeValue(rdi)+ "]"; 
    }
    
    public static String subselectByName( String tableName )
    {
        return  "//*[@name="+ safeValue(tableName)+ "]"; 
    }
    
    public static String subselectByRdi( String rdi )
    {
        return  "//*[@refDataItem="+ safeValue(rdi)+ "]"; 
    }
    
    public static String selectIfDefined( String childName )
    {
        // A missing attribute yields an empty node-set, so "!=''" matches only elements whose
        // attribute is present and non-empty.
        return  ".//*[@"+ childName +"!='']"; 
    }
    
    public static String subselectIfDefined( String childName )
    {
        return  "//*[@"+ childName +"!='']"; 
    }
    
    
    public static String selectByAttr( String attrName )
    {
        return  ".//*[@" + attrName + "!='']"; 
    }
    
    public static String selectByAttr( String attrName, String value )
    {
        return  ".//*[@" + attrName + "="+ safeValue(value) + "]"; 
    }
    
    public static String selectPath( String...path )
    {
    	boolean bAddClosingBracket;
        String childSeparator = "//";
        StringBuilder fullXpath = new StringBuilder();
        // Starting at -1 lets the loop's ++i begin at 0. SUBSELECT moves it to 0 so that path[0]
        // is skipped, and the result then starts with "//" and searches the whole document.
        int i = -1;
        boolean isAttrTailor = false;
        // Length of fullXpath right after a predicate that ends with a quoted value and ']'
        int valueEnd = -1;
        //Eliminate relative Path for SUBSELECT
        if ( SUBSELECT.equals( path[0] ) )
        {
            i++;
        } else
        {
            fullXpath.append( "." );
        }
        while ( ++i < path.length )
        {
            if ( path[i].startsWith( V5X_PATH_PREFIX ) )
            {
                if( CHILDATTR.equals( path[i] ) )
                {
                    fullXpath.append( childSeparator ).append( "*" );
                    isAttrTailor = true;
                    // The attribute value goes through safeValue(), while the attribute name is
                    // inserted as given.
                    fullXpath.append( (new StringBuilder( "[@" )).append( path[++i] ).append( "=" ).toString() );
                    fullXpath.append( safeValue(path[++i]) ).append( "]" );
                    valueEnd = fullXpath.length();
                }else if( ATTR.equals( path[i] ) )
                {
                    isAttrTailor = true;
                    fullXpath.append( (new StringBuilder( "[@" )).append( path[++i] ).append( "=" ).toString() );
                    fullXpath.append( safeValue(path[++i]) ).append( "]" );
                    valueEnd = fullXpath.length();
                }else if( ANYCHILD.equals( path[i] ) )
                {
                    fullXpath.append( childSeparator ).append( "*" );
                }else if( CHILD.equals( path[i] ) )
                {
                    // The separator persists: every later tag name, ANYCHILD and CHILDATTR uses
                    // "/" until ANY switches back to "//".
                    childSeparator = "/";
                }else if( PREDICATE.equals( path[i] ) )
                {
                    fullXpath.append( "[" );
                    // The predicate value is placed in double quotes as given, without
                    // safeValue().
                    fullXpath.append( path[++i] ).append( "()=\"" ).append( path[++i]).append( "\"]" );
                } else if( ANY.equals( path[i] ) )
                {
                    childSeparator = "//";
                }else if( AND.equals( path[i] ) || OR.equals( path[i] ) )
                {
                    //Delete last char
                    fullXpath.deleteCharAt( fullXpath.length()-1 );
                    // AND and OR reopen the previous predicate: its closing ']' is dropped, and a
                    // ')' before it is dropped too, so the new term lands inside not(...) or
                    // starts-with(...). For example "[not(local-name()='b')]" followed by OR "c"
                    // becomes "[not(local-name()='b' or local-name()='c')]". The element before
                    // AND or OR must end with ']'.
                    bAddClosingBracket = false;
                    if( fullXpath.length() != valueEnd - 1 && fullXpath.charAt(fullXpath.length()-1) == ')' )
                    {
                        fullXpath.deleteCharAt( fullXpath.length()-1 );
                        bAddClosingBracket = true;
                    }
                    if( AND.equals( path[i] ) )
                    {
                        fullXpath.append( " and " );
                    } else 
                    {
                        fullXpath.append( " or " );
                    }
                    // After ATTR or CHILDATTR, AND and OR take an attribute name and a value.
                    // After a tag name they take a tag name. Other predicates leave this flag as
                    // it was.
                    if( isAttrTailor )
                    {
                        fullXpath.append( "@" ).append( path[++i] ).append( "=" );
                        fullXpath.append( safeValue(path[++i]) );
                        if( bAddClosingBracket )
                        {
                            fullXpath.append( ")]" );
                        } else 
                        {
                            fullXpath.append( "]" );
                            valueEnd = fullXpath.length();
                        }                        
                    }else 
                    {
                        fullXpath.append( "local-name()='" ).append( path[++i] );
                        if( bAddClosingBracket )
                        {
                            fullXpath.append( "')]" );
                        } else 
                        {
                            fullXpath.append( "']" );
                        }
                    }
                }else if( ATTR_DEFINED.equals( path[i] ) )
                {
                    fullXpath.append( (new StringBuilder( "[@" )).append( path[++i] ).append( "]" ).toString() );
                }else if( ATTR_UNDEFINED.equals( path[i] ) )
                {
                    fullXpath.append( (new StringBuilder( "[not(@" )).append( path[++i] ).append( ")]" ).toString() );
                }else if( ATTR_STARTSWITH.equals( path[i] ) )
                {
                    fullXpath.append( "[starts-with(@" );
                    fullXpath.append( (new StringBuilder()).append( path[++i] ).append( "," ).toString() );
                    fullXpath.append( safeValue(path[++i]) ).append( ")]" );
                }else if( EXCEPT_ATTR.equals( path[i] ) )
                {
                    fullXpath.append( "[not(@" );
                    fullXpath.append( (new StringBuilder()).append( path[++i] ).append( "=" ).toString() );
                    fullXpath.append( safeValue(path[++i]) ).append( ")]" );
                }else if( EXCEPT_TAG.equals( path[i] ) )
                {
                    fullXpath.append( "[not(local-name()='" );
                    fullXpath.append( path[++i] ).append( "')]" );
                }else if( EXCEPT_ANCESTOR.equals( path[i] ) )
                {
                    fullXpath.append( "[not(ancestor::*[local-name()='" );
                    fullXpath.append( path[++i] ).append( "'])]" );
                }else if( ATTR_IFNONEMPTY.equals( path[i] ) )
                {
                    fullXpath.append( "[@" ).append( path[++i] );
                    fullXpath.append( "!='']" );
                }else if( FUNCTION.equals( path[i] ) )
                {
                    fullXpath.append( "[" );
                    fullXpath.append( path[++i] ).append( "()]" );
                } else
                {
                    //Unknown V5X keyword
                    return null;
                }
            } else
            {
                // A plain tag name ends attribute mode, so a later AND or OR compares
                // local-name().
                isAttrTailor = false;
                fullXpath.append( childSeparator );
                fullXpath.append( "*[local-name()='" ).append( path[i] ).append( "']" );
            }
        }
        return fullXpath.toString();
    }
    
    // Quotes a value for XPath: wraps it in single quotes, or builds a concat() with "'" parts when it contains single quotes
    public static String safeValue( String safeXmlValue )
    {
        // Values without a single quote are wrapped in single quotes. Values with one become a
        // concat() of single-quoted pieces joined by "'". For example, a'b gives
        // concat('a',"'",'b') and 'ab gives concat("'",'ab').
        if( safeXmlValue != null && ( safeXmlValue.indexOf( '\'' ) != -1 ) )
        {
            // A value that is just ' becomes "'" in double quotes.
            if( safeXmlValue.length() == 1 )
                return '\"' + safeXmlValue + '\"';  //Only one char and its quote wrap it with double quotes
            
            StringBuilder sb = new StringBuilder( "concat(" );
            // split() returns an empty first string when the value starts with a quote, and drops
            // trailing empty strings. The first case is handled in the loop; the trailing quote is
            // added after it. For example, ab' gives ["ab"], which is then completed to
            // concat('ab',"'").
            String[] strings = safeXmlValue.split( "'" );
            if( strings.length == 0 )
                return '\"' + safeXmlValue + '\"';  //Only quotes, wrap them with double quotes
            
            for( int i = 0; i < strings.length; i++ ) 
            {
                if( i == 0 && strings[i].length() == 0)  //Value starts with a quote
                {
                    sb.append( "\"'\"" + ',' );     // append escaped string
                } 
                else 
                {
                    sb.append( '\'' );
                    sb.append( strings[i] );
                    sb.append( '\'' );
                    if( i < strings.length -1 ) 
                    {                            
                        // This is not the last string
                        sb.append( ",\"\'\"," );
                    }
                }

            }
            //Add the trailing quote dropped by split()
            if ('\'' == safeXmlValue.charAt( safeXmlValue.length()-1 )) 
                sb.append( ",\"\'\"" );            
            sb.append( ')' );
            return sb.toString();
        }
        return '\'' + safeXmlValue + '\'';
    }
    
    public static String selectStartsWithName( String startingChilddName )
    {
        return  ".//*[starts-with(local-name(), '" + startingChilddName +"')]";
    }
    
    public static String selectContainsName( String child )
    {
        return  ".//*[contains(local-name(), '" + child +"')]";
    }

    public static List selectNodes( Document doc, String...path )
    {
        // Relative paths are evaluated from the root element, so ".//" matches its descendants but
        // not the root itself.
        return selectNodes( doc.getRootElement(), path);
    }

    public static List selectNodes( Element e, String...path )
    {
        String tailoring = selectPath(path);
        // The XPath is built before the null check; a null element returns null rather than a
        // list.
        return e == null ? null : e.selectNodes( tailoring );
    }

    public static Element selectSingleNode( Document doc, String...path )
    {
        return selectSingleNode( doc.getRootElement(), path );
    }

    public static Element selectSingleNode( Element e, String...path )
    {
        return e == null ? null : (Element)e.selectSingleNode( selectPath(path) );
    }
 
    // Returns an attribute predicate with the value quoted by safeValue()
    public static String safeAttr(String attrName, String attrValue)
    {
        return (new StringBuilder())
                .append("[@")
                .append(attrName)
                .append("=")
                .append(safeValue(attrValue))
                .append("]")
                .toString();
    }
    
    //Joins the element names with "/"
    public static String getMakeElementPath(String...type)
    {
        StringBuilder path = new StringBuilder();
        for( int i = 0; i < type.length; i++)
            path.append("/").append(type[i]);
        // At least one name is required. With no names, substring(1) on the empty builder throws
        // StringIndexOutOfBoundsException. ("a","b") gives "a/b".
        return path.substring(1);
    }
    
}
