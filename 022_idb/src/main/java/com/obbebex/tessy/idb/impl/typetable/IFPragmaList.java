/*
 * Loads a text file into a list with one string per line, then turns a 64-bit mask into the
 * strings whose list positions match its set bits.
 */
package com.obbebex.tessy.idb.impl.typetable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;

public class IFPragmaList extends ArrayList<String> {
	public IFPragmaList(String filename) throws Throwable {
		readFile(filename);
	}

	public IFPragmaList() {
	}

	private void readFile(String filename) throws Throwable {
		File file = new File(filename);
		// A missing file leaves the list empty instead of failing.
		if (!file.exists()) {
			return;
		}
		try (BufferedReader reader = new BufferedReader(new FileReader(file))) {

			String line;
			while ((line = reader.readLine()) != null) {
				add(line);
			}
		}
	}

	public String[] getPragmas(long pragmaindices) {

		if (pragmaindices == 0) {
			return new String[0];
		} else {
			String[] result = new String[Long.bitCount(pragmaindices)];
			int j = 0;
			for (int i = 0; i < this.size() && i < Long.SIZE; i++) {
				// Bit i selects entry i, so a mask of 5 (binary 101) yields entries 0 and 2, in
				// that order.
				if ((pragmaindices & 1L << i) != 0) {
					result[j] = this.get(i);
					j++;
				}
			}
			return result;
		}

	}
}
