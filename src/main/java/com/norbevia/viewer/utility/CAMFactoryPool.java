/*
 * Keeps a shared list of CAMFactory objects and lends one out for each session-creation call. Each
 * create method borrows a factory through getFactory, asks it for one kind of session, and returns
 * the factory to the list in a finally block, so the factory is handed back even when the session
 * call throws. An empty list makes getFactory build a new factory, so the pool grows to the peak
 * number of simultaneous borrowers plus any added through setFactory. All list access goes through
 * static synchronized methods, which share the class lock.
 */
package com.norbevia.viewer.utility;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.accman.jcam.crypto.CAMFactory;
import com.norbevia.accman.jcam.crypto.ReportSpecProtectionSession;
import com.norbevia.accman.jcam.crypto.SecureStateSession;
import com.norbevia.accman.jcam.crypto.SigningSession;
import com.norbevia.accman.jcam.crypto.xml.GenericTrustedSession;

import java.util.LinkedList;
import java.util.List;

/**
 * Factory pool object that is used to manage a set of common objects across our 
 * servlet requests.
 */
public class CAMFactoryPool
{
	/**
	 * A LinkedList, so the remove(0) in getFactory takes constant time; it is read and changed
	 * only inside the synchronized static methods.
	 */
	private static final List<CAMFactory> m_camFactories = new LinkedList<CAMFactory>();
	
	protected CAMFactoryPool(){
		
	}
	
	public static SigningSession createSigningSession()throws CAMCryptoException
	{
		// Stays null until a factory is borrowed, which tells the finally block whether there is
		// anything to give back.
		CAMFactory factory = null;
		try{
			factory = getFactory();
			return factory.createSigningSession();
		}
		finally{
			if(factory != null){
				putFactory(factory);
			}
		}
	}
	
	public static GenericTrustedSession createGenericTrustedSession()throws CAMCryptoException
	{
		CAMFactory factory = null;
		try{
			factory = getFactory();
			return factory.createGenericTrustedSession();
		}
		finally{
			if(factory != null){
				putFactory(factory);
			}
		}
	}
	
    public static SecureStateSession createSecureStateSession(byte[] localizedStringKey, byte[] userLocaleKey)throws CAMCryptoException
    {
		CAMFactory factory = null;
		try{
			factory = getFactory();
			return factory.createSecureStateSession(localizedStringKey, userLocaleKey);
		}
		finally{
			if(factory != null){
				putFactory(factory);
			}
		}
    }
	
    public static ReportSpecProtectionSession createReportSpecProtectionSession()throws CAMCryptoException
    {
		CAMFactory factory = null;
		try{
			factory = getFactory();
			return factory.createReportSpecProtectionSession();
		}
		finally{
			if(factory != null){
				putFactory(factory);
			}
		}
    }
    
    private synchronized static CAMFactory getFactory() throws CAMCryptoException
    {
    	if (m_camFactories.size() == 0){
	    	// If this constructor throws CAMCryptoException, nothing is added to the list and the
	    	// caller's finally block sees a null factory.
	    	CAMFactory factory = new CAMFactory("RV");
	    	m_camFactories.add(factory);
    	}
    	// Removing the head lends the factory to one caller alone until putFactory appends it at
    	// the tail again.
    	return m_camFactories.remove(0);
    }
    
    private synchronized static void putFactory(CAMFactory factory)
    {
    	m_camFactories.add(factory);
    }

    /**
     * Appends a caller-supplied factory without replacing any existing one; getFactory hands it
     * out once the factories ahead of it have been taken.
     */
    public synchronized static void setFactory(CAMFactory factory)
    {
    	m_camFactories.add(factory);
    }
   
	/**
	 * Factories that are lent out when this runs are still appended by their finally blocks
	 * afterwards, and the next borrow from an empty list builds a new factory.
	 */
	public synchronized static void clearFactories() {
		m_camFactories.clear();
	}
}
