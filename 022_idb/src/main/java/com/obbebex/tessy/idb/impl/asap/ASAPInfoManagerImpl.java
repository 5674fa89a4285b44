package com.obbebex.tessy.idb.impl.asap;

import com.obbebex.tessy.idb.api.asap.TabVerbTable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/*
 * To resolve an asap-id the ASAPInfoManager will first read the tabverb file "asap.tabverb.dat"
 * and store all table entries.
 * Then the properties file "asap.properties.dat" is read and the info list is filled
 * with all informations
 */
public class ASAPInfoManagerImpl {

	public final static String ASAPFileName = "asap.dat";
	public final static String PropertiesFileName = "asap.properties.dat";
	public final static String TabVerbFileName = "asap.tabverb.dat";
	
	ArrayList<TabVerbTableImpl> TabVerbTableList = new ArrayList<TabVerbTableImpl>(); 
	Map<String, ASAPInfoImpl> ASAPInfoList = new HashMap<String, ASAPInfoImpl>();
	
	public ASAPInfoManagerImpl(String asappath) {
		// read tabverb
		String tv = asappath + "/" + TabVerbFileName;
		readTabVerbFile(tv);

		// read properties
		String p = asappath  + "/" + PropertiesFileName;
		readPropertiesFile(p);
	}
	
	public ASAPInfoImpl getASAPInfo(String asapid) {
		return ASAPInfoList.get(asapid);
	}

	/**
	 * Returns false on any exception, but tables parsed before the failure stay in the list.
	 */
	private boolean readTabVerbFile(String filename) {
		
		try { 
			boolean started = false; 
			
			try (BufferedReader br = new BufferedReader(new FileReader(filename)))
			{
				String str;
				 
				// reach next line
				while ((str = br.readLine()) != null)
				{										
					// after started, if current line is a % sign, we are done!
					if (started) {
						if (str.length() < 1)
							continue; // empty line
						if (str.startsWith("%"))
							break;
								
						// Read one TabVerb element per line, one after the other
						Parser l = new Parser(str);
						int id = l.getInt();
						TabVerbTableImpl tab = new TabVerbTableImpl(id);
						int numParam = l.getInt();
						for (int i=0; i<numParam; i++) {
							int value = l.getInt();
							String key = l.getString();							
							tab.addEntry(value, key);							
						}
						// if after the last number an identifier remains, it is followed
						// by the name for the default value; the identifier itself is not used.
						String remain = l.getIdentifier();
						if (remain.length() != 0) {
							// Integer.MIN_VALUE is the key for the default entry, so it cannot
							// clash with a real value.
							tab.addEntry(Integer.MIN_VALUE, l.getString()); 
						}		
						TabVerbTableList.add(tab);
					}
					// check first line in extended properties flat file
					if (str.startsWith("%TABVERB")) {
						started = true;						
					}	
				}
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}
	
	private boolean readPropertiesFile(String filename) {
		try { 
			boolean started = false; 
			
			// Properties are read as ISO-8859-1, while the tabverb file uses the platform charset.
			try (BufferedReader br = new BufferedReader(new InputStreamReader(
					 new FileInputStream(new File(filename)), "ISO-8859-1")))
			{
				String str;
				 
				// reach next line
				while ((str = br.readLine()) != null)
				{										
					// after started, if current line is a % sign, we are done!
					if (started) {
						if (str.length() < 1)
							continue; // empty line
						if (str.startsWith("%"))
							break;
								
						// Read one property per line, one after the other
						Parser l = new Parser(str);
						String name = l.getIdentifier();
						String description = l.getString();
						String unit = l.getString();
						String format = l.getString();
						String formula = l.getString();
						// Min and max are unquoted tokens; a quoted description, unit, format or
						// formula comes back empty when its opening quote is missing.
						String minvalue = l.getIdentifier();
						String maxvalue = l.getIdentifier();
						int tvid = l.getInt(); // get id of tabverb to use

						TabVerbTable tabverb = null;
						// A table id of zero or less, or one with no matching table, leaves
						// tabverb null.
						if (tvid > 0) {
							// search for tabverb table
							for(TabVerbTableImpl tvt:TabVerbTableList) {
								if (tvt.getId() == tvid) {
									tabverb = tvt;
									break;
								}
							}
						}
						
						// A later line with the same name replaces the earlier entry.
						ASAPInfoList.put(name, new ASAPInfoImpl(name, description, unit, format, formula, minvalue, maxvalue, tabverb));
					}
					// check first line in extended properties flat file
					if (str.startsWith("%PROPERTIES")) {
						started = true;						
					}				
				}
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}
	
	/*
	 * Class for parsing the lines of the input file. The elements are assumed to be seperated by
	 * a single space only
	 */
	private class Parser {
		private String fLine;
		
		private Parser(String line) {
			fLine = line.trim();
		}

		private String getIdentifier() {
			String result = "";
			int index = fLine.indexOf(' ');
			// If the line starts with a space, index is 0 and "" is returned without consuming
			// anything; trim makes this happen only for an already empty line.
			if (index > 0) {
				result = fLine.substring(0, index);
				fLine = fLine.substring(index+1).trim();
			}
			else if (index < 0) {
				result = fLine;
				fLine = "";
			}
			return result;
		}
		
		private String getString() {
			String result = "";
			if ((fLine.length() > 0) && (fLine.charAt(0) == '"')){
				// No escapes are handled; the string ends at the first following quote.
				int index = fLine.indexOf('\"', 1);
				if (index > 0) {
					result = fLine.substring(1, index);
					fLine = fLine.substring(index+1).trim();
				}
				else { // closing quote missing
					fLine = fLine.substring(1).trim();
				}
				
			}
			return result;
		}
		
		private int getInt() {
			int result = 0;
			String number = "";
			int index = fLine.indexOf(' ');
			if (index > 0) {
				number = fLine.substring(0, index);
			}
			else if (fLine.length() != 0){
				number = fLine;
			}
			if (number.length() != 0) {
				try {
					result = Integer.parseInt(number);
					// Input is consumed only on a successful parse; a bad number returns 0 and
					// leaves the token in place.
					if (index > 0) {
						fLine = fLine.substring(index+1).trim();
					}
					else {
						fLine = "";
					}
				}
				catch (Exception e) {
					result = 0;
				}
			}
			return result;
		}
	}
}
