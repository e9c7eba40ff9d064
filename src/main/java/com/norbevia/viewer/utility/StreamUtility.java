package com.norbevia.viewer.utility;

import com.norbevia.viewer.controller.NorbeviaViewerException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

/**
 * Purpose: Constructs a string buffer out of an InputStream.
 */

public class StreamUtility
{
	/**
	 * Public and not final, so a change affects every later call that uses the default size.
	 */
	static public int BUFFER_SIZE = 16384;

	static public StringBuilder createStringBufferFromInputStream(InputStream inputStream) throws NorbeviaViewerException, UnsupportedEncodingException, IOException
	{
		// -1 means no size limit.
		return createStringBufferFromInputStream(inputStream, -1);
	}
	
	/**
	 * Creates a string buffer from an input stream object.
     *
	 * @param inputStream The input stream
	 * @param maxMegabytes The maximum allowed size of the input in megaBytes
	 * @return A string buffer constructed from the given input stream object
     */
	static public StringBuilder createStringBufferFromInputStream(InputStream inputStream, int maxMegabytes) throws NorbeviaViewerException, UnsupportedEncodingException, IOException
    {
        StringBuilder sbOutput = new StringBuilder();

        if (inputStream == null)
            return sbOutput;

        // The stream is always decoded as UTF-8, whatever its real charset.
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
        bufferInputStream(sbOutput, inputStreamReader, BUFFER_SIZE, maxMegabytes);
        return sbOutput;
    }
	
	/**
	 * Reads with the shared BUFFER_SIZE.
	 */
	static public void bufferInputStream(StringBuilder sbOutput, InputStreamReader inputStream, int maxMegabytes) throws NorbeviaViewerException, UnsupportedEncodingException, IOException
	{
		bufferInputStream(sbOutput, inputStream, BUFFER_SIZE, maxMegabytes);
	}

	/**
	 * This is a buffered input stream reader.
	 *
	 * @param sbOutput  The string buffer to put the content of the input stream 
	 *               reader in to.
	 * @param inputStream  The Input Stream to read from.
	 * @throws IOException  This gets thrown if the read() function for the InputReader fails.
	 */
	static public void bufferInputStream(StringBuilder sbOutput, InputStreamReader inputStream, int bufferSize, int maxMegabytes) throws NorbeviaViewerException, UnsupportedEncodingException, IOException
	{
		if (inputStream == null)
            return; 
        // The limit counts decoded characters, not raw bytes. Each time the running count passes
        // 1048576, one megabyte is recorded and the excess carried over.
        int count = 0;
        int byteCount = 0;
        int megabyteCount = 0;
        // bufferSize must be at least 1; otherwise read returns 0 on every call and the loop never
        // ends.
        char[] buffer = new char[bufferSize];
        
        while ((count = inputStream.read(buffer)) > -1)
        {
        	// If the maxMegabytes is not unlimited (<= 0) then
        	// is been set so we keep track of that
        	if (maxMegabytes > 0)
        	{
	        	byteCount += count;
	        	if (byteCount > 1024*1024)
	        	{
	        		megabyteCount++;
	        		byteCount -= 1024*1024;
	        	}
	        	// If we are too large too soon close down the stream
	        	if (megabyteCount == maxMegabytes)
	        	{
	        		// The reader is closed before throwing. If close itself throws, that
	        		// IOException replaces the size-limit exception.
	        		inputStream.close(); // this may create a new exception.
	        		throw new NorbeviaViewerException(null);
	        	}
        	}
        	
        	// add the bytes to the string buffer given by the user
            sbOutput.append(buffer, 0, count );
        }
        // now that we are done we can close the input stream
        inputStream.close();
    }
}
