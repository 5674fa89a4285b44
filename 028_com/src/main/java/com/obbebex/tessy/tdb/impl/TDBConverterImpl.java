package com.obbebex.tessy.tdb.impl;

import com.obbebex.tessy.idb.api.IFType;
import com.obbebex.tessy.tdb.api.TDBConverter;

/**
 * Converter implementation
 *
 */
public class TDBConverterImpl implements TDBConverter {
    /**
     * A failure to load the native library is only printed, so the class still loads; calling a
     * native method afterwards will fail.
     */
    static 
    {
        try
        {
        	System.loadLibrary("jtessy-mingw");
        }
        catch(Throwable fle)
        {
			System.out.println(fle);
        }
		
    }
    
    private static TDBConverterImpl fInstance = null;
    boolean fLibrarySet;

    
    /***************************************************************************
	 * Constructor
	 ***************************************************************************
	 */
    private TDBConverterImpl() {
        super();
        fLibrarySet = false;
    }
    
    /***************************************************************************
     * Get instance of this single (service like) class.
     * 
     * @return the instance
     ***************************************************************************
     */
    public static TDBConverter getSharedInstance() {
        // The lazy creation is not synchronized, so concurrent first calls may create more than
        // one instance.
        if (fInstance == null) {
        	fInstance = new TDBConverterImpl();
        }
        return fInstance;
    }

    @Override
	public String IntToPhys(String fParamName, IFType fTypeCode,
			String fIntValue) {
    	// Without a conversion library the value is returned unchanged, so both directions behave
    	// as identity.
    	if (fLibrarySet) {
    		return IntToPhysImpl(fParamName, fTypeCode.getSACCTypeCode(), fIntValue);
    	} else {
    		return fIntValue;
    	}
	}

    @Override
	public String PhysToInt(String fParamName, IFType fTypeCode,
			String fIntValue) {
		if (fLibrarySet) {
    		return PhysToIntImpl(fParamName, fTypeCode.getSACCTypeCode(), fIntValue);
    	} else {
    		return fIntValue;
    	}
	}

    @Override
	public void setConversionLibrary(String dllname, String fParameter)
    {
		// The flag follows the native result, so a failed load turns conversion back off even if
		// an earlier library was set.
		fLibrarySet = setConversionLibraryImpl(dllname, fParameter);	
    }
    
    @Override
    public void setCloseLogfile(boolean closeLogFile)
    {
    	if (fLibrarySet)
    	{
    		setCloseLogfileImpl(closeLogFile);
    	}
    }

    /**
     * Convert internal representation of a signal value into a physical value.
     *  
     * @param parameter  parameter name
     * @param type       SACC type code
     * @param value      internal representation of the signal value
     * @return physical representation
     */
    private native String IntToPhysImpl (String parameter, int type, String value);
    
    /**
     * Convert a physical representation of a signal value into an internal signal representation.
     *     
     * @param fParamName  parameter name
     * @param fTypeCode   SACC type code
     * @param fIntValue   physical representation of the signal value 
     * @return internal representation
     */
	private native String PhysToIntImpl (String fParamName, int fTypeCode, String fIntValue);
	
	
    /**
     * Set a library that contains signal conversion methods.
     * 
     * @param fDLLName         Name of the library to load
     * @param fInitParameter   initialisation parameter
     * @return true when the library was set
     */
	private native boolean setConversionLibraryImpl (String fDLLName, String fInitParameter);

	/**
     * Control whether 'Close log file' messages are sent.
     * 
     * @param fExport    send 'Close log file' messages
     */
	private native void setCloseLogfileImpl (boolean fExport); 
	
}
