/*
 * A map of defines keyed by name, optionally filled from a text file with one define per line.
 * Lookup by name is a map get, while lookup by id scans all values.
 */
package com.obbebex.tessy.idb.impl.defines;

import com.obbebex.tessy.idb.api.defines.IFDefine;
import com.obbebex.tessy.idb.api.defines.IFDefineList;
import com.obbebex.tessy.idb.impl.compare.IFCmpDefineImpl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;

public class IFDefineListImpl extends HashMap<String, IFDefine> implements IFDefineList
{
    /**
     * A missing file leaves the list empty; parse and read errors propagate as Throwable.
     */
    public IFDefineListImpl(String filename, boolean compareMode) throws Throwable
    {
	super();
	readFile(filename, compareMode);
    }
    
    public IFDefineListImpl()
    {
	super();
    }
    
    
	@Override
	public IFDefine findByName(String name)
	{
	    return get(name);
	}

	@Override
	public IFDefine findById(int id)
	{
	    // Linear scan in HashMap order; if two defines share an id, which one is returned is not
	    // defined.
	    for (IFDefine define : values())
	    {
	        if (define.getId() == id)
	            return define;
	    }
	    return null;
	}
	
	
	/* Each line holds "<id> <name> <value>" separated by single blanks */
	private void readFile(String filename, boolean compareMode) throws Throwable
    	{
    	    File file = new File(filename);
    	    if (!file.exists())
    	        return;
    	    
    	    // try-with-resources closes the reader even when parsing throws.
    	    try(BufferedReader reader = new BufferedReader(new FileReader(file))){
    	    	    
    	    	String line;
    	    	while ((line = reader.readLine()) != null)
    		{
    		    // Blank lines are skipped, and splitting into at most three fields keeps any
    		    // blanks inside the value.
    		    if (line.trim().isEmpty())
    		        continue;
    		    String[] split = line.split(" ", 3);
    		    
    		    // For example, "3 MAX 10 + 2" gives id 3, name "MAX" and value "10 + 2"; a
    		    // non-numeric id throws NumberFormatException, and a line with fewer than three
    		    // fields throws ArrayIndexOutOfBoundsException.
    		    int id          = Integer.parseInt(split[0]);
    		    String name     = split[1];
    		    String value    = split[2];
    		    IFDefine define;
    		    // Compare mode stores IFCmpDefineImpl instances instead of plain defines.
    		    if (compareMode)
    		        define = new IFCmpDefineImpl(id, name, value);
    		    else
    		        define = new IFDefineImpl(id, name, value);
    		    // A later line with the same name replaces the earlier one.
    		    put(define.getName(), define);
    		}
    	    	
    	    }
    	}

}
