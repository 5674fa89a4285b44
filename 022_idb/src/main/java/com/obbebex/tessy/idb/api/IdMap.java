/*
 * Keeps a persistent numbering in which integer ids map to stored values. The pairs are read from
 * and saved to a text file of "id value" lines. getKey finds the id for a value or issues a fresh
 * one.
 */
package com.obbebex.tessy.idb.api;

import com.obbebex.library.file.FileUtilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class IdMap extends HashMap<Integer, Integer> {
	
	/**
	 * Highest id loaded or issued; direct put calls do not raise it.
	 */
	int fLastId = 0;
	
	File fMapFile;
	
	public IdMap(File aMapFile) {
		fMapFile = aMapFile;
		if (fMapFile != null) {
			try (BufferedReader br = new BufferedReader(new FileReader(fMapFile))) {
			    String line;
			    while ((line = br.readLine()) != null) {
			        // Splits on single spaces, so a line with extra spaces or only one part fails
			        // and lands in the generic catch, which keeps the entries read before it.
			        String[] idparts = line.split(" ");
			        int		 aId = Integer.parseInt(idparts[0].trim());
			        put(aId, Integer.parseInt(idparts[1].trim()));
			        fLastId = Math.max(fLastId, aId);
			    }
				} catch (FileNotFoundException e) {} catch (Exception e) { 
					FileUtilities.trace(String.format("IDB: Error reading namemapfile %s\n", fMapFile.getAbsolutePath()));
					e.printStackTrace();
				}
			}
	}
	
	/**
	 * Linear scan; if a value is stored twice, HashMap order picks the id. With ids 3 and 7
	 * loaded, an unseen value gets id 8.
	 */
	public int getKey(Integer aKey) {
		for (Map.Entry<Integer, Integer> e : entrySet()) {
			if (Objects.equals(aKey, e.getValue())) {
				return e.getKey();
			}
		}
		int newKey = ++fLastId;
		put(newKey, aKey);
		return newKey;
	}
	
	public void save() {
		// Overwrites the whole file, one line per entry, in HashMap order.
		try (BufferedWriter bw=new BufferedWriter(new FileWriter(fMapFile))) {
			for (Map.Entry<Integer, Integer> e : entrySet()) {
				bw.write(String.format("%d %d\n",e.getKey(), e.getValue()));
			}
		} catch (IOException e) {
			FileUtilities.trace(String.format("IDB: Error reading namemapfile %s\n", fMapFile.getAbsolutePath()));
			e.printStackTrace();
		}
	}

}
