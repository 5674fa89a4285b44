package com.obbebex.tessy.idb.impl.alias;

import com.obbebex.library.file.FileUtilities;
import com.obbebex.tessy.idb.api.types.IFArray;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.idb.api.types.IFStruct;
import com.obbebex.tessy.idb.impl.IDBDatabaseImpl;
import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.common.api.SourceFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Map;

/**
 * Keeps the alias map of the open database and persists it as the tab-separated file ts_alias.dat
 * in the IDB folder.
 */
public class AliasManager {

	/** Handle to the current IDB database */
	private IDBDatabaseImpl fIDB;	
	/** Contains all known aliases.<br> 
	 *  IID -> List of aliases */
	private AliasMap        fAliases;
	/** File in which aliases after Alias()-Analysis will be written.  */
	private File            fAliasfile;

	public AliasManager(IDBDatabaseImpl idb) {
		fIDB = idb;
		fAliases = new AliasMap();
		fAliasfile = new File(fIDB.getIDBFolder(), "ts_alias.dat");
	}
	

	/**
	 * Checks if alias file is present
	 * 
	 * @return	If alias file exists.
	 */
	public boolean aliasFileExists()
	{
		return fAliasfile.exists();
	}

	/**
	 * Reads and returns the alias definitions from the alias file if present.
	 * 
	 * @return	Returns the read alias map. If alias map not present returns an empty map.
	 */
	public AliasMap loadAliases()
	{
		// The map is cleared first, so a missing or unreadable file yields an empty map and never
		// leftovers from an earlier load.
		fAliases.clear();
		if (fAliasfile.exists()) {
			try {
				try (BufferedReader reader = new BufferedReader(new FileReader(fAliasfile))) {
					String line;
					while ((line = reader.readLine()) != null) {
						// Line format is id, alias name, then optional array indices, all
						// tab-separated; lines with fewer than two fields are skipped.
						String[] token = line.split("\\t");
						if (token.length >= 2) {
							// A non-numeric id or index throws, and the catch below stops reading
							// at that line, keeping only the entries before it.
							Integer id = Integer.parseInt(token[0]);
							Integer[] indices = null;
							if (token.length > 2) {
								indices = new Integer[token.length - 2];
								for (int i = 2; i < token.length; ++i) {
									indices[i - 2] = Integer.parseInt(token[i]);
								}
							}
							fAliases.add(id, token[1], indices);
						}
					}
				}
			} catch (Exception ex) {
				FileUtilities.trace("IDB#Warning#Error reading alias file. %s\n", ex.getLocalizedMessage());
			}
		}
		return fAliases;
	}
	
	private void saveAliases()
	{
		// An empty map is never written; instead the old file is deleted so stale aliases are not
		// loaded later.
		if (!fAliases.isEmpty())
		{
			try {
				OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(fAliasfile));
				for (Map.Entry<Integer, ArrayList<AliasMap.Alias>> entry : fAliases.entrySet()) {
					for (AliasMap.Alias alias : entry.getValue()) {
						// Writes the same layout loadAliases parses, e.g. "42\tSPEED\t3\t1" for id
						// 42 with indices [3, 1].
						String line = entry.getKey().toString() + "\t" + alias.AliasName;
						if (alias.Indices != null) {
							for (int i = 0; i < alias.Indices.length; ++i) {
								line += "\t" + alias.Indices[i].toString();
							}
						}
						line += "\n";
						writer.write(line);
					}
				}
				writer.close();
			} catch (Exception e) {
				FileUtilities.trace("IDB#Warning#Error saving alias file. %s\n", e.getLocalizedMessage());
			}
		}
		else
		{ // If alias map is empty delete an existing alias file
			fAliasfile.delete();
		}
	}

	/**
	 * Reads the aliases from the .i.def files of all source files and saves them to the alias file.
	 */
	public void readAliases()
	{
		if(fIDB.isOpen()) { 
			Module module = fIDB.getModule();
			File idbBuild = new File(module.getWorkingFolder(), ".idbbuild");
			// srcnr counts from 1 in source-file order and is passed as the key for file-local
			// symbols, so this order must match how the globals are keyed.
			int srcnr = 0;
			for(SourceFile source : module.getSourceFiles()) {
				srcnr++;
				String filename = source.getFile();
				// derive the name of the .i.def file from the source file name
				String[] token = filename.split("[\\\\/]");
				if (token.length == 0)
					continue;
				filename = token[token.length - 1] + ".i.def";
				File defFile = new File(idbBuild, filename);
				if (defFile.exists()) {
					// ** .i.def files exist for this source file
					readDefinesFile(defFile, srcnr);
				}
			}
			// Saved even when no .i.def file was found, which deletes an existing alias file.
			saveAliases();
		}
	}


	/**
	 * Reads the .i.def file, which was generated for the source file.
	 * Extracts the #define commands with the alias and adds it to the alias list.
	 * 
	 * @param file			.i.def file
	 * @param srcnr			Source file number 
	 */
	private void readDefinesFile(File file, int srcnr) {
		try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
			String line;
			while ((line = reader.readLine()) != null) {
				// Split limit 3 keeps the whole replacement text, spaces included, in tokens[2].
				String[] tokens = line.split(" ", 3);
				if (tokens.length == 3) {
					if (tokens[0].equals("#define")) {
						createAlias(tokens[1], tokens[2], srcnr);
					}
				}
			}
		} catch (Exception ex) {
			FileUtilities.trace("IDB#Warning#Error reading defines file %s\n", file);
		}
	}

	
	/**
	 * Extracts the Alias from the Variable.
	 * Searches in the globals and externals of test units
	 * 
	 * @param aliasName - Alias Name
	 * @param variable - Variable Name
	 * @param srcnr - Source File IID
	 */
	private void createAlias(String aliasName, String variable, int srcnr) {
		// Resolves expressions like "a.b[2].c" member by member; any step that cannot be resolved
		// drops the whole alias.
		ArrayList<Integer> indices = new ArrayList<Integer>();
		IFObject obj = null;
		String[] token = variable.split("\\.");
		tokenLoop:
		for (int i = 0; i < token.length; ++i) {
			String[] tokens = token[i].split("[\\[\\]]");
			String symbol = tokens[0].trim();
			// Rejects anything that is not a plain identifier, such as casts, pointers or
			// arithmetic.
			if (!symbol.matches("[A-Za-z_][\\w]*"))
			{ // Unformatted Variables or operations on variables
				obj = null;
				break;
			}

			if (obj == null) {
				// at global level
				obj = fIDB.getGlobals().findName(symbol);
				if (obj == null) {
					// not a global but a local variable?
					obj = fIDB.getGlobals().findNameKey(symbol, srcnr);
					if (obj == null) {
						// not a local but an external?
						obj = fIDB.getExternals().findName(symbol);
					}
				}
			} else if (obj instanceof IFStruct) {
				obj = ((IFStruct) obj).getChildren().findName(symbol);
			} else {
				obj = null;
			}

			// Found?
			if (obj == null) {
				break;
			}

			if (tokens.length > 1) {
				// Should be an array
				if (obj instanceof IFArray) {
					// store index
					obj = ((IFArray) obj).getArrayType();
					for (int j = 1; j < tokens.length; ++j) {
						if (tokens[j].trim().isEmpty()) {
							continue; // field between "][" of consecutive indices
						}
						try {
							// Every bracketed index of all segments is appended in order, so
							// "a[1].b[2]" stores [1, 2].
							indices.add(Integer.valueOf(Integer.parseInt(tokens[j].trim())));
						} catch (NumberFormatException e) {
							obj = null; // Array index could not be resolved
							// A non-numeric index such as a macro name clears obj and leaves both
							// loops, so nothing is added.
							break tokenLoop;
						}
					}
				} else {
					obj = null;
					break;
				}
			}
		}
		if (obj != null) {
			// Alias found, add it
			fAliases.add(obj.getId(), aliasName, indices.isEmpty() ? null : indices.toArray(new Integer[0]));
		}
	}
}
