/*
 * Passes values to a CAFFactory loaded by reflection when the class loads, turning encoding, type
 * and context lists into one action string. If loading fails or setCAFFactory sets null, both
 * methods return their input unchanged, as they also do when the factory returns null.
 */
package com.norbevia.viewer.utility;

import com.norbevia.pogo.pdk.CAFFactory;

import java.util.StringTokenizer;

public class Protect
{
  private static CAFFactory m_factory = null;
  
  static {
	  try {
		m_factory = (CAFFactory) Class.forName("com.norbevia.caf.CAFFirewall").newInstance();
	} catch (Exception e) {
		m_factory = null;
	}
  }

  public static String protect( String sValue,
                                String enc,
                                String type,
                                String context)
  {
    if (m_factory == null) return sValue;
    
    StringBuffer actionsBuf = new StringBuffer();
    
    if (enc != null)
    {
      StringTokenizer st_e = new StringTokenizer(enc, ",");
      while(st_e.hasMoreTokens()) 
      {
        String e = st_e.nextToken().trim();
        // Underscores inside a token become hyphens, since underscore separates the parts of the
        // action string.
        if(e.length() > 0 ) actionsBuf.append("_encoding_").append(e.replace('_', '-'));
      }
    }    
    // With no encoding tokens, encoding_none is used, so the action string always starts with an
    // encoding part.
    if (actionsBuf.length() == 0) actionsBuf.append("_encoding_none");
    
    if (type != null && type.length() > 0)
    {
      StringTokenizer st_t = new StringTokenizer(type, ",");
      while(st_t.hasMoreTokens()) 
      {
        String t = st_t.nextToken().trim();
        if(t.length() > 0) actionsBuf.append("_type_").append(t.replace('_', '-'));
      }
    }
    

    if (context != null && context.length() > 0)
    {
      StringTokenizer st_c = new StringTokenizer(context, ",");
      while(st_c.hasMoreTokens()) 
      {
        String contextItem = st_c.nextToken().trim();       
        if(contextItem.length() > 0) actionsBuf.append("_context_").append(contextItem.replace('_', '-'));
      }   
    }

    // The leading underscore is dropped: enc "html, url" and type "a_b" give
    // encoding_html_encoding_url_type_a-b.
    String actions = actionsBuf.length() > 0 ? actionsBuf.substring(1) : "encoding_none";
    
    String sResult = m_factory.protect(actions, sValue);
    if (sResult != null)
      return sResult;
    else 
      return sValue;
  }   

  public static String cafaction( String actionValueList,
                                  String sData)
  {
    if (m_factory == null) return sData;
    
    String sResult = m_factory.protect(actionValueList,
                                        sData);
    
    if (sResult != null)
      return sResult;
    else 
      return sData;
  }
  
  
  public static void setCAFFactory(CAFFactory factory)
  {
	  m_factory = factory;
  }
}
