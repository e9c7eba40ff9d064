package com.norbevia.viewer.view;

import com.norbevia.viewer.utility.IPFLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

/**
 * Holds generated page output and exposes it as a string or as a byte stream.
 */
public class PageOutputResponse
   implements INorbeviaViewerOutputResponse
{

   /**
    * Stores the output HTML 
    */
   private StringBuilder m_sbOutput = null;
   
   /**
    * Constructor
    * @param output
    */
   public PageOutputResponse(StringBuilder output)
   {
      // The builder is kept by reference, so anything appended to it after construction shows up
      // in every later getStringOutput and getByteArrayOutputStream call.
      m_sbOutput = output;
   }
   
   @Override
   public StringBuilder getStringBufferOutput()
   {
      return m_sbOutput;
   }

   @Override
   public String getStringOutput()
   {
      // With no output this returns null rather than an empty string, and getByteArrayOutputStream
      // does the same.
      if (m_sbOutput == null) return null;
      
      return m_sbOutput.toString();
   }

   /**
    * @see com.norbevia.viewer.view.INorbeviaViewerOutputResponse#getByteArrayOutputStream()
    */
   @Override
   public ByteArrayOutputStream getByteArrayOutputStream()
   {
      if (m_sbOutput == null) return null;
      
      ByteArrayOutputStream baOutputStream = new ByteArrayOutputStream();
      // The cast holds because writeOutputStream returns the stream it was given. On a write
      // failure it returns null instead, so callers must allow for null here too.
      return (ByteArrayOutputStream)writeOutputStream(baOutputStream);
   }
   
   /**
    * Writes the HTML to the OutputStream
    * @param ostream
    * @return The OutputStream object
    */
   private OutputStream writeOutputStream(OutputStream ostream)
   {  
      // No charset is passed, so the JVM's default charset decides how the characters become
      // bytes.
      OutputStreamWriter osWriter = new OutputStreamWriter(ostream);
      char[] acOutput = new char[m_sbOutput.length()];
      m_sbOutput.getChars(0, m_sbOutput.length(), acOutput, 0);
      try
      {
         osWriter.write(acOutput);
         // Closing flushes the writer's buffered bytes into the stream; without it the byte array
         // could be short or empty. Closing a ByteArrayOutputStream has no effect, so it can still
         // be read afterwards.
         osWriter.close();
         return ostream;
      }
      catch (IOException ioe)
      {
         // The failure is logged and swallowed; callers see only a null return.
         IPFLogger.getInstance().error(ioe.getMessage(), ioe, getClass().getName());
         return null;
      } 
   }   
}
